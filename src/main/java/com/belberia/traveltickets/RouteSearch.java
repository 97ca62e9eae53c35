package com.belberia.traveltickets;

import com.evvinia.lib.utility.AppLog;

import app.util.TextBuilder;

import java.util.ArrayList;

/**
 * Best-first search over Node states. Open and closed sets and best persist between searches, so
 * call reset() before reusing it.
 */
public class RouteSearch {
  protected Node startNode;
  protected NodeQueue openSet;
  protected NodeQueue closedSet;
  private Node best;
  public ArrayList<Node> path;
  protected ArrayList<Node> children;
  public int maxOpenSize;
  public int expandedCount;

  public void reset() {
    openSet.clear();
    closedSet.clear();
    children.clear();
    path.clear();
    best=null;
  }

  public RouteSearch() {
    maxOpenSize=0;
    expandedCount=0;
    openSet=new NodeQueue();
    closedSet=new NodeQueue();
    children=new ArrayList<Node>();
    path=new ArrayList<Node>();
    best=null;
  }

  public void search(Node start,Node goal,Marker marker) {
//repeatedly take the next node from the open queue, keep complete nodes as best candidates,
//expand the rest and queue children not already held with a lower total
    maxOpenSize=0;
    expandedCount=0;
    double bestTotal=Double.MAX_VALUE;
    startNode=start;
    openSet.add(start);
    while (openSet.size()>0) {
      //take the next node from the open queue
      if (openSet.size()>maxOpenSize) maxOpenSize=openSet.size();
      Node node=openSet.poll();
      // With a marker, the marker must be a DayCalculator.CalcTask and nodes TravelState. Progress is
      // the day count from the calculator's start date, reported only when positive.
      if (marker!=null) {
        DayCalculator.CalcTask ct=(DayCalculator.CalcTask)marker;
        if (node==null) ct.finish();
        else {
          TravelState state=(TravelState)node;
          int daysDone=TicketHelper.daysBetween(ct.calculator.startDate,state.date);
          if (daysDone>0)
           ct.reportProgress(daysDone,ct.calculator.progressMax,state.dateLabel);
        }
        // A cancelled search returns before path is rebuilt, leaving the previous path in place.
        if (ct.calculator.cancelled) return;
      }
      if (node.isComplete()) {
        if ((best==null) || (node.total<best.total)) {
          best=node;
          bestTotal=best.total;
          AppLog.logLocal("A*",TextBuilder.create("Best:").append(best.describe()).toString());
        }
        closedSet.add(node);
        continue;
      }
      //once a best candidate exists, skip nodes costing more than twice its total
      if ((bestTotal!=Double.MAX_VALUE) && (node.total>bestTotal*2)) continue;
      expandedCount++;
      //expand the children of the node
      children.clear();
      node.expand(children);
      for (int i=0;i<children.size();i++) {
        Node child=children.get(i);
        Node o=openSet.find(child);
        // A child whose total equals a held entry replaces it; only strictly higher totals are
        // dropped.
        if ((o!=null) && (child.total>o.total)) continue;
        Node c=closedSet.find(child);
        if ((c!=null) && (child.total>c.total)) continue;
        openSet.remove(o);
        closedSet.remove(c);
        openSet.add(child);
      }
      closedSet.add(node);
    }
    path.clear();
    if (best!=null) {
      Node node=best;
      // Walk parent links back from best, inserting at the front so path runs root first.
      while (node!=null) {
        path.add(0,node);
        node=node.parent;
      }
    }
  }
}

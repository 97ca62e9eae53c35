package com.belberia.traveltickets;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * A search state covering travel from date on a ticket valid until cutoff, measured against
 * goalDate, the date of the shared goal state.
 */
public class TravelState extends Node {
  public Calendar date;
  public Calendar cutoff;
  public String code;
  public String dateLabel;

  private boolean exactEnd;
  private Calendar goalDate;


  //true when the other state ends on the same cutoff date
  @Override
  public boolean sameCutoff(Node other) {
    if (other==null) return false;
    // Throws ClassCastException if other is not a TravelState.
    TravelState o=(TravelState)other;
    return (o.cutoff.equals(cutoff));
  }

  @Override
  public String describe() {
    return String.format("Date: %s Code: %s Cost: %1.2f Est: %1.2f Total: %1.2f, Gap %d",dateLabel,code,cost,estimate,total,
       TicketHelper.daysBetween(date,goalDate));
  }

//complete once the cutoff reaches or passes the goal state's date
  @Override
  public boolean isComplete() {
    return ((cutoff.equals(goalDate)) || cutoff.after(goalDate));
  }

  private void addChild(ArrayList<Node> children,Calendar nextDate,Calendar nextCutoff,String nextCode,double delta) {
    // Child cost is this cost plus delta. Children keep this state's goal, so every state
    // measures against the same goal date.
    TravelState child=new TravelState(this,goal,cost+delta,nextDate,nextCutoff,nextCode,exactEnd);
    //skip a child ending on the same cutoff as this state's parent
    if (child.sameCutoff(this.parent))
      return;
    children.add(child);
  }

  //goal is null for the goal state itself
  public TravelState(Node parent,Node goal,double amount,Calendar date,Calendar cutoff,
    String code,boolean exactEnd) {
    // Dates are cloned so later changes to the caller's Calendar, such as the nextDate.add calls in
    // expand, cannot move this state.
    this.date=(Calendar)date.clone();
    dateLabel=app.calendar.CalendarHelper.formatDate(date);
    this.code=code;
    this.cutoff=(Calendar)cutoff.clone();
    this.exactEnd=exactEnd;
    if (goal!=null)
      goalDate=((TravelState)goal).date;
    this.parent=parent;
    cost=amount;
    this.goal=goal;
    expanded=false;
    // Only states with a goal get an estimate; the goal state keeps expanded false.
    if (goal!=null) {
      expanded=true;
      computeCost();
    }
  }

  @Override
  public void computeCost() { //the goal state has no estimate
    if (goal!=null) {
      goalDate=((TravelState)goal).date;
      int gap=TicketHelper.daysBetween(date,goalDate);
      // Estimate is days left × average day value × accuracy multiplier, and zero when no days
      // remain. Example: 10 days × 5.0 × 1.2 = 60.
      setEstimate((gap<=0)?0:gap*AppSettings.cache.averageDayValue()*PriceMultipliers.MULTIPLIERS[AppSettings.accuracy]);
    } else
      setEstimate(0);
  }

  @Override
  public void expand(ArrayList<Node> children) {
    children.clear();
    if ((goal==null) || isComplete()) return;
    // Once past goalDate, a search without an exact end gets one closing "X" child at goalDate
    // with no added cost; one with an exact end stops here.
    if (date.after(goalDate)) {
      if (!exactEnd)
        addChild(children,goalDate,goalDate,"X",-0.0);
      return;
    }
    ArrayList<PriceRecord> list=AppSettings.cache.validTickets;
    for (int i=0;i<list.size();i++) {
      PriceRecord rule=list.get(i);
      Calendar nextCutoff=TicketHelper.computeRuleEndDate(date,rule);
      double price=rule.amount;
      Calendar nextDate=(Calendar)date.clone();
      // Next start is date plus the ticket's months, then its days. Example: M2 from 1 March gives
      // 3 April.
      nextDate.add(Calendar.MONTH,rule.months);
      nextDate.add(Calendar.DATE,rule.days);
      Ticket ticket=TicketHelper.findTicketOn(nextDate,AppSettings.cache);
      if (ticket!=null)
        nextDate=(ticket.flagged && !ticket.isCovered)?(Calendar)ticket.date.clone():(Calendar)ticket.nextDate.clone();
      // An exact end drops tickets whose end date passes goalDate.
      if (!(exactEnd && (nextCutoff.after(goalDate))))
        addChild(children,nextDate,nextCutoff,rule.code,price);
    }
  }
}

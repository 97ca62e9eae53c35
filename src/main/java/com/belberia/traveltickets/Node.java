/*
 * Base node for a best-first path search. A subclass supplies expand, computeCost and sameCutoff.
 * This class keeps the parent link, the goal, and the cost, estimate and total that order nodes in
 * NodeQueue. Both compare and compareTo order by total alone, so two different nodes with equal
 * totals compare as equal. In the base class isComplete is always false, because sameCutoff
 * returns false until it is overridden.
 */
package com.belberia.traveltickets;

import java.util.ArrayList;
import java.util.Comparator;

import app.util.TextBuilder;

/* A node for a path search, ordered by total (estimate + cost) */
public class Node implements Comparable, Comparator
{
	protected Node parent;
	protected Node goal;

	// Cost/total data
	protected double cost = 0.0;
	protected double total = 0.0;
	protected double estimate = 0.0;

	// Status tracking
	protected boolean expanded = false;
	
	// Default constructor
	protected Node()
	{		
	}
	/**
	 * Total is recomputed only here, so estimate 3 and cost 5 give 8. Setting cost directly
	 * leaves total stale.
	 */
	public void setEstimate(double h) { this.estimate = h; this.total = this.estimate + this.cost; }
	// output text
	public String describe() { return TextBuilder.create("").append(total).toString(); }
	// implemented by derived
	public void expand(ArrayList<Node> nodes) {}
	public void computeCost() {}
	// tell if we reached the goal node
	public boolean isComplete() { return sameCutoff(this.goal); }
	// does node match another (implemented by derived)
	public boolean sameCutoff(Node other) { return false; }

	// comparisons for priority queue
    public int compare(Object o1, Object o2) { Node node1 = (Node)o1, node2 = (Node)o2;
		// Double.compareTo puts NaN after every number and -0.0 before 0.0.
		return Double.valueOf(node1.total).compareTo(node2.total);}
    /**
     * Same ordering as compare, with this node as the first argument.
     */
    public int compareTo(Object o1) { Node node1 = (Node)o1;
		return Double.valueOf(this.total).compareTo(node1.total); }
	
	// Clear estimate so total equals cost
	public void resetEstimate() { this.setEstimate(0.0); }
}

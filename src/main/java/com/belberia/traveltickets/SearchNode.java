package com.belberia.traveltickets;

import java.util.ArrayList;
import java.util.Comparator;

import app.util.TextBuilder;

/* A node for a path search, ordered by priority (heuristic + cost) */
public class SearchNode implements Comparable, Comparator
{
	protected SearchNode parent;
	protected SearchNode target;

	// Cost/priority data
	protected double cost = 0.0;
	protected double priority = 0.0;
	protected double heuristic = 0.0;

	// Status tracking
	protected boolean visited = false;
	
	// Default constructor
	protected SearchNode()
	{		
	}
	/**
	 * Priority is recomputed only here, so heuristic 3 and cost 5 give 8. Setting cost directly
	 * leaves priority stale.
	 */
	public void setHeuristic(double h) { this.heuristic = h; this.priority = this.heuristic + this.cost; }
	// output text
	public String describe() { return TextBuilder.create("").append(priority).toString(); }
	// implemented by derived
	public void expand(ArrayList<SearchNode> nodes) {}
	// tell if we reached the target node
	public boolean reachesTarget() { return matches(this.target); }
	// does node match another (implemented by derived)
	public boolean matches(SearchNode other) { return false; }

	// comparisons for priority queue
    public int compare(Object o1, Object o2) { SearchNode node1 = (SearchNode)o1, node2 = (SearchNode)o2;
		// Double.compareTo puts NaN after every number and -0.0 before 0.0.
		return Double.valueOf(node1.priority).compareTo(node2.priority);}
    public int compareTo(Object o1) { SearchNode node1 = (SearchNode)o1;
		return Double.valueOf(this.priority).compareTo(node1.priority); }
	
	// Clear heuristic so priority equals cost
	public void resetHeuristic() { this.setHeuristic(0.0); }
}

/*
 * Sorted list of search nodes used as a priority queue. add places each node by its total, using
 * the node itself as the comparator. poll takes from the front, and find and remove match by
 * sameCutoff. Every method is synchronized on the queue object.
 */
package com.belberia.traveltickets;

import java.util.ArrayList;
import java.util.Collections;

/* List of search nodes kept sorted by priority */
public class NodeQueue
{
	// Nodes in priority order
	private ArrayList<Node> items = new ArrayList<Node>();

	/* Count items in list */
	public synchronized int size() { return items.size(); }
	// Remove first item
	public synchronized Node poll()
	{
		// Returns null when empty, otherwise the node with the lowest priority.
		if (items.size() == 0) return null;
		return items.remove(0);
	}
	/* Empty list */
	public synchronized void clear() { items.clear(); }
	/* Find item in list - return if found or null (needs implementation for matching to work) */
	public synchronized Node find(Node node)
	{
		for (int i=0; i < items.size(); i++)
		{
			// The first match in priority order is returned.
			Node test = items.get(i); if (node.sameCutoff(test)) return test;
		}

		return null;
	}
	/* Add new item in priority order, placed before preceding items that match it */
	public synchronized void add(Node node)
	{
		if (node == null) return;

		// find position using binarySearch
		int index = Collections.binarySearch(items, node, node);
		// step back over preceding matching items
		while (index > 0 && items.get(index-1).sameCutoff(node))
		{
        	// Example: with totals 2, 5, 5, 7, a new node of total 5 found at index 2 steps back
        	// to 1 when the node there matches it, so the new node goes in ahead of both.
        	index--;
		}
		// Converts a miss to its insertion point, so -3 becomes index 2.
		if (index < 0) index = -index-1;
		if (index >= items.size()) items.add(node);
		else items.add(index, node);
	}
	/* Remove the first item matched by find */
	public synchronized void remove(Node node)
	{
		if (node == null) return;
		Node found = find(node);
		// Removal uses equals, which Node itself does not override.
		if (found != null) items.remove(found);
	}
}

package com.belberia.traveltickets;

import android.view.View;

/**
 * Holds the views of one list row. The textId and tag arguments are not stored.
 */
public class RowViews {
	public View rowView;
	public View titleView;
	public View valueView;
	public RowViews(int textId, String tag, View row, View title, View value) {
		rowView = row;
		titleView = title;
		valueView = value;
	}
}

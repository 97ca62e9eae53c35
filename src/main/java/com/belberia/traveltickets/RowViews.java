package com.belberia.traveltickets;

import android.view.View;

/**
 * Holds the views of one list row. The style and label arguments are not stored.
 */
public class RowViews {
	public View labelView;
	public View valueView;
	public View iconView;
	public RowViews(int style, String label, View value, View icon, View detail) {
		labelView = value;
		valueView = icon;
		iconView = detail;
	}
}

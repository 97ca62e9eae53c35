/*
 * One travel ticket date with its label, optional next date, price and flags, ordered by sortKey.
 */
package com.belberia.traveltickets;

import java.util.Calendar;

import app.calendar.CalendarHelper;

public class Ticket implements Comparable<Ticket> {
	public String dateLabel;
	public String ticketName;
	public String nextDateLabel;
	public Calendar date;
	public Calendar nextDate;
	public boolean isLocked = false;
	public boolean isSpecial = false;
	public boolean isKept = false;
	public boolean reserved;
	public long rowId;
	public boolean flagged;
	public String sortKey = "";
	public float price = 0;
	public boolean isCovered;

	public Ticket(String label, String sortkey, Calendar date) {
		this.date = date;
		dateLabel = label;
		sortKey = sortkey;
		// An empty or null key falls back to the label, so such tickets sort by their label.
		if (sortKey == null || sortKey.length() == 0) sortKey = label;		
	}

	public Ticket(String dateString) {
		date = CalendarHelper.parseDate(dateString);
		dateLabel = dateString;
		sortKey = dateString;		
	}

	public boolean hasTicketName() {
		return ticketName.length() > 0;
	}
	@Override
	public int compareTo(Ticket another) {
		// Plain string order: for example, key "10" sorts before "9", so keys must be written in a
		// form that sorts as intended.
		return sortKey.compareTo(another.sortKey);
	}
}

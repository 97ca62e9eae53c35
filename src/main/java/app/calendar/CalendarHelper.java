/*
 * Keeps calendar days and fixed price rules in step between the shared AppSettings.cache and the
 * content provider, and formats dates and durations for display. Each writer finds the cached
 * object and sends a ContentValues update to the row URI built from its id. It copies the new
 * values onto the cached object only when the update reports a changed row, so a failed or thrown
 * update leaves the cache as it was. updateDays calls loadDays before walking the day list, while
 * setDayType and setPrice use whatever the cache already holds.
 */
package app.calendar;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.belberia.traveltickets.AppSettings;
import com.belberia.traveltickets.PriceRecord;
import com.belberia.traveltickets.R;
import com.belberia.traveltickets.TicketHelper;
import com.belberia.traveltickets.TicketProvider;
import com.belberia.traveltickets.Ticket;
import com.evvinia.lib.centraldata.CentralConfig;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.DateFormats;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public final class CalendarHelper {
	/**
	 * Writes at most one update per day: the weekday flag when autoFlag is set and the flag
	 * differs, and a cleared price code when any option asks for it. forcePurge alone clears only
	 * unreserved days, and special days are never touched.
	 */
	public static void updateDays(Context context, boolean forcePurge, boolean keepLongest, boolean autoFlag) {
		// Days are loaded into the cache before the loop reads cache.days.
		AppSettings.cache.loadDays(context, false, false);
		ArrayList<Ticket> days = AppSettings.cache.days;
		ContentResolver r = context.getContentResolver();
		ContentValues values = new ContentValues();
		Calendar d;
		int idx;
		boolean oldIsSpecial, oldIsLocked;
		Uri u;
		boolean changed;
		for(int i=0; i<days.size(); i++) {
			Ticket ticket = days.get(i);
			if(ticket.isSpecial) continue;
			//Local copies are written back to the day only after a successful update
			String oldDTLabel = ticket.dateLabel;
			String oldKey = ticket.sortKey;
			d = ticket.date;
			idx = -1;
			if(oldKey!=null) {
				if(oldKey.length()>0) idx = 0;
			}
			long oldRowId = ticket.rowId;
			String oldPriceCode = ticket.ticketName;
			boolean oldPriceIsFixed = ticket.reserved;
			oldIsSpecial = ticket.isSpecial;
			oldIsLocked = ticket.isLocked;
			boolean oldDayFlag = ticket.flagged;
			boolean oldIsCovered = ticket.isCovered;
			String oldNextDateLabel = ticket.nextDateLabel;
			Calendar oldNextDate = ticket.nextDate;
			// Monday to Friday give true and Saturday or Sunday give false, so a Saturday flagged
			// true is written as daytype -1 when autoFlag is set.
			boolean newDayFlag = !isWeekend(ticket.date.get(Calendar.DAY_OF_WEEK));
			changed = false;
			if(autoFlag && ticket.flagged != newDayFlag) {
				values.put("daytype", newDayFlag ? 1 : -1);
				changed = true;
				oldDayFlag = newDayFlag; // new flag
			}
			if(ticket.ticketName.length()>0) {
				// autoFlag and keepLongest clear any code, reserved or not, while forcePurge alone
				// spares reserved days; a day whose code is already empty is not written for this
				// step.
				if(autoFlag || keepLongest || (forcePurge && !ticket.reserved)) {
					oldPriceCode = ""; // no price code
					oldPriceIsFixed = false; // no fixed price
					values.put("priceislocked", 0);
					values.put("pricecode", "");
					changed = true;
				}
			}
			// No update is sent for a day with nothing to change.
			if(changed) {
				int rows = 0;
				try {
					u = ContentUris.withAppendedId(TicketProvider.dayUri, ticket.rowId);
					// Exceptions from the provider are logged and leave rows at 0, so the cached
					// day keeps its old values.
					rows = r.update(u, values, null, null);
				} catch (Exception e) {
					AppLog.warn("UPDATE DAY", ticket.dateLabel + " save error: " + e.getMessage());
				}
				if(rows>0) {
					//Set new values if successful
					ticket.flagged = oldDayFlag;
					ticket.reserved = oldPriceIsFixed;
					ticket.ticketName = oldPriceCode;
				}
				// A fresh ContentValues is needed so one day's columns are not sent again with the
				// next day's update.
				values = new ContentValues();
			}
		}
	}
	
	public static boolean isWeekend(int dayOfWeek) {
		// Takes Calendar.DAY_OF_WEEK values; any other number counts as a working day.
		return (dayOfWeek==Calendar.SUNDAY || dayOfWeek==Calendar.SATURDAY);
	}
	
	public static String formatDate(Calendar day) {
		return DateFormats.ISO_DATE.format(day.getTime());
	}
	
	/**
	 * Sets the state of a day in the calendar
	 * @param context Parent context
	 * @param date Date string
	 * @param flag The day type flag
	 * @param locked Whether day is locked
	 * @param newCode Specified pricecode
	 * @return true if the day was updated
	 */
	public static boolean setDayType(Context context, String date, boolean flag, boolean locked, String newCode) {
		Ticket ticket = TicketHelper.findTicket(date, AppSettings.cache);
		if(ticket==null) return false;
		// An unknown code becomes empty, a day whose flag is false never keeps a code, and without
		// a code the lock is dropped. For example, flag false, a known code and locked true write
		// daytype -1, priceislocked 0 and an empty pricecode.
		newCode = AppSettings.cache.ticketsByCode.containsKey(newCode) ? newCode : "";
		newCode = flag ? newCode : "";
		if(newCode.length()==0) {
			locked = false;
		}
		//we write them in the DB
		ContentValues values = new ContentValues();
		values.put("daytype", flag ? 1 : -1);
		values.put("priceislocked", locked ? 1 : 0);
		values.put("pricecode", newCode);
		int rows = 0;
		try {
			Uri u = ContentUris.withAppendedId(TicketProvider.dayUri, ticket.rowId);
			rows = context.getContentResolver().update(u, values, null, null);
		} catch (Exception e) {
			AppLog.warn("UPDATE DAY", "save error: " + e.getMessage());
		}
		// The cached day changes only after the provider reports an updated row.
		if(rows!=0) {
			ticket.flagged = flag;
			ticket.reserved = locked;
			ticket.ticketName = newCode;
			return true;
		}
		return false;
	}
	
	public static boolean setPrice(Context context, String priceCode, String price, boolean isUsed) {
		PriceRecord p = TicketHelper.findFixedRule(priceCode, AppSettings.cache);
		if(p==null) return false;
		double amnt = p.amount;
		try {
			// A price that does not parse, null included, keeps the rule's current amount, so the
			// update still writes isused.
			amnt = Double.parseDouble(price);
		} catch(Exception ignored) {}
		ContentValues values = new ContentValues();
		values.put("amount", amnt);
		values.put("isused", isUsed);
		int rows = 0;
		try {
			Uri u = ContentUris.withAppendedId(TicketProvider.priceUri, p.id);
			rows = context.getContentResolver().update(u, values, null, null);
		} catch (Exception e) {
			AppLog.warn("UPDATE PRICE", "save error: " + e.getMessage());
		}
		if(rows!=0) {
			p.isUsed = isUsed;
			p.amount = amnt;
			return true;
		}
		return false;
	}
	
	public static String formatDisplayDate(Calendar day) {
		if(day==null) return "";
		try {
			// CentralConfig.dateFormat indexes DATE_PATTERNS; any exception from that lookup or
			// from the pattern falls back to the ISO date format below.
			SimpleDateFormat sdf = new SimpleDateFormat(DateFormats.DATE_PATTERNS[CentralConfig.dateFormat]);
			return sdf.format(day.getTime());
		}catch(Exception ignored) {}
		return DateFormats.ISO_DATE.format(day.getTime());
	}
	
	public static Calendar parseDate(String date) {
		Calendar d = Calendar.getInstance();
		try {
			// Text that does not parse as an ISO date makes the method return null instead of a
			// calendar.
			d.setTime(DateFormats.ISO_DATE.parse(date));
		} catch(ParseException ignored) {
			return null;
		}
		return d;
	}
	

	public static String formatDuration(Context context, int months, int days) {
		String m = "";
		int y;
		// Whole years are taken out of months first, so 14 months gives one year with 2 months
		// left.
		if(months>=12) {
			y = months/12;
			months = months-(12*y);
			m = m + "";
			if (y==1)
				m = m + y + " " + context.getString(R.string.txt_year);
			else
				m = m + y + " " + context.getString(R.string.txt_years);
		}
		if(months>0) {
			if(m.length()!=0) m=m+", ";
			m = m + "";
			if(months==1)
				m = m + months + " " + context.getString(R.string.txt_month);
			else
				m = m + months + " " + context.getString(R.string.txt_months);
		}
		// When years or months were written, days stay a plain count; only otherwise are they
		// split into weeks. Months 14 with days 10 give year, month and 10 day parts, while months
		// 0 with days 10 give 1 week then 3 days. Inputs of zero or less give an empty string.
		if(days>0) {
			if(m.length()>0) {
				m = m + ", " + days + " ";
				m = days == 1 ?
						m + context.getString(R.string.txt_day) :
						m + context.getString(R.string.txt_days);
			}else {
				if(days>=7) {
					y = days/7;
					days = days-(7*y);
					m = m + (y) + " ";
					m = y==1 ?
							m + context.getString(R.string.txt_week) :
							m + context.getString(R.string.txt_weeks);
				}
				if(days>0) {
					if(m.length()!=0) m=m+", ";
					String d =  "";
					d = d + days+" ";
					if(days==1) d = d + context.getString(R.string.txt_day);
					else d = d + context.getString(R.string.txt_days);
					m+=d;
				}
			}
		}
		return m;
	}
	
	
}

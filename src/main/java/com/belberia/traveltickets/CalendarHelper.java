/*
 * Keeps a calendar of its own in the Android calendar provider, under account name AppStart of
 * type LOCAL, and writes ticket events into it. Every query, insert and delete uses URIs marked
 * caller_is_syncadapter with that account, which gives the app sync-adapter access to calendars it
 * owns. getCalendarId finds or creates the calendar and caches its id in the static calendarId.
 * deleteCalendar removes the events first, then the calendar, then resets the cache. addEvent
 * needs a calendar id, such as the one getCalendarId returns, and turns one Ticket into one event.
 */
package com.belberia.traveltickets;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.ResourceStrings;

import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;

import java.util.Calendar;
import java.util.TimeZone;

public class CalendarHelper {
    /**
     * Cached calendar row id, shared by all callers; 0 means not yet known, and deleteCalendar
     * sets it back to 0.
     */
    public static long calendarId;

    /**
     * The account name and type here must match the values written into calendar rows, or the
     * provider will not accept the sync-adapter writes for this account.
     */
    private static Uri getCalendarUri() {
        return Calendars.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter",
                "true").appendQueryParameter("account_name", "AppStart").appendQueryParameter("account_type", "LOCAL").build();
    }

    private static Uri getEventsUri() {
        return Events.CONTENT_URI.buildUpon().appendQueryParameter("caller_is_syncadapter",
                "true").appendQueryParameter("account_name", "AppStart").appendQueryParameter("account_type", "LOCAL").build();
    }

    /**
     * Returns the cached id if set; otherwise takes the first calendar row of the account, and if
     * there is none and create is true, inserts one. Returns 0 when nothing was found or created,
     * and logs provider errors instead of throwing them.
     */
    public static long getCalendarId(Context context, boolean create) {
        long result = calendarId;
        if (result != 0) return result;
        long calId = 0;
        ContentResolver cr = context.getContentResolver();
        AppLog.warn("Event", "search for calendar");
        Uri uri = getCalendarUri();
        Cursor cursor = null;
        try {
            String selection = "account_name = ? AND account_type = ?";
            String[] selectionArgs = new String[]{"AppStart", "LOCAL"};
            cursor = cr.query(uri, new String[]{"_id"}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                calId = cursor.getInt(cursor.getColumnIndex("_id"));
            }
        } catch (Exception e) {
            AppLog.warn("Event", "find calendar error: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Only a nonzero id is cached, so a failed lookup is tried again on the next call.
        if (calId != 0) {
            calendarId = calId;
            AppLog.warn("Event", "found calendar = " + calId);
            return calId;
        }
        if (create) {
            ContentValues values = new ContentValues();
            values.put("account_name", "AppStart");
            values.put("account_type", "LOCAL");
            values.put("calendar_displayName", "Travel Tickets");
            values.put("calendar_timezone", "");
            try {
                Uri newCalendarUri = cr.insert(uri, values);
                // parseId reads the trailing id from the new row's URI; if the insert throws or
                // returns no usable URI, calId stays 0 and the failure is logged.
                calId = ContentUris.parseId(newCalendarUri);
            } catch (Exception e) {
                AppLog.warn("Event", "add calendar error: " + e.getMessage());
            }
            if (calId != 0) {
                calendarId = calId;
                AppLog.warn("Event", "added calendar = " + calId);
                return calId;
            }
        }
        AppLog.warn("Event", "failed to find calendar");
        return 0;
    }

    public static boolean deleteCalendar(Context context) {
        long calId = getCalendarId(context, false);
        // With no calendar there is nothing to delete, which counts as success; passing false
        // means this never creates a calendar just to delete it.
        if (calId <= 0) return true;
        // Its result is not checked, so a failed event delete still goes on to the calendar
        // delete.
        deleteAllEvents(context);

        AppLog.warn("Event", "delete calendar");
        Uri uri = getCalendarUri();
        try {
            String selection = "account_name = ? AND account_type = ?";
            String[] selectionArgs = new String[]{"AppStart", "LOCAL"};
            context.getContentResolver().delete(uri, selection, selectionArgs);
        } catch (Exception e) {
            AppLog.warn("Event", "delete calendar error: " + e.getMessage());
            return false;
        }
        AppLog.warn("Event", "deleted calendar");
        // Clearing the cache makes the next getCalendarId search again, and create a new calendar
        // when asked.
        calendarId = 0;
        return true;
    }

    /**
     * Removes every event of the account, in whatever calendar; true on success, false if the
     * provider throws.
     */
    public static boolean deleteAllEvents(Context context) {
        AppLog.warn("Event", "delete all events");
        Uri uri = getEventsUri();
        try {
            String selection = "account_name = ? AND account_type = ?";
            String[] selectionArgs = new String[]{"AppStart", "LOCAL"};
            context.getContentResolver().delete(uri, selection, selectionArgs);
        } catch (Exception e) {
            AppLog.warn("Event", "delete event error: " + e.getMessage());
            return false;
        }
        AppLog.warn("Event", "deleted all events");
        return true;
    }

    /**
     * Builds the title from the msg_event string by filling {ticket} and {date}, then sets start
     * and end from ticket.date shifted by AppSettings values. Returns the new event id, or 0 if
     * the insert fails.
     */
    public static long addEvent(Context context, long calId, Ticket ticket) {
        AppLog.warn("Event", "add event " + ticket.dateLabel);
        Uri uri = getEventsUri();
        String title = ResourceStrings.getString(context, R.string.msg_event);
        title = title.replace("{ticket}", ticket.ticketName);
        title = title.replace("{date}", ticket.dateLabel);
        title = title.trim();
        ContentValues values = new ContentValues();
        values.put("calendar_id", calId);
        values.put("eventStatus", Events.STATUS_CONFIRMED);
        values.put("accessLevel", Events.ACCESS_PUBLIC);
        values.put("title", title);
        // the provider requires a time zone, UTC for an all-day event
        values.put("eventTimezone", AppSettings.allDayEvents ? "UTC" : TimeZone.getDefault().getID());

        // Cloned so the hour and minute shifts do not move the ticket's own date.
        Calendar dt = (Calendar) ticket.date.clone();
        if (AppSettings.allDayEvents) {
            values.put("allDay", 1);
        }
        // For example, a date at midnight with start hour 9, start minute 30 and a 60 minute
        // duration gives dtstart 09:30 and dtend 10:30 on that day.
        dt.add(Calendar.HOUR, AppSettings.eventStartHour);
        dt.add(Calendar.MINUTE, AppSettings.eventStartMinute);
        values.put("dtstart", dt.getTimeInMillis());

        // The same Calendar is moved on, so the duration counts from the start time, not from
        // ticket.date.
        dt.add(Calendar.MINUTE, AppSettings.eventDurationMins);
        values.put("dtend", dt.getTimeInMillis());
        long eventId = 0;
        try {
            eventId = ContentUris.parseId(context.getContentResolver().insert(uri, values));
        } catch (Exception e) {
            AppLog.warn("Event", "add event error: " + e.getMessage());
        }
        if (eventId != 0) {
            AppLog.warn("Event", "added event = " + eventId);
            return eventId;
        }
        return 0;
    }

}

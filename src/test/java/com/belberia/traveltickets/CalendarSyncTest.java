/*
 * Robolectric tests of how the app writes ticket days into its own calendar through
 * CalendarContract, with CalendarProviderStandIn registered as the provider. The sync test goes
 * through AppLauncher to the calendar screen and compares events with the ticket days from
 * TicketProvider; the others build ScreenPreferences directly and call CalendarHelper. confirm()
 * presses the positive button of the latest dialog, since every calendar action asks first.
 * CalendarHelper.calendarId is static, so each test resets it before running.
 */
package com.belberia.traveltickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.provider.CalendarContract;

import java.util.Calendar;
import java.util.GregorianCalendar;

import app.stubs.calendar.CalendarProviderStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest {

	@Before
	public void freshProcess() {
		CalendarHelper.calendarId = 0; // the app's process starts with no calendar found yet
	}

	/**
	 * Events come back sorted by start time, which lets a test read the earliest one first.
	 */
	static Cursor events(Activity screen) {
		return screen.getContentResolver().query(CalendarContract.Events.CONTENT_URI,
				new String[] { "title", "dtstart", "dtend", "allDay", "account_name", "eventTimezone" }, null, null, "dtstart");
	}

	static void confirm() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The confirmed action posts its work, so the looper is idled before results are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static ScreenPreferences preferences() {
		// A new provider is registered on each call, so the calendar starts empty.
		Robolectric.setupContentProvider(CalendarProviderStandIn.class, CalendarContract.AUTHORITY);
		return Robolectric.buildActivity(ScreenPreferences.class).setup().get();
	}

	static int count(Activity screen, Uri uri) {
		try (Cursor c = screen.getContentResolver().query(uri, null, null, null, null)) {
			return c.getCount();
		}
	}

	@Test
	public void syncWritesOneEventPerTicketDayIntoTheAppsCalendarAndReplacesThemOnTheNextSync() {
		ScreenCalendar screen = AppLauncher.openCalendar();
		int ticketDays = 0;
		String date = null;
		String code = null;
		try (Cursor days = screen.getContentResolver().query(TicketProvider.dayUri, null, null, null, null)) {
			while (days.moveToNext()) { // days in date order; the provider takes no selection
				if (days.getString(days.getColumnIndex("pricecode")).isEmpty()) continue;
				// The first ticket day is kept to check the first event, as both lists are in date
				// order.
				if (ticketDays++ == 0) {
					date = days.getString(days.getColumnIndex("date"));
					code = days.getString(days.getColumnIndex("pricecode"));
				}
			}
		}
		assertTrue(ticketDays > 0);
		// The second sync must replace the events, so the count stays at ticketDays rather than
		// doubling.
		for (int sync = 0; sync < 2; sync++) {
			screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sync));
			confirm();
			assertEquals("Calendar updated", ShadowToast.getTextOfLatestToast());
			try (Cursor c = events(screen)) {
				assertEquals(ticketDays, c.getCount());
				c.moveToFirst();
				assertEquals("Buy ticket " + code + " (" + date + ")", c.getString(0));
				// By default an event starts at 08:00 on its day and lasts 30 minutes: for a date
				// at midnight the end is 08:30.
				Calendar start = app.calendar.CalendarHelper.parseDate(date);
				start.add(Calendar.HOUR_OF_DAY, 8);
				assertEquals(start.getTimeInMillis(), c.getLong(1));
				assertEquals(start.getTimeInMillis() + 30 * 60000, c.getLong(2));
				assertEquals(1, c.getInt(3));
				assertEquals("AppStart", c.getString(4));
				assertEquals("UTC", c.getString(5));
			}
		}
		// Two syncs still leave one calendar: the app reuses the one it created.
		assertEquals(1, count(screen, CalendarContract.Calendars.CONTENT_URI));

		// with auto sync on, an edit brings the calendar up to date: resetting the calculated tickets empties it
		AppSettings.autoSync = true;
		// The reset changes ticket days, and with auto sync on the calendar follows at once.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_reset_calc));
		confirm();
		assertEquals(0, count(screen, CalendarContract.Events.CONTENT_URI));
	}

	@Test
	public void anEventIsTimedFromTheStartTimeAndDurationOnceAllDayIsUncheckedInPreferences() {
		ScreenPreferences screen = preferences();
		((CheckBoxPreference) screen.findPreference("pref_event_all_day")).setChecked(false);
		AppSettings.eventStartHour = 9; // as the start time and duration pickers set them
		AppSettings.eventStartMinute = 30;
		// With these values the event runs from 9:30 to 10:30, 60 minutes, as the checks below
		// trace.
		AppSettings.eventDurationMins = 60;
		Ticket day = new Ticket("2026-03-16");
		day.ticketName = "M2";
		// Passing true makes getCalendarId create the app's calendar when there is none; addEvent
		// returns the new event's id.
		assertTrue(CalendarHelper.addEvent(screen, CalendarHelper.getCalendarId(screen, true), day) > 0);
		try (Cursor c = events(screen)) {
			c.moveToFirst();
			assertEquals("Buy ticket M2 (2026-03-16)", c.getString(0));
			Calendar start = new GregorianCalendar(2026, Calendar.MARCH, 16, 9, 30);
			assertEquals(start.getTimeInMillis(), c.getLong(1));
			assertEquals(start.getTimeInMillis() + 60 * 60000, c.getLong(2));
			assertEquals(0, c.getInt(3));
		}
	}

	@Test
	public void clearCalendarEmptiesOnlyTheAppsCalendarAndDeleteCalendarRemovesIt() {
		ScreenPreferences screen = preferences();
		// The sync-adapter flag and account parameters let the test add a calendar that belongs to
		// another account, as a user's own calendar would.
		Uri userCalendars = CalendarContract.Calendars.CONTENT_URI.buildUpon()
				.appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
				.appendQueryParameter("account_name", "me").appendQueryParameter("account_type", "com.example").build();
		ContentValues values = new ContentValues();
		values.put("account_name", "me");
		values.put("account_type", "com.example");
		long userCalendar = ContentUris.parseId(screen.getContentResolver().insert(userCalendars, values));
		values.clear();
		values.put("calendar_id", userCalendar);
		values.put("dtstart", 0L);
		values.put("eventTimezone", "UTC");
		screen.getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
		Ticket day = new Ticket("2026-03-16");
		day.ticketName = "M2";
		CalendarHelper.addEvent(screen, CalendarHelper.getCalendarId(screen, true), day);
		// One event in the user's calendar and one in the app's.
		assertEquals(2, count(screen, CalendarContract.Events.CONTENT_URI));

		screen.onPreferenceClick(screen.findPreference("pref_action_clear_calendar"));
		confirm();
		assertEquals("Calendar updated", ShadowToast.getTextOfLatestToast());
		// Clearing removes only the app's event; both calendars remain.
		assertEquals(1, count(screen, CalendarContract.Events.CONTENT_URI));
		assertEquals(2, count(screen, CalendarContract.Calendars.CONTENT_URI));

		screen.onPreferenceClick(screen.findPreference("pref_action_delete_calendar"));
		confirm();
		assertEquals(1, count(screen, CalendarContract.Calendars.CONTENT_URI));
		assertEquals(1, count(screen, CalendarContract.Events.CONTENT_URI));
		// With false, getCalendarId creates nothing and gives 0 when the app's calendar is gone.
		assertEquals(0, CalendarHelper.getCalendarId(screen, false));
		assertTrue(CalendarHelper.deleteCalendar(screen)); // no calendar left: nothing to do
	}
}

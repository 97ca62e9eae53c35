/*
 * Drives the calendar screen under Robolectric and checks both what the grid shows and what
 * TicketProvider stores. The helpers read one day row back from the day table (stored), find grid
 * positions by weekday (first, label, cell) and drive the per-day edit dialog (tap, choose). The
 * screen tests open the calendar through AppLauncher and act through menus and dialogs. The rule
 * tests instead rebuild the process with period(), set only the prices they need and run
 * CalcTask.calculate on the test thread through plan(). State moves between steps only through the
 * static AppSettings and its cache, so every rule test rebuilds it before it calculates or reads.
 */
package com.belberia.traveltickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import app.calendar.CalendarHelper;
import com.evvinia.lib.utility.TaskMessage;

import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2-4: the calendar screen, the calculation and the reset menus; then the rules the calculation rests on. */
@RunWith(RobolectricTestRunner.class)
public class CalendarTest {

	/** The stored day as "travel flag, code, locked", e.g. "1 W 1"; null when the period has no such day. */
	static String stored(Context context, String date) {
		// Scans every day row and compares the date column as text, so the argument must be in the
		// stored format. That is the same text as a Ticket's dateLabel, which is why callers pass
		// label(...). Try-with-resources closes the cursor even on the early return.
		try (Cursor c = context.getContentResolver().query(TicketProvider.dayUri, null, null, null, null)) {
			while (c.moveToNext()) {
				if (c.getString(c.getColumnIndex("date")).equals(date)) {
					// daytype is printed as an int, giving "1" for a travel day and "-1" for a day
					// at home. An empty price code leaves two spaces, as in "1  0".
					return c.getInt(c.getColumnIndex("daytype")) + " " + c.getString(c.getColumnIndex("pricecode")) + " " + c.getInt(c.getColumnIndex("priceislocked"));
				}
			}
		}
		// A caller that calls endsWith on this null result fails with a NullPointerException
		// rather than an assertion message.
		return null;
	}

	/** Grid position of the first day of the period on that weekday. */
	static int first(GridView grid, int weekday) {
		// Walks forward from position 0 with no upper bound, so the period must contain the
		// weekday.
		int i = 0;
		while (((Ticket) grid.getItemAtPosition(i)).date.get(Calendar.DAY_OF_WEEK) != weekday) i++;
		return i;
	}

	/**
	 * Gives the date in the stored text form that stored() and CalendarHelper.setDayType take.
	 */
	static String label(GridView grid, int position) {
		return ((Ticket) grid.getItemAtPosition(position)).dateLabel;
	}

	/** The cell's texts as the user sees them: "date ticket". */
	static String cell(GridView grid, int position) {
		// getChildAt counts only the views on screen, so the adapter position is shifted by the
		// first visible position. The cell must be visible, or v is null.
		View v = grid.getChildAt(position - grid.getFirstVisiblePosition());
		return ((TextView) v.findViewById(R.id.field_date)).getText() + " " + ((TextView) v.findViewById(R.id.field_ticket)).getText();
	}

	static AlertDialog tap(GridView grid, int position) {
		// Passes the position as both the position and the id, which fires the grid's item click
		// listener as a tap would. The edit dialog is then read back as the latest dialog
		// Robolectric recorded.
		grid.performItemClick(grid.getChildAt(position - grid.getFirstVisiblePosition()), position, position);
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	/**
	 * Sets the lock switch before the ticket spinner. The last spinner item equal to code wins; if
	 * none matches, the selection stays as it was. Pressing OK and then settling lets the update
	 * and the grid refresh finish before the caller reads the store.
	 */
	static void choose(AlertDialog edit, boolean locked, String code) {
		((CompoundButton) edit.findViewById(R.id.field_ticket_locked)).setChecked(locked);
		Spinner tickets = (Spinner) edit.findViewById(R.id.field_ticket);
		for (int i = 0; i < tickets.getCount(); i++) if (tickets.getItemAtPosition(i).equals(code)) tickets.setSelection(i);
		edit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppLauncher.settle();
	}

	@Test
	public void gridShowsThePeriodAndEditedDaysRefreshAndToday() {
		ScreenCalendar screen = AppLauncher.openCalendar();
		GridView grid = (GridView) screen.findViewById(android.R.id.list);
		Calendar today = Calendar.getInstance();
		// the period of a first start is this year: one cell a day, weekdays are travel days (no colour), weekends grey
		assertEquals(today.getActualMaximum(Calendar.DAY_OF_YEAR), grid.getCount());
		int wednesday = first(grid, Calendar.WEDNESDAY), saturday = first(grid, Calendar.SATURDAY);
		// The position is used directly as a child index, which holds only while the grid still
		// shows its first row right after opening.
		assertEquals(0, ((GradientDrawable) grid.getChildAt(wednesday).getBackground()).getColor().getDefaultColor());
		assertEquals(AppSettings.grayColor, ((GradientDrawable) grid.getChildAt(saturday).getBackground()).getColor().getDefaultColor());

		AlertDialog edit = tap(grid, wednesday);
		assertTrue(((CompoundButton) edit.findViewById(R.id.field_ticket_required)).isChecked());
		assertEquals("No Ticket", ((Spinner) edit.findViewById(R.id.field_ticket)).getSelectedItem());
		choose(edit, true, "W");
		assertEquals("Entry updated", ShadowToast.getTextOfLatestToast());
		// "1 W 1" reads as a travel day, the week code and locked, the same as the cell text that
		// follows.
		assertEquals("1 W 1", stored(screen, label(grid, wednesday)));
		assertTrue(cell(grid, wednesday).endsWith(" W"));
		// a locked day needs a known ticket: with "No Ticket" the lock is dropped, as setDayType does
		choose(tap(grid, wednesday + 1), true, "No Ticket");
		assertEquals("1  0", stored(screen, label(grid, wednesday + 1)));

		// Refresh reads the days again: a code stored behind the screen's back shows
		ContentValues values = new ContentValues();
		values.put("pricecode", "D");
		screen.getContentResolver().update(ContentUris.withAppendedId(TicketProvider.dayUri,
				((Ticket) grid.getItemAtPosition(saturday)).rowId), values, null, null);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_refresh));
		AppLauncher.settle();
		assertTrue(cell(grid, saturday).endsWith(" D"));

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_today));
		AppLauncher.settle();
		// The selected grid position after Today must carry the current date in CalendarHelper's
		// stored format.
		assertEquals(CalendarHelper.formatDate(today), label(grid, grid.getSelectedItemPosition()));
	}

	@Test
	public void calculateKeepsALockedTicketAndCancelStopsIt() {
		ScreenCalendar screen = AppLauncher.openCalendar();
		GridView grid = (GridView) screen.findViewById(android.R.id.list);
		// Adding 7 picks the second Wednesday, so the period has travel days before the locked
		// week for the search to buy.
		int wednesday = first(grid, Calendar.WEDNESDAY) + 7;
		CalendarHelper.setDayType(screen, label(grid, wednesday), true, true, "W");

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calculate));
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// The calculation runs in the background behind the progress dialog; settleUntil keeps
		// running queued work until isCalculating drops.
		AppLauncher.settleUntil(() -> !screen.isCalculating);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// the locked week ticket stays and covers its seven days; the search buys again after them
		assertEquals("1 W 1", stored(screen, label(grid, wednesday)));
		for (int i = 1; i < 7; i++) assertTrue(stored(screen, label(grid, wednesday + i)).endsWith("  0"));
		// The cell text ends in a space when the day has no ticket, so this shows that a ticket
		// starts on the day right after the locked week.
		assertFalse(cell(grid, wednesday + 7).endsWith(" "));
		// The first entry of ticketDays is mapped to its grid position through its index in
		// cache.days.
		Ticket firstBought = AppSettings.cache.ticketDays.get(0);
		assertTrue(cell(grid, AppSettings.cache.days.indexOf(firstBought)).endsWith(" " + firstBought.ticketName));

		// Cancel: the search is held on the calendar's lock until the user has cancelled the progress dialog
		synchronized (AppSettings.cache) {
			screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calculate));
			ShadowDialog.getLatestDialog().cancel();
			// Idling the main looper inside the block lets the dialog's cancel handler run while
			// the background search is still waiting for the lock. Once the lock is released, the
			// search sees the cancel before buying anything.
			shadowOf(Looper.getMainLooper()).idle();
		}
		AppLauncher.settleUntil(() -> !screen.isCalculating);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// it stopped before buying anything: only the locked ticket is left
		assertEquals(1, AppSettings.cache.ticketDays.size());
		assertEquals("1 W 1", stored(screen, label(grid, wednesday)));
	}

	/**
	 * Checks the confirmation text word for word, then presses OK and settles so the reset has
	 * reached the store before any read.
	 */
	static void confirm(ScreenCalendar screen, int menu, String text) {
		screen.onOptionsItemSelected(new RoboMenuItem(menu));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(text, shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppLauncher.settle();
	}

	@Test
	public void resetMenusClearCalculatedThenAllTicketsThenTravelDays() {
		ScreenCalendar screen = AppLauncher.openCalendar();
		GridView grid = (GridView) screen.findViewById(android.R.id.list);
		// get(0) needs at least one bought ticket in the cache right after the screen opens.
		String bought = AppSettings.cache.ticketDays.get(0).dateLabel;
		// Offsets of two and three weeks pick a later Wednesday and Thursday, so the locked day
		// and the day at home are separate days.
		String locked = label(grid, first(grid, Calendar.WEDNESDAY) + 14);
		String noTravel = label(grid, first(grid, Calendar.THURSDAY) + 21);
		CalendarHelper.setDayType(screen, locked, true, true, "M");
		CalendarHelper.setDayType(screen, noTravel, false, false, "");

		// Reset calculated clears only unlocked codes: the bought day keeps its travel flag with
		// no code, and the locked month stays.
		confirm(screen, R.id.menu_reset_calc, "Clear the calculated tickets? Fixed tickets are kept.");
		assertEquals("1  0", stored(screen, bought));
		assertEquals("1 M 1", stored(screen, locked));
		// Clearing all tickets drops the lock too, but the day marked as no travel keeps -1.
		confirm(screen, R.id.menu_reset_tickets, "Clear all tickets, fixed ones too?");
		assertEquals("1  0", stored(screen, locked));
		assertEquals("-1  0", stored(screen, noTravel));
		// Only the full reset turns the no-travel day back into a travel day and empties the
		// cache's ticket list.
		confirm(screen, R.id.menu_reset_all, "Clear all tickets and reset the travel days?");
		assertEquals("1  0", stored(screen, noTravel));
		assertEquals(0, AppSettings.cache.ticketDays.size());
	}

	// ---- the rules the calculation rests on, run as the calendar runs them (CalcTask) on a small period ----

	/** A period with only the given prices in use (code, amount, ...), accuracy set to its most accurate step. */
	static Context period(String start, String end, Object... prices) {
		// A fresh process and settings come first so nothing from an earlier test leaks in.
		// Accuracy 0 is the most accurate step.
		AppLauncher.newProcess();
		Context context = RuntimeEnvironment.getApplication();
		AppSettings.initSettings(context);
		AppSettings.setStartEndDates(context, start, end);
		AppSettings.setAccuracy(context, 0);
		// The delete runs before the cache reloads the ticket list, so the setPrice calls below
		// act on the list as it is after the reset.
		context.getContentResolver().delete(Uri.withAppendedPath(ContentUris.withAppendedId(TicketProvider.priceUri, 0), "/RESET-ALL"), "RESET-ALL", null);
		AppSettings.cache.loadTickets(true, context.getContentResolver());
		// Prices come in pairs, code then amount. toString turns 10 into "10", and the final true
		// marks the price as in use.
		for (int i = 0; i < prices.length; i += 2) CalendarHelper.setPrice(context, (String) prices[i], prices[i + 1].toString(), true);
		// Builds the day rows for the new period, which the calculation then reads.
		AppSettings.cache.syncDates(context, false, false);
		return context;
	}

	/** Runs the calculation; the purchases as "MM-dd code running total; ...". */
	static String plan(Context context) {
		// CalcTask is created on the cache as its outer instance and calculate() is called
		// directly, so the search runs synchronously on the test thread.
		AppSettings.cache.new CalcTask(context, new TaskMessage(0, 11114, "", null)).calculate();
		StringBuilder s = new StringBuilder();
		// substring(5) drops "yyyy-", leaving "MM-dd". The price is the running total, so three
		// week tickets at 35 show as 35.0, 70.0, 105.0.
		for (Ticket t : AppSettings.cache.ticketDays) s.append(t.dateLabel.substring(5)).append(' ').append(t.ticketName).append(' ').append(t.price).append("; ");
		return s.toString();
	}

	@Test
	public void cheapestPlanOnASmallPeriod() {
		// Mon 1 June to Thu 18 June 2026: travel days 1-5, 8-12 and 15-18 (14 days). Day 10, week 35, month 120.
		// Month: 120. Days only: 140. Week + week + 4 days: 35+35+40 = 110. Three weeks: 35+35+35 = 105, the cheapest
		// (the last week may run past the end: exact end is off).
		Context context = period("2026-06-01", "2026-06-18", "D", 10, "W", 35, "M", 120);
		assertEquals("06-01 W 35.0; 06-08 W 70.0; 06-15 W 105.0; ", plan(context));
		// The third week's start is stored with lock flag 0: the calculation does not lock the
		// tickets it buys.
		assertEquals("1 W 0", stored(context, "2026-06-15"));
	}

	@Test
	public void lockedTicketCoversItsDays() {
		// A week locked on Wed 3 June covers 3-9 June. Before it, Mon-Tue by day: 20 (a week would overlap it).
		// After it 10-12 and 15-18 (7 days): week on the 10th + 2 days = 55, or 3 days + week on the 12th = 55.
		// Total 20 + 35 + 55 = 110.
		Context context = period("2026-06-01", "2026-06-18", "D", 10, "W", 35, "M", 120);
		CalendarHelper.setDayType(context, "2026-06-03", true, true, "W");
		String plan = plan(context);
		// Either of the two 55 splits may be chosen, so only the common start and the total are
		// checked.
		assertTrue(plan, plan.startsWith("06-01 D 10.0; 06-02 D 20.0; 06-03 W 55.0; 06-1"));
		assertTrue(plan, plan.endsWith(" 110.0; "));
		assertEquals("1 W 1", stored(context, "2026-06-03"));
	}

	@Test
	public void aWeekFromMondayLeadsInWithTheDaysBeforeTheFirstEachOnItsOwnDate() {
		Context context = period("2026-01-05", "2026-01-20", "D", 10); // its month starts on a Thursday
		// The static field is set directly, so loadDays has to run again for the grid to start its
		// weeks on Monday.
		AppSettings.startMonday = true; // as the preference sets it
		AppSettings.cache.loadDays(context, true, false);
		StringBuilder leadIn = new StringBuilder();
		// Lead-in cells are recognised only by isLocked and collected in grid order, so the three
		// dates must be consecutive and end the day before the month.
		for (Ticket t : AppSettings.cache.days) if (t.isLocked) leadIn.append(CalendarHelper.formatDate(t.date)).append(' ');
		assertEquals("2025-12-29 2025-12-30 2025-12-31 ", leadIn.toString());
	}

	@Test
	public void gapLongerThanDaysBeforeANewTicketSplitsThePeriod() {
		// No travel 6-14 June: 10 days from Fri 5 to Mon 15. Day 10, week 35, month 60.
		Context context = period("2026-06-01", "2026-06-18", "D", 10, "W", 35, "M", 60);
		// Days below 10 get a leading zero so the text matches the stored date format; the
		// weekends in the gap are already days without travel.
		for (int day = 8; day <= 12; day++) CalendarHelper.setDayType(context, "2026-06-" + (day < 10 ? "0" : "") + day, false, false, "");
		// 14 days allowed without travel: one month ticket covers both parts, 60
		AppSettings.forceNewTicketDays = 14;
		assertEquals("06-01 M 60.0; ", plan(context));
		// 4 days (the default): the gap splits the period. The first part's tickets end on its last travel day,
		// Fri 5 June: 5 days, 50 (a week or month would run on); a new ticket for 15-18: week 35. Total 85.
		AppSettings.forceNewTicketDays = 4;
		assertEquals("06-01 D 10.0; 06-02 D 20.0; 06-03 D 30.0; 06-04 D 40.0; 06-05 D 50.0; 06-15 W 85.0; ", plan(context));
	}

	static Calendar day(String zone, int year, int month, int day) {
		// clear() resets every field, including the time. The result is midnight in that zone, or
		// the first valid time after it, as the Santiago check shows.
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone(zone));
		c.clear();
		// The month argument is 1-based and Calendar's is 0-based, hence the minus one.
		c.set(year, month - 1, day);
		return c;
	}

	/** Counts on another thread, so a count that never ends fails the test instead of stopping the run. */
	static int between(Calendar from, Calendar to) throws Exception {
		// get throws a TimeoutException after 10 seconds, which fails the test.
		return CompletableFuture.supplyAsync(() -> TicketHelper.daysBetween(from, to)).get(10, TimeUnit.SECONDS);
	}

	@Test
	public void dayCountingAcrossMonthEndsAndDaylightSaving() throws Exception {
		// Counting crosses a month end: three days. Reversing the order gives a negative count,
		// -2.
		assertEquals(3, between(day("UTC", 2026, 1, 30), day("UTC", 2026, 2, 2)));
		assertEquals(-2, between(day("UTC", 2026, 3, 1), day("UTC", 2026, 2, 27)));
		// Berlin: 29 March 2026 has 23 hours, 25 October 25
		assertEquals(3, between(day("Europe/Berlin", 2026, 3, 28), day("Europe/Berlin", 2026, 3, 31)));
		assertEquals(3, between(day("Europe/Berlin", 2026, 10, 24), day("Europe/Berlin", 2026, 10, 27)));
		// Santiago: clocks go from 00:00 to 01:00 on 6 September 2026, so that day starts at 01:00
		assertEquals(1, day("America/Santiago", 2026, 9, 6).get(Calendar.HOUR_OF_DAY));
		// That day begins at 01:00, only 23 hours after the previous midnight, yet it still counts
		// as one day. The count must not be taken from raw hours divided by 24.
		assertEquals(1, between(day("America/Santiago", 2026, 9, 5), day("America/Santiago", 2026, 9, 6)));
		assertEquals(4, between(day("America/Santiago", 2026, 9, 6), day("America/Santiago", 2026, 9, 10)));
		assertEquals(-4, between(day("America/Santiago", 2026, 9, 10), day("America/Santiago", 2026, 9, 6)));
	}
}

/*
 * Robolectric tests that drive the screens the way a user would. Drawer items and back key presses
 * go through open and back, which let the app's queued work run and then return the activity it
 * started, so each test chains from one screen to the next. Rows and dialogs are checked by
 * flattening their views with texts into bracketed strings, and dialog and ok act on the latest
 * dialog shown. The expected values are read from the app's content provider and preferences after
 * each action, so both the stored data and what the screen shows are checked.
 */
package com.belberia.traveltickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import app.calendar.CalendarHelper;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5-7: the Results, Prices and Dates screens, reached from the drawer; then the branches of the date checks. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/**
	 * The cast fails with a ClassCastException unless the screen extends BaseActivity. Settling
	 * before following the starts lets the app finish handling the drawer item, so the started
	 * activity is there to be returned.
	 */
	static Activity open(Activity from, int drawerItem) {
		((BaseActivity) from).onNavigationItemSelected(new RoboMenuItem(drawerItem));
		AppLauncher.settle();
		return AppLauncher.followStarts(from);
	}

	static Activity back(Activity screen) {
		// Activity starts tracking the back key on its down event and handles back only on a
		// tracked up event. Without the ACTION_DOWN, the ACTION_UP would not count as a back
		// press.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AppLauncher.settle();
		return AppLauncher.followStarts(screen);
	}

	/** The texts of a row, each in brackets. */
	static String texts(View view) {
		// Button, EditText and CompoundButton are TextViews too, so each gives its own text, and a
		// check box with no caption gives "[]". A TextView's children are never visited, and any
		// other kind of view adds nothing. For example, a price row gives "[W][1 week][119.50]".
		if (view instanceof TextView) return "[" + ((TextView) view).getText() + "]";
		StringBuilder s = new StringBuilder();
		// Children are read depth first in child order, so the brackets follow the layout's order
		// on screen.
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) s.append(texts(((ViewGroup) view).getChildAt(i)));
		return s.toString();
	}

	/**
	 * The search is depth first and pre-order, and the root view itself can match. A view that is
	 * not a ViewGroup ends the loop at once, and null means that nothing in the tree has the type.
	 */
	static <T> T find(View view, Class<T> type) {
		if (type.isInstance(view)) return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	static AlertDialog dialog() {
		// The cast fails if the latest dialog is not an AlertDialog, such as a ProgressDialog.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Settling after the click lets the button's handler and any work it queues finish before
		// the caller asserts.
		AppLauncher.settle();
	}

	@Test
	public void resultsListTheTicketsToBuyWithTheRunningTotal() {
		ScreenCalendar calendar = AppLauncher.openCalendar();
		// a day ticket fixed on the last day of the period is the last purchase
		CalendarHelper.setDayType(calendar, AppSettings.endDate, true, true, "D");
		Activity results = open(calendar, R.id.menu_results);
		assertTrue(results instanceof ScreenResults);

		// expected: every stored day with a code, in date order, with its price and the running total
		ListView list = (ListView) results.findViewById(android.R.id.list);
		// The expected rows are rebuilt from the provider's day table in cursor order. Days with
		// an empty price code are skipped, so row counts only the days that are shown.
		double total = 0;
		int row = 0;
		try (Cursor days = results.getContentResolver().query(TicketProvider.dayUri, null, null, null, null)) {
			while (days.moveToNext()) {
				String code = days.getString(days.getColumnIndex("pricecode"));
				if (code.isEmpty()) continue;
				// The price comes from the cached ticket for the code, not from the day row.
				double price = AppSettings.cache.ticketsByCode.get(code).amount;
				total += price;
				Calendar date = CalendarHelper.parseDate(days.getString(days.getColumnIndex("date")));
				String shown = texts(list.getAdapter().getView(row++, null, list));
				// The two tickets of %1$td %1$tb both use argument 1, giving a two-digit day and a
				// short month such as "05 Mar". The failure message is the row itself.
				assertTrue(shown, shown.startsWith("[" + String.format("%1$td %1$tb", date) + "][" + code + "]["));
				// In %1.2f the 1 is a minimum width, not an argument index, so the price and the
				// total are taken in that order. For example, prices 10.00 then 51.30 end with
				// "[51.30][61.30]". The columns between the code and the price are not checked.
				assertTrue(shown, shown.endsWith(String.format("][%1.2f][%1.2f]", price, total)));
			}
		}
		// Equal counts mean the list has no rows beyond the coded days.
		assertEquals(row, list.getCount());
		// The last row is the day ticket set on the end date above, with its code, its name and
		// its price.
		assertTrue(texts(list.getAdapter().getView(row - 1, null, list)).contains("[D][1 day][51.30]"));

		assertTrue(back(results) instanceof ScreenCalendar);
	}

	@Test
	public void backOnTheCalendarTakesOneStepBack() {
		ScreenCalendar calendar = AppLauncher.openCalendar();
		FragmentManager steps = calendar.getSupportFragmentManager();
		// Two empty fragments on the back stack let the test see whether back pops one step or
		// leaves the screen.
		for (int i = 0; i < 2; i++) steps.beginTransaction().add(new Fragment(), "step" + i).addToBackStack(null).commit();
		// The commits are asynchronous. Without this call the stack could still be empty when back
		// is pressed.
		steps.executePendingTransactions();
		back(calendar);
		// One entry left means exactly one step was popped and the calendar stayed open.
		assertEquals(1, steps.getBackStackEntryCount());
	}

	static String price(Activity screen, String code) {
		try (Cursor c = screen.getContentResolver().query(TicketProvider.priceUri, null, null, null, null)) {
			while (c.moveToNext()) {
				// The result joins the amount as a double and the flag as an int, for example
				// "99.5 0". The scan stops at the first row with the code.
				if (c.getString(c.getColumnIndex("code")).equals(code)) return c.getDouble(c.getColumnIndex("amount")) + " " + c.getInt(c.getColumnIndex("isused"));
			}
		}
		// Null means that no price row has the code.
		return null;
	}

	static void editPrice(ListView list, int position, String amount, boolean used) {
		// getChildAt counts only the rows on screen, so it matches the adapter position only while
		// the list is scrolled to the top.
		list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
		((EditText) dialog().findViewById(R.id.field_price)).setText(amount);
		((CompoundButton) dialog().findViewById(R.id.field_isused)).setChecked(used);
		ok();
	}

	@Test
	public void pricesEditStoresPriceAndUsedFlagAndItsMenuWorks() {
		Activity prices = open(AppLauncher.openCalendar(), R.id.menu_prices);
		ListView list = (ListView) prices.findViewById(android.R.id.list);
		// The price table gives 40 rows, and row 1 is the weekly ticket.
		assertEquals(40, list.getCount());
		assertEquals("[W][1 week][119.50]", texts(list.getChildAt(1)));

		list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
		// The edit dialog flattens to its labels and its field values together, because the
		// EditText and the check box are TextViews as well.
		String shown = texts(dialog().getWindow().getDecorView());
		assertTrue(shown, shown.contains("[W][1 week][Price][119.50][Use in the search]"));
		// Cancel closes this dialog; the next tap opens a new one, which dialog() then returns.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		editPrice(list, 1, "99.5", false);
		assertEquals("Entry updated", ShadowToast.getTextOfLatestToast());
		// The typed amount is stored as given, and the cleared check box stores 0.
		assertEquals("99.5 0", price(prices, "W"));
		// The list shows the stored amount with two decimals.
		assertEquals("[W][1 week][99.50]", texts(list.getChildAt(1)));
		ImageView used = (ImageView) list.getChildAt(1).findViewById(R.id.field_isused);
		// The unchecked flag is drawn with the cross icon, which the drawable's resource id
		// identifies.
		assertEquals(R.drawable.ic_opt_cross, shadowOf(used.getDrawable()).getCreatedFromResId());
		// a price that is not a number keeps the old amount; the used flag is still stored
		editPrice(list, 1, "abc", true);
		assertEquals("99.5 1", price(prices, "W"));

		prices.onOptionsItemSelected(new RoboMenuItem(R.id.menu_options));
		// Options is only started here, so the started intent is read from the shadow rather than
		// followed.
		assertEquals(ScreenPreferences.class.getName(), shadowOf(prices).getNextStartedActivity().getComponent().getClassName());
		prices.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help_email));
		Intent email = shadowOf(prices).getNextStartedActivity();
		// The send intent is read from the EXTRA_INTENT extra, so the started intent wraps it
		// instead of being the send itself.
		assertEquals(Intent.ACTION_SEND, ((Intent) email.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// Calculate goes to the calendar, which runs the calculation to its end
		Dialog before = ShadowDialog.getLatestDialog();
		prices.onOptionsItemSelected(new RoboMenuItem(R.id.menu_calculate));
		ScreenCalendar calculating = (ScreenCalendar) AppLauncher.followStarts(prices);
		// The wait ends only when a dialog newer than the one recorded before appears and the
		// calendar reports that it is no longer calculating. Waiting for the dialog alone could
		// stop while the calculation still runs.
		AppLauncher.settleUntil(() -> ShadowDialog.getLatestDialog() != before && !calculating.isCalculating);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		// A ProgressDialog that is recorded but no longer showing means the calculation's progress
		// dialog was dismissed at its end.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Today goes to the calendar on today's day; the toolbar's home goes back to the calendar too
		prices = open(calculating, R.id.menu_prices);
		prices.onOptionsItemSelected(new RoboMenuItem(R.id.menu_today));
		ScreenCalendar calendar = (ScreenCalendar) AppLauncher.followStarts(prices);
		AppLauncher.settle();
		GridView grid = (GridView) calendar.findViewById(android.R.id.list);
		// The grid's selected day must be today, compared through the same date format the tickets
		// use.
		assertEquals(CalendarHelper.formatDate(Calendar.getInstance()), ((Ticket) grid.getSelectedItem()).dateLabel);
		prices = open(calendar, R.id.menu_prices);
		// android.R.id.home is the id that the toolbar's home button sends as a menu item.
		prices.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		AppLauncher.settle();
		assertTrue(AppLauncher.followStarts(prices) instanceof ScreenCalendar);
	}

	static View row(Activity dates, int index) {
		// Children of the placeholder are the setting rows, with 0 for the start date, 1 for the
		// end date, 2 for the days, 3 for the exact-end switch and 4 for the accuracy slider. Each
		// row's value view is returned.
		return ((ViewGroup) dates.findViewById(R.id.placeholder)).getChildAt(index).findViewById(R.id.item_value);
	}

	/** Taps a date row (0 start, 1 end) and picks the date in the date picker. */
	static void pick(Activity dates, int index, int year, int month, int day) {
		row(dates, index).performClick();
		// DatePicker months count from 0, while pick takes 1 to 12, so pick(dates, 0, year, 3, 1)
		// sets 1 March.
		find(dialog().getWindow().getDecorView(), DatePicker.class).updateDate(year, month - 1, day);
		ok();
	}

	@Test
	public void datesAreStoredAndBackAfterReopening() {
		ScreenCalendar calendar = AppLauncher.openCalendar();
		int year = Calendar.getInstance().get(Calendar.YEAR);
		Activity dates = open(calendar, R.id.menu_settings);
		// With no stored dates, the period runs from 1 January to 31 December of the current year.
		// The switch shows as "[]" because it has no caption of its own.
		assertEquals("[Start date][" + year + "-01-01][End date][" + year + "-12-31][Days without travel before a new ticket][4]"
				+ "[Tickets end on the end date][][Search speed or accuracy][Faster][More accurate]", texts(dates.findViewById(R.id.placeholder)));

		pick(dates, 0, year, 3, 1);
		// an end date under a month after the start is refused with its message; the stored end stays
		pick(dates, 1, year, 3, 20);
		// The 20 March end is under a month after the new 1 March start.
		assertEquals("The end date must be at least one month after the start date", ShadowToast.getTextOfLatestToast());
		row(dates, 2).performClick();
		NumberPicker days = find(dialog().getWindow().getDecorView(), NumberPicker.class);
		// The picker for the days allows 3 to 28.
		assertEquals(3, days.getMinValue());
		assertEquals(28, days.getMaxValue());
		days.setValue(9);
		ok();
		// Tapping the switch row turns the exact end on; the stored preferences below show true.
		row(dates, 3).performClick();
		// the "More accurate" caption moves the slider one step: accuracy 2 -> 1
		((View) row(dates, 4).getParent()).findViewById(R.id.item_text_right).performClick();

		SharedPreferences stored = AppSettings.getPreferences(dates);
		// The start moved to 1 March, the refused end left 31 December stored, and the days, flag
		// and accuracy are the values picked above.
		assertEquals(year + "-03-01 " + year + "-12-31 9 true 1", stored.getString("pref_start_date", "") + " " + stored.getString("pref_end_date", "")
				+ " " + stored.getInt("pref_force_new_ticket_days", 0) + " " + stored.getBoolean("pref_exact_end", false) + " " + stored.getInt("pref_accuracy", 0));
		calendar = (ScreenCalendar) back(dates);
		dates = open(calendar, R.id.menu_settings);
		assertEquals("[Start date][" + year + "-03-01][End date][" + year + "-12-31][Days without travel before a new ticket][9]"
				+ "[Tickets end on the end date][][Search speed or accuracy][Faster][More accurate]", texts(dates.findViewById(R.id.placeholder)));
		// The switch and the slider are read from the reopened screen, so they show the stored
		// values rather than the edits made before.
		assertTrue(((CompoundButton) row(dates, 3)).isChecked());
		assertEquals(35, ((SeekBar) row(dates, 4)).getProgress());
	}

	@Test
	public void dateChecksRefuseUnderOneMonthAndOverTwentyFiveMonths() {
		AppLauncher.newProcess();
		// A new process with settings initialised and dates set before the screen is built keeps
		// earlier tests from changing the starting dates.
		AppSettings.initSettings(RuntimeEnvironment.getApplication());
		AppSettings.setStartEndDates(RuntimeEnvironment.getApplication(), "2026-01-01", "2026-12-31");
		Activity dates = Robolectric.buildActivity(ScreenDates.class).setup().get();
		// The cases run in order, and each starts from the dates the earlier ones left. For
		// example, with the end at 2026-02-01 an end of 2028-02-01 (25 months) is stored while
		// 2028-02-02 is refused. Once the end is 2028-02-01, a start of 2025-12-31 is one day over
		// 25 months. An end exactly one month after the start, 2026-02-01, is accepted.
		String[][] cases = {
			// row, date, message (null: stored), stored start and end after it
			{ "0", "2026-12-15", "The start date must be at least one month before the end date", "2026-01-01 2026-12-31" },
			{ "0", "2024-11-30", "The start date must be at most 25 months before the end date", "2026-01-01 2026-12-31" },
			{ "1", "2026-01-31", "The end date must be at least one month after the start date", "2026-01-01 2026-12-31" },
			{ "1", "2026-02-01", null, "2026-01-01 2026-02-01" },
			{ "1", "2028-02-02", "The end date must be at most 25 months after the start date", "2026-01-01 2026-02-01" },
			{ "1", "2028-02-01", null, "2026-01-01 2028-02-01" },
			{ "0", "2025-12-31", "The start date must be at most 25 months before the end date", "2026-01-01 2028-02-01" },
			{ "0", "2026-01-02", null, "2026-01-02 2028-02-01" },
		};
		for (String[] c : cases) {
			// Without the reset, a case that is stored would still see the previous case's toast
			// instead of null.
			ShadowToast.reset();
			String[] date = c[1].split("-");
			pick(dates, Integer.parseInt(c[0]), Integer.parseInt(date[0]), Integer.parseInt(date[1]), Integer.parseInt(date[2]));
			// The date is the failure message, so a failing assertion names its case.
			assertEquals(c[1], c[2], ShadowToast.getTextOfLatestToast());
			assertEquals(c[1], c[3], AppSettings.startDate + " " + AppSettings.endDate);
		}
	}
}

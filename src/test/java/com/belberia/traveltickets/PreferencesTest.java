/*
 * Opens ScreenPreferences from the calendar's navigation drawer and checks what each preference
 * does. Each check looks at SharedPreferences, the static AppSettings fields, window flags,
 * started intents, provider rows and the log file. The calendar field holds one calendar activity
 * per test; openOptions creates it on first use and reuses it. A finished preferences screen's
 * result is therefore handed back to that calendar by hand. The dialog helpers always act on the
 * latest dialog Robolectric recorded, so each must be called right after the step that opened that
 * dialog.
 */
package com.belberia.traveltickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.SwitchPreference;
import android.support.design.widget.NavigationView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.test.platform.app.InstrumentationRegistry;

import app.ads.AdManager;
import app.ui.ThemeHelper;
import com.evvinia.lib.centraldata.CentralConfig;
import com.evvinia.lib.utility.DateFormats;
import com.evvinia.lib.utility.FileHelper;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8 and 11: the preferences screen as the drawer's Options opens it, and the help menu. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	/**
	 * Created lazily by openOptions, or set directly by the help test. stored() and rows() read
	 * through it, so it must be set before they are called.
	 */
	private ScreenCalendar calendar;

	private ScreenPreferences openOptions() {
		if (calendar == null) calendar = AppLauncher.openCalendar();
		NavigationView drawer = calendar.findViewById(R.id.main_drawer);
		calendar.onNavigationItemSelected(drawer.getMenu().findItem(R.id.menu_options));
		// followStarts returns the activity the drawer's choice started: a new ScreenPreferences
		// on every call.
		return (ScreenPreferences) AppLauncher.followStarts(calendar);
	}

	/** Taps the preference's row in the screen's list. */
	private static void click(ScreenPreferences screen, String key) {
		// The root adapter lists every row, categories included. A row is matched by identity with
		// findPreference, and an unknown key clicks nothing, though settle still runs.
		ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) == screen.findPreference(key)) screen.getListView().performItemClick(null, i, i);
		}
		AppLauncher.settle();
	}

	/** Picks a row of the list dialog on top, then its OK where it has one. */
	private static void choose(int row) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getListView().performItemClick(null, row, row);
		// Some list dialogs close when a row is picked. OK is pressed only when the dialog is
		// still showing.
		if (dialog.isShowing()) press(AlertDialog.BUTTON_POSITIVE);
		AppLauncher.settle();
	}

	private static void press(int button) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		AppLauncher.settle();
	}

	private static <T> T dialogView() {
		// The cast is unchecked, and the target type at the call site decides it. The first child
		// of the custom frame is the picker the time and number preferences show.
		return (T) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.custom)).getChildAt(0);
	}

	private SharedPreferences stored() {
		return AppSettings.getPreferences(calendar);
	}

	private int rows(Uri uri, String code, double amount) {
		int n = 0;
		try (Cursor c = calendar.getContentResolver().query(uri, null, null, null, null)) {
			while (c.moveToNext()) if (code == null || c.getString(1).equals(code) && c.getDouble(4) == amount) n++;
		}
		return n;
	}

	private static String viewed(Activity screen) {
		// Each call takes the next started activity off Robolectric's queue, so the calls must
		// follow the order of the starts.
		return shadowOf(screen).getNextStartedActivity().getDataString();
	}

	@Test
	public void choicesAreStoredAndApplied() {
		ScreenPreferences screen = openOptions();
		click(screen, "pref_date_format");
		// Row 2 is the third format; the summary and the shared formatter must then both give the
		// day-first form.
		choose(2);
		assertEquals(2, stored().getInt("pref_date_format", 0));
		assertEquals("31/12/2024", screen.findPreference("pref_date_format").getSummary());
		assertEquals("31/12/2024", app.calendar.CalendarHelper.formatDisplayDate(new GregorianCalendar(2024, 11, 31)));
		click(screen, "pref_display_weeks");
		choose(2);
		click(screen, "pref_display_weeks_land");
		choose(5);
		assertEquals(2, stored().getInt("pref_display_weeks", 0));
		assertEquals(5, stored().getInt("pref_display_weeks_land", 0));

		click(screen, "pref_event_start");
		TimePicker start = dialogView();
		start.setHour(18);
		start.setMinute(5);
		press(AlertDialog.BUTTON_POSITIVE);
		click(screen, "pref_event_duration_mins");
		((NumberPicker) dialogView()).setValue(50);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(18, stored().getInt("pref_event_start_hour", 0));
		assertEquals(5, stored().getInt("pref_event_start_min", 0));
		assertEquals(50, stored().getInt("pref_event_duration_mins", 0));
		assertEquals("Events start at 18:05", screen.findPreference("pref_event_start").getSummary());
		// 18 hours and 5 minutes plus 50 minutes: 1080 + 5 + 50 = 1135 minutes.
		assertEquals(18 * 60 + 5 + 50, AppSettings.eventStartHour * 60 + AppSettings.eventStartMinute + AppSettings.eventDurationMins);

		// Each click toggles a switch. Three go from off to on and the all-day switch from on to
		// off, as the checks below show.
		for (String key : new String[] { "pref_start_monday", "pref_keep_screen_on", "pref_auto_sync", "pref_event_all_day" }) click(screen, key);
		assertTrue(stored().getBoolean("pref_start_monday", false) && AppSettings.startMonday);
		assertTrue(stored().getBoolean("pref_auto_sync", false) && AppSettings.autoSync);
		assertFalse(stored().getBoolean("pref_event_all_day", true) || AppSettings.allDayEvents);
		assertTrue(stored().getBoolean("pref_keep_screen_on", false));
		assertTrue((screen.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		// back on the calendar: two weeks a row, the screen kept on
		screen.finish();
		// The finished screen's result is delivered to the calendar by hand, then it is resumed so
		// it reapplies the changed settings.
		shadowOf(calendar).receiveResult(screen.getIntent(), Activity.RESULT_CANCELED, null);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(calendar);
		AppLauncher.settle();
		assertEquals(14, ((GridView) calendar.findViewById(android.R.id.list)).getNumColumns());
		assertTrue((calendar.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
	}

	@Test
	public void themeChoiceRestartsTheScreensInIt() {
		ScreenPreferences screen = openOptions();
		click(screen, "pref_main_theme");
		choose(1);
		assertEquals("Dark", stored().getString("pref_main_theme", ""));
		assertEquals("Theme changed to Dark", ShadowToast.getTextOfLatestToast());
		assertTrue(screen.isFinishing());
		// The finishing preferences screen starts a copy of itself, and that copy carries the dark
		// theme.
		assertEquals(R.style.MyTheme_Dark, (int) shadowOf(AppLauncher.followStarts(screen)).callGetThemeResId());
		// Handing the result back makes the calendar finish and restart in the dark theme as well.
		shadowOf(calendar).receiveResult(screen.getIntent(), Activity.RESULT_CANCELED, null);
		assertTrue(calendar.isFinishing());
		assertEquals(R.style.MyTheme_Dark, (int) shadowOf(AppLauncher.followStarts(calendar)).callGetThemeResId());
		// The theme index is static and outlives this test, so it is set back to 0.
		ThemeHelper.setThemeIndex(0);
	}

	@Test
	public void actionsConsentAndLogFileWork() throws Exception {
		ScreenPreferences screen = openOptions();
		// Storing 1 first means the 0 read afterwards can only come from the reset.
		CentralConfig.saveIntPref(screen, "pref_not_ask_saf_export", 1);
		click(screen, "pref_reset_dialogs");
		assertEquals(0, stored().getInt("pref_not_ask_saf_export", 1));
		assertEquals("All hints will be shown again", ShadowToast.getTextOfLatestToast());
		click(screen, "pref_privacy_policy");
		// The link is built on the test server's base URL and carries the app number and the
		// mobile flag.
		assertEquals(AppLauncher.server.url() + "privacypolicy.php?app=6&mobile=1", viewed(screen));
		click(screen, "pref_email_dev");
		// The mail intent comes wrapped in a chooser; the send intent itself is in EXTRA_INTENT.
		Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

		// consent again: the answer is stored and applied; a key that is not valid is cleared
		stored().edit().putString("pref_advanced_key", "K-1").commit();
		click(screen, "pref_gdpr_consent");
		// Choosing no must store the refusal, update AdManager and the consent SDK, and clear the
		// key.
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_gdpr_no).performClick();
		AppLauncher.settle();
		assertFalse(stored().getBoolean("pref_gdpr_consent_given", true) || AdManager.gdprConsent);
		assertEquals(ConsentStatus.NON_PERSONALIZED, ConsentInformation.getInstance(screen).getConsentStatus());
		assertTrue(screen.findPreference("pref_gdpr_consent").getSummary().toString().endsWith("Non-personalised adverts"));
		assertEquals("", stored().getString("pref_advanced_key", null));

		// with the log on, what the app logs goes to today's file; clear and delete calendar run without a provider
		click(screen, "pref_log_to_file");
		assertTrue(((SwitchPreference) screen.findPreference("pref_log_to_file")).isChecked());
		// With no calendar provider in the test, both actions must still complete and leave a
		// toast and a log line.
		click(screen, "pref_action_clear_calendar");
		press(AlertDialog.BUTTON_POSITIVE);
		click(screen, "pref_action_delete_calendar");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals("Calendar updated", ShadowToast.getTextOfLatestToast());
		click(screen, "pref_log_to_file");
		assertFalse(((SwitchPreference) screen.findPreference("pref_log_to_file")).isChecked());
		File[] logs = new File(FileHelper.logsPath).listFiles();
		assertEquals(1, logs.length);
		// The one log file is named after the current day in DateFormats' format, and holds a
		// tab-separated line for the delete.
		assertTrue(logs[0].getName().startsWith(DateFormats.formatDate(Calendar.getInstance()) + ".txt"));
		assertTrue(new String(Files.readAllBytes(logs[0].toPath())).contains("\tevent\tdelete all events\n"));
	}

	@Test
	public void resetsChangeOnlyTheirPartAndOnlyWhenConfirmed() {
		ScreenPreferences screen = openOptions();
		click(screen, "pref_start_monday");
		app.calendar.CalendarHelper.setPrice(calendar, "D", "1.5", true);
		// Taken before any reset, this count is the baseline a cancelled reset must leave
		// unchanged.
		int days = AppStartTest.count(calendar, null);
		click(screen, "pref_action_reset_data");
		press(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(days, AppStartTest.count(calendar, null));
		assertFalse(screen.isFinishing());

		// Resetting settings finishes the screen and turns the Monday start off, but leaves the
		// days alone.
		click(screen, "pref_action_reset_settings");
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		assertFalse(stored().getBoolean("pref_start_monday", true) || AppSettings.startMonday);
		assertEquals(days, AppStartTest.count(calendar, null));

		screen = openOptions();
		click(screen, "pref_start_monday");
		// Resetting data removes every day row but keeps the custom 1.5 price and the Monday
		// start.
		click(screen, "pref_action_reset_data");
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		assertEquals(0, AppStartTest.count(calendar, null));
		assertEquals(1, rows(TicketProvider.priceUri, "D", 1.5));
		assertTrue(stored().getBoolean("pref_start_monday", false));

		screen = openOptions();
		// Recreating the data brings the price table back to 40 rows, drops the custom price and
		// clears the Monday start.
		click(screen, "pref_action_recreate_data");
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
		assertEquals(40, rows(TicketProvider.priceUri, null, 0));
		assertEquals(0, rows(TicketProvider.priceUri, "D", 1.5));
		assertFalse(stored().getBoolean("pref_start_monday", true));
	}

	/** Job 11: the help menu of the screens. */
	@Test
	public void helpMenuShowsAboutAndOpensPagesAndMail() {
		// The help list's rows are, in order: about, privacy policy, the screen's help page and
		// mail.
		calendar = AppLauncher.openCalendar();
		help(calendar, 0);
		String about = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
		assertTrue(about, about.contains("Version 1.0 (1)"));
		help(calendar, 1);
		assertEquals(AppLauncher.server.url() + "privacypolicy.php?app=6&mobile=1", viewed(calendar));
		help(calendar, 2);
		// The help page URL names the screen it was opened from, plus the version.
		assertEquals(AppLauncher.server.url() + "traveltickets/screen-calendar.php?app=6&mobile=1&ver=0001", viewed(calendar));
		help(calendar, 3);
		Intent mail = shadowOf(calendar).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());

		NavigationView drawer = calendar.findViewById(R.id.main_drawer);
		calendar.onNavigationItemSelected(drawer.getMenu().findItem(R.id.menu_prices));
		Activity prices = AppLauncher.followStarts(calendar);
		// The prices screen shares the help menu, but its page is its own.
		help(prices, 2);
		assertTrue(viewed(prices).contains("/screen-prices.php?"));
	}

	private static void help(Activity screen, int item) {
		// Opens the help menu, then picks the row through the list-dialog helper.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.menu_help));
		choose(item);
	}
}

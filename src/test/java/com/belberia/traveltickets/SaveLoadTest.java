/*
 * Checks saving and loading the app's data file through the system document picker, and direct
 * import with TicketHelper.importFromUri. A FolderDocumentsProvider backed by a temporary folder
 * stands in for shared storage, and its Documents folder is where files are written. pick()
 * selects a menu item, confirms its hint, checks the picker action, then returns a document URI as
 * the picker's answer and waits for the toast. state() renders settings, prices and days as sorted
 * lines, so snapshots before and after compare as single strings.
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
import android.os.Looper;
import android.provider.DocumentsContract;

import app.calendar.CalendarHelper;
import com.android.externalstorage.FolderDocumentsProvider;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.TaskMessage;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ContentProviderController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {
	private ScreenCalendar screen;
	private File documents;

	@Before
	public void openCalendarWithSharedStorage() {
		// Runs before every test, so each test gets a new calendar and a new shared-storage
		// folder.
		screen = AppLauncher.openCalendar();
		// the device's shared storage, with a Documents folder; the app sees it as FileHelper.storageRoot
		File shared = RuntimeEnvironment.getTempDirectory().create("shared-storage").toFile();
		// Registers the provider under its authority, so tree and document URIs resolve to files
		// under the shared folder.
		ContentProviderController.of(new FolderDocumentsProvider(shared)).create(FolderDocumentsProvider.AUTHORITY);
		documents = new File(shared, "Documents");
		documents.mkdirs();
	}

	/** Chooses the menu item, confirms the hint dialog and answers the system picker it opens as the user's choice does; returns the toast. */
	private String pick(int menuItem, String pickerAction, Uri choice) {
		// The count is taken first so the wait ends at the first new toast, not at an older one.
		int toasts = ShadowToast.shownToastCount();
		screen.onOptionsItemSelected(new RoboMenuItem(menuItem));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the hint dialog's OK handler, which starts the picker.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(pickerAction, picker.intent.getAction());
		// Answers with RESULT_OK and the chosen URI as data, as the system picker does.
		shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(choice));
		AppLauncher.settleUntil(() -> ShadowToast.shownToastCount() > toasts);
		return ShadowToast.getTextOfLatestToast();
	}

	private static Uri document(String id) {
		return DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, id);
	}

	/** The settings the file carries, and the stored prices and days. */
	private String state() {
		SharedPreferences prefs = AppSettings.getPreferences(screen);
		TreeSet<String> rows = new TreeSet<>();
		// The settings line starts with a year digit, which sorts before the "d " and "p " lines,
		// so it is always the first line of the result. The TreeSet also makes the order of
		// provider rows irrelevant.
		rows.add(AppSettings.startDate + " " + AppSettings.endDate + " " + AppSettings.exactEnd + " " + AppSettings.accuracy + " "
				+ AppSettings.forceNewTicketDays + " " + prefs.getString("pref_start_date", "") + " " + prefs.getString("pref_end_date", "")
				+ " " + prefs.getBoolean("pref_exact_end", false) + " " + prefs.getInt("pref_accuracy", -1) + " "
				+ prefs.getInt("pref_force_new_ticket_days", -1));
		try (Cursor c = screen.getContentResolver().query(TicketProvider.priceUri, null, null, null, null)) {
			while (c.moveToNext()) rows.add("p " + c.getString(c.getColumnIndex("code")) + " " + c.getDouble(c.getColumnIndex("amount"))
					+ " " + c.getInt(c.getColumnIndex("isused")));
		}
		try (Cursor c = screen.getContentResolver().query(TicketProvider.dayUri, null, null, null, null)) {
			while (c.moveToNext()) rows.add("d " + c.getString(c.getColumnIndex("date")) + " " + c.getInt(c.getColumnIndex("daytype"))
					+ " " + c.getInt(c.getColumnIndex("priceislocked")) + " " + c.getString(c.getColumnIndex("pricecode")));
		}
		return String.join("\n", rows);
	}

	private void setPeriodAndSettings(String start, String end, boolean exactEnd, int accuracy, int newTicketDays) {
		AppSettings.setStartEndDates(screen, start, end);
		// The days are rebuilt for the new period before the other settings change.
		AppSettings.cache.syncDates(screen, false, false);
		AppSettings.getPreferences(screen).edit().putBoolean("pref_exact_end", exactEnd)
				.putInt("pref_force_new_ticket_days", newTicketDays).commit();
		// Both the preference and the static field are set, so memory and storage agree as state()
		// compares them.
		AppSettings.exactEnd = exactEnd;
		AppSettings.forceNewTicketDays = newTicketDays;
		AppSettings.setAccuracy(screen, accuracy);
	}

	@Test
	public void saveWritesTheFileIntoThePickedFolderAndLoadBringsEverythingBack() throws IOException {
		// Every value here differs from the later second setup, so a restore that missed one would
		// show up in the comparison.
		setPeriodAndSettings("2031-02-10", "2031-11-20", true, 3, 9);
		assertTrue(CalendarHelper.setPrice(screen, "W", "33.5", false));
		assertTrue(CalendarHelper.setPrice(screen, "M7", "570", true));
		assertTrue(CalendarHelper.setDayType(screen, "2031-03-08", true, false, ""));   // a Saturday travelled
		assertTrue(CalendarHelper.setDayType(screen, "2031-03-11", true, true, "W"));   // a locked week ticket
		assertTrue(CalendarHelper.setDayType(screen, "2031-03-12", false, false, ""));  // a Wednesday at home
		String saved = state();

		String toast = pick(R.id.menu_save, Intent.ACTION_OPEN_DOCUMENT_TREE,
				DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "primary:Documents"));
		String shownPath = FileHelper.storageRoot + "Documents/traveltickets.txt";
		assertEquals("Saved to " + shownPath, toast);
		File file = new File(documents, "traveltickets.txt");
		assertTrue(file.length() > 0);

		// This second setup must differ on every line that state() renders from the saved one.
		setPeriodAndSettings("2032-01-05", "2032-09-30", false, 1, 4);
		assertTrue(CalendarHelper.setPrice(screen, "W", "1", true));
		assertTrue(CalendarHelper.setDayType(screen, "2032-01-10", true, true, "M"));
		String changed = state();

		// a file that is not there: the error, and the period and settings stay
		toast = pick(R.id.menu_load, Intent.ACTION_OPEN_DOCUMENT, document("primary:Documents/gone.txt"));
		assertTrue(toast, toast.startsWith("Could not load the file: "));
		// Only the settings line is compared, since the failed load must leave the period and
		// settings as they were.
		assertEquals(changed.split("\n")[0], state().split("\n")[0]);

		toast = pick(R.id.menu_load, Intent.ACTION_OPEN_DOCUMENT, document("primary:Documents/traveltickets.txt"));
		assertEquals("Loaded " + shownPath, toast);
		// A successful load must restore settings, prices and days exactly as saved.
		assertEquals(saved, state());

		// saving again replaces the file
		assertTrue(CalendarHelper.setPrice(screen, "W", "7", true));
		toast = pick(R.id.menu_save, Intent.ACTION_OPEN_DOCUMENT_TREE,
				DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "primary:Documents"));
		assertEquals("Saved to " + shownPath, toast);
		// Records are tab-separated with CRLF line ends: "p", the code, the amount as a double and
		// "t" for in use.
		assertTrue(new String(Files.readAllBytes(file.toPath())).contains("\r\np\tW\t7.0\tt\r\n"));
	}

	private void importFile(String... lines) throws IOException {
		File file = new File(FileHelper.cachePath, "import.txt");
		try (FileWriter out = new FileWriter(file)) {
			// Writes CRLF line ends, as the saved file uses.
			for (String line : lines) out.write(line + "\r\n");
		}
		TaskMessage task = new TaskMessage(0, 11120, "", null);
		assertTrue(TicketHelper.importFromUri(screen, Uri.fromFile(file), task));
		// After a successful import, position is 1.
		assertEquals(1, task.position);
	}

	@Test
	public void importReadsEachRecordTypeSkipsMalformedLinesAndReportsAMissingFile() throws IOException {
		TaskMessage task = new TaskMessage(0, 11120, "", null);
		// A missing file returns false, leaves position at 0, and keeps the task's code with "file
		// not found" in extra.
		assertFalse(TicketHelper.importFromUri(screen, Uri.fromFile(new File(FileHelper.cachePath, "gone.txt")), task));
		assertEquals(0, task.position);
		assertEquals("file not found", task.extra);
		assertEquals(11120, task.code);

		// The five "s" records set the settings that the first state line then shows, both in
		// memory and in the preferences.
		importFile("s\tst\t2033-04-02", "s\teo\t2033-10-15", "s\tex\tt", "s\tac\t4", "s\tnt\t12",
				"p\tW2\t44.5\tt", "d\t2033-04-09\tt\tt\tW", "d\t2033-04-12\tf\tf",
				// malformed: unknown record or key, missing or unreadable fields, an unknown ticket
				"x\tfoo", "garbage", "s\tzz\t1", "s\tac\tmany", "s\tnt", "p\tW3\t", "p\tNOPE\t3\tt", "d\t2033-04-13", "d\t2033-04-14\tt\tt\tNOPE");
		String stored = state();
		assertTrue(stored.startsWith("2033-04-02 2033-10-15 true 4 12 2033-04-02 2033-10-15 true 4 12\n"));
		assertTrue(stored.contains("\np W2 44.5 1\n"));
		// "p\tW3\t" has no readable amount, so W3 keeps the reset values: 0.0 and not in use.
		assertTrue(stored.contains("\np W3 0.0 0\n"));       // prices the file leaves out are reset
		assertTrue(stored.contains("\nd 2033-04-09 1 1 W\n"));
		// "f" as the travel field is stored as daytype -1.
		assertTrue(stored.contains("\nd 2033-04-12 -1 0 \n"));
		// Records with missing fields or an unknown ticket leave the day as a plain travel day
		// with no code.
		assertTrue(stored.contains("\nd 2033-04-13 1 0 \n"));
		assertTrue(stored.contains("\nd 2033-04-14 1 0 \n"));
		// Splitting on "\nd " gives one more piece than there are day lines. April to October has
		// 30+31+30+31+31+30+31 = 214 days.
		assertEquals(214, stored.split("\nd ").length - 1);  // the days of April to October 2033, no others
	}
}

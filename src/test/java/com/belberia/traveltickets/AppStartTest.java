/*
 * Robolectric tests of the app's first and later starts and of DbUpgrader. The start test goes
 * through AppLauncher: permissions, consent, the calendar screen, then a relaunch in the same
 * process that must skip consent. The upgrade test calls DbUpgrader directly on in-memory
 * databases and reads the error it leaves in its static UpgradeResult.
 */
package com.belberia.traveltickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	static int count(Activity screen, String selection) {
		try (Cursor c = screen.getContentResolver().query(TicketProvider.dayUri, null, selection, null, null)) {
			return c.getCount();
		}
	}

	/**
	 * Days the calculation marked for a purchase carry a non-empty pricecode; the others hold an
	 * empty one.
	 */
	static int ticketDays(Activity screen) {
		int count = 0;
		try (Cursor c = screen.getContentResolver().query(TicketProvider.dayUri, null, null, null, null)) {
			while (c.moveToNext()) if (c.getString(c.getColumnIndexOrThrow("pricecode")).length() > 0) count++;
		}
		return count;
	}

	@Test
	public void firstStartAsksConsentCreatesDataAndCalculatesLaterStartGoesStraightToCalendar() {
		Activity top = AppLauncher.launch();
		assertTrue(top instanceof AppStart);
		Dialog consent = ShadowDialog.getLatestDialog();
		assertTrue(consent.isShowing());
		// each prompt answered once: all four permissions granted, one consent dialog
		for (String permission : new String[] { Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
				Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR }) {
			assertEquals(PackageManager.PERMISSION_GRANTED, top.checkSelfPermission(permission));
		}
		// Counting showing dialogs proves consent was asked once and no second dialog was left
		// open.
		assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(Dialog::isShowing).count());

		consent.findViewById(R.id.btn_gdpr_yes).performClick();
		AppLauncher.settle();
		top = AppLauncher.followStarts(top);
		assertTrue(top instanceof ScreenCalendar);
		try (Cursor prices = top.getContentResolver().query(TicketProvider.priceUri, null, null, null, null)) {
			// The first start fills the prices table with the same 40 rows the upgrade to version
			// 1 inserts.
			assertEquals(40, prices.getCount());
		}
		// the first-start calculation ran to the end: its progress dialog is gone and purchase days carry a code
		ScreenCalendar calendar = (ScreenCalendar) top;
		AppLauncher.settleUntil(() -> !calendar.isCalculating);
		// The latest dialog is the calculation's progress dialog, dismissed by the time
		// isCalculating turns false.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertTrue(ticketDays(top) > 0);

		// the user leaves the calendar; AppStart closes with it
		top.finish();
		// The calendar was started for a result, so the cancel goes through AppStart's own result
		// dispatch; destroy() then ends AppStart before the relaunch.
		shadowOf(AppLauncher.started.get()).receiveResult(shadowOf(AppLauncher.started.get()).peekNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		AppLauncher.started.destroy();

		Dialog before = ShadowDialog.getLatestDialog();
		// The Application is unchanged, so launch() keeps the app's static state and this is a
		// later start.
		top = AppLauncher.launch();
		// Identity with the earlier dialog shows no consent dialog was opened this time.
		assertTrue(ShadowDialog.getLatestDialog() == before);
		assertTrue(top instanceof ScreenCalendar);
	}

	@Test
	public void anUpgradeRunsOnlyTheStepsPastTheStoredVersionAndReportsAFailedScript() {
		// create(null) opens a new in-memory database, empty on every call.
		SQLiteDatabase db = SQLiteDatabase.create(null);
		// A fresh result so an error left by an earlier upgrade is not read here.
		DbUpgrader.upgradeResult = new UpgradeResult();
		DbUpgrader.upgradeDatabase(db, 0, 1); // as a new database is built
		assertNull(DbUpgrader.upgradeResult.error);
		assertEquals(40, DatabaseUtils.queryNumEntries(db, "prices"));
		DbUpgrader.upgradeDatabase(db, 1, 2); // version 1 is in place: its tables and prices stay as they are
		assertEquals(40, DatabaseUtils.queryNumEntries(db, "prices"));

		// a prices table without the app's columns: the price rows cannot go in, and the upgrade says so
		SQLiteDatabase other = SQLiteDatabase.create(null);
		other.execSQL("CREATE TABLE prices (_id INTEGER PRIMARY KEY, code TEXT)");
		// The upgrade from 0 runs on a database whose prices table already exists with other
		// columns.
		DbUpgrader.upgradeDatabase(other, 0, 1);
		assertNotNull(DbUpgrader.upgradeResult.error);
	}
}

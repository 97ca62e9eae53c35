/*
 * Stand-in for the device's calendar provider (android.provider.CalendarContract, authority com.android.calendar),
 * which Robolectric does not have. Written from the app's callers (com.belberia.traveltickets.CalendarHelper): the
 * calendars and events tables in an in-memory SQLite database; query, insert, update and delete on
 * content://com.android.calendar/calendars[/id] and /events[/id]. Events are read through a view that adds their
 * calendar's account_name and account_type; calendars are created, changed or deleted only by a sync adapter
 * (caller_is_syncadapter=true with account_name and account_type); deleting a calendar deletes its events; a new
 * event must name its eventTimezone.
 * Registered by the tests and runs: Robolectric.setupContentProvider(CalendarProviderStandIn.class, "com.android.calendar").
 */
package app.stubs.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public class CalendarProviderStandIn extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.setForeignKeyConstraintsEnabled(true);
		db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT NOT NULL,"
				+ " account_type TEXT NOT NULL, calendar_displayName TEXT, calendar_timezone TEXT)");
		// In this table dtend may be null for any event. The real calendar provider refuses to
		// insert a non-recurring event without dtend, or a recurring one without duration.
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " calendar_id INTEGER NOT NULL REFERENCES calendars(_id) ON DELETE CASCADE, title TEXT,"
				+ " dtstart INTEGER NOT NULL, dtend INTEGER, allDay INTEGER NOT NULL DEFAULT 0, eventStatus INTEGER,"
				+ " accessLevel INTEGER, eventTimezone TEXT NOT NULL)");
		db.execSQL("CREATE VIEW view_events AS SELECT events.*, account_name, account_type FROM events"
				+ " JOIN calendars ON calendars._id = events.calendar_id");
		return true;
	}

	/** The table the path names ("calendars" or "events"); calendars only for a sync adapter when it changes them. */
	private static String table(Uri uri, boolean change) {
		String table = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
		if (!table.equals("calendars") && !table.equals("events")) throw new IllegalArgumentException("Unknown URI " + uri);
		if (change && table.equals("calendars") && !("true".equals(uri.getQueryParameter("caller_is_syncadapter"))
				&& uri.getQueryParameter("account_name") != null && uri.getQueryParameter("account_type") != null)) {
			throw new IllegalArgumentException("Only a sync adapter may change calendars: " + uri);
		}
		return table;
	}

	/** The selection, narrowed to the row the URI's id names. */
	private static String where(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 2) return selection;
		String id = "_id = " + ContentUris.parseId(uri);
		return TextUtils.isEmpty(selection) ? id : id + " AND (" + selection + ")";
	}

	/** Rows of a table picked by a selection over what a query of it sees (events with their account). */
	private static String rows(String table, String where) {
		String source = table.equals("events") ? "view_events" : table;
		return "_id IN (SELECT _id FROM " + source + (TextUtils.isEmpty(where) ? "" : " WHERE " + where) + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		String table = table(uri, false);
		return db.query(table.equals("events") ? "view_events" : table, projection, where(uri, selection),
				selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		String table = table(uri, true);
		long id = db.insertOrThrow(table, null, values);
		return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		String table = table(uri, true);
		return db.update(table, values, rows(table, where(uri, selection)), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String table = table(uri, true);
		// Here every caller's delete removes the rows. The real calendar provider, for an app that
		// is not a sync adapter, only marks a deleted event with its deleted flag and leaves the
		// row.
		return db.delete(table, rows(table, where(uri, selection)), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		String table = table(uri, false);
		return (uri.getPathSegments().size() < 2 ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/") + table;
	}
}

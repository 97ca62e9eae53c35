/*
 * Reads and writes the days table of the tickets database, one row per date holding a day type,
 * price code and price lock flag. Each call opens the writable database through the one
 * TicketsDbHelper, and the cursors returned by queries stay open for the caller to close.
 * upsertDay looks a row up by date, then updates it or inserts a new one. close drops the helper,
 * so it must be the last call on an instance.
 */
package com.belberia.traveltickets;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class DayDao {
 	/*
 	 * SETUP AND CONSTUCTION
 	 */
	// Database fields
	private TicketsDbHelper dbHelper = null;

	public DayDao(Context context) {
		dbHelper = new TicketsDbHelper(context);
	}
	
	private SQLiteDatabase getDatabase() {
		return dbHelper.getWritableDatabase();
	}

	public void close() {
		if (dbHelper != null) {
			dbHelper.close();
			dbHelper = null;
		}
	}
	
		
	/*
	 * QUERYS
	 */
	public Cursor queryDays(String options) {
		String sql = "";

		if (options == "LOCKED") {
			sql += " SELECT  _id,date,daytype,pricecode,priceislocked FROM days WHERE priceislocked = 1 AND pricecode != '' ORDER BY date";
		}
		// Without the LOCKED option, every day is returned, ordered by date.
		if (sql.length() == 0) sql = "SELECT  _id,date,daytype,pricecode,priceislocked FROM days ORDER BY date";

		SQLiteDatabase db = getDatabase();
		return db.rawQuery(sql, null);
	}

	/**
	 * Returns the new row id after an insert, but the number of updated rows when the date already
	 * exists, so the value means different things on each path.
	 */
	public long upsertDay(String date, ContentValues values) {
		Long id = -1L;
		
		try {
			String sql = " SELECT _id";
			sql += " FROM days";
			sql += " WHERE date = ?";
			sql = sql.trim();

			SQLiteDatabase db = getDatabase();
			Cursor cursor = db.rawQuery(sql, new String[]{""+date} );
		
			if (cursor == null) {
				id = null;
			} else {
				if (cursor.moveToFirst()) {  // had data
					id = cursor.getLong(0);
				}
				cursor.close();
			}
		} catch (Exception e) {
			// a failed lookup falls through to an insert
		}
			
		// id keeps -1 when no row matched or the lookup threw, which leads to the insert below.
		if (id >= 0) {
			return updateDay(date, values);
		}
		SQLiteDatabase db = getDatabase();
		return db.insert("days", null, values);
	}

	public Cursor queryDayById(long id) {
		String sql = " SELECT  _id,date,daytype,pricecode,priceislocked FROM days WHERE _id = ?";

		SQLiteDatabase db = getDatabase();
		return db.rawQuery(sql.trim(), new String[] {id + ""} );
	}

	public long updateDay( String date, ContentValues values) {
		SQLiteDatabase db = getDatabase();
		String where = " date = ?";
		return db.update("days", values,	where.trim(), new String[]{date+""});
	}

	public Cursor queryDayByDate(String date) {
		String sql = " SELECT  _id,date,daytype,pricecode,priceislocked FROM days";
		sql += " WHERE date = ?";
		SQLiteDatabase db = getDatabase();
		return db.rawQuery(sql.trim(), new String[]{date} );	  
	}

	
	/*
	 * DELETE
	 */
	public long deleteDayById(long id) {
		SQLiteDatabase db = getDatabase();
	  
		String where = " _id = ?";
		return db.delete("days", where.trim(), new String[]{""+id});
	}
	
	/**
	 * ALL passes a null where clause, which deletes every row; DEL-OUTSIDE needs two args, the
	 * first and last date to keep; any other value is taken as one date to delete. Returns the
	 * number of deleted rows.
	 */
	public long deleteDays(String option, String[] selectionArgs) {
		SQLiteDatabase db = getDatabase();
		String where = null;
		String[] args = null;

		if (option == "ALL") {
			// no filter: delete every row
		} else if (option == "DEL-OUTSIDE") {  // delete OUTSIDE args range
			where = "date < ? OR date > ?";
			args = selectionArgs;
		} else {
			where = "date = ?";
			args = new String[]{""+option};
		}
	  
		return db.delete("days", where, args);
	}

	
	/*
	 * UPDATE
	 */
	
	public long updateDayById(long id, ContentValues values) {
		SQLiteDatabase db = getDatabase();
		String where = " _id = ?";
		return db.update("days", values,	where.trim(), new String[]{""+id});
	}

	
}

/*
 * Runs the SQL for the prices table through a TicketsDbHelper that each instance creates. The read
 * methods return open Cursors over all six columns, which the caller must close. savePrice looks a
 * code up first, then updates or inserts. deletePriceByCode treats one special code as a reset of
 * all rows.
 */
package com.belberia.traveltickets;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
* Database access layer for price items
*
*/
public class PriceDao {

    private TicketsDbHelper dbHelper = null;

    public PriceDao(Context context) {
        dbHelper = new TicketsDbHelper(context);
    }

    private SQLiteDatabase getWritableDb() {
        return dbHelper.getWritableDatabase();
    }

    public Cursor getPriceById(long id) {
        String sql = " SELECT  _id,code,months,days,amount,isused FROM prices WHERE _id = ?".trim();

        // rawQuery takes only string arguments, so an id of 7 is bound as "7".
        return getWritableDb().rawQuery(sql, new String[] { "" + id });
    }

    public Cursor getPrices(String criteria) {
        String sql;
        if (criteria != null && criteria == "ACTIVE") {
            // Active rows are in use, priced above zero and of positive total length; a row with
            // months 0 and days 0 is left out. Both queries sort by months, then days.
            sql = " SELECT  _id,code,months,days,amount,isused FROM prices WHERE isused = 1 AND amount > 0 AND months + days > 0 ORDER BY months,days";
        } else {
            sql = " SELECT  _id,code,months,days,amount,isused FROM prices ORDER BY months,days".trim();
        }

        return getWritableDb().rawQuery(sql, null);
    }

    public Cursor getPriceByCode(String code) {
        String sql = " SELECT  _id,code,months,days,amount,isused FROM prices WHERE code = ?".trim();

        return getWritableDb().rawQuery(sql, new String[] { code });
    }

    public long savePrice(String codeId, ContentValues values) {
        // id stays -1 when no row matches or the lookup throws, which leads to an insert; a found
        // id of 0 or more leads to an update by code.
        Long id = -1L;
        try {
            // look up id
            String sql = " SELECT _id FROM prices WHERE code = ?".trim();

            Cursor cursor = getWritableDb().rawQuery(sql, new String[] { "" + codeId });
            if (cursor == null) {
                id = null;
            } else {
                if (cursor.moveToFirst()) {
                    id = cursor.getLong(0);
                }
                cursor.close();
            }

        } catch (Exception ex) {
        }

        if (id >= 0) {
            // This path returns a count of updated rows, while the insert path returns the new row
            // id, or -1 if the insert fails.
            return updatePriceByCode(codeId, values);
        } else {
            return getWritableDb().insert("prices", null, values);
        }
    }

    public long updatePriceByCode(String codeId, ContentValues values) {
        return getWritableDb().update("prices", values, "code = ?".trim(), new String[] { "" + codeId });
    }

    public long deletePriceById(long id) {
        return getWritableDb().delete("prices", "_id = ?".trim(), new String[] { "" + id });
    }

    public long deletePriceByCode(String codeId) {
        // handle special fake deletion instruction
        if (codeId == "RESET-ALL") {
            // Nothing is deleted: every row gets isused 0 and amount 0, and the result is 1 if
            // runScript reports success, else 0.
            return TicketsDbHelper.runScript(getWritableDb(),"UPDATE prices SET isused = 0 , amount = 0 ") ? 1 : 0 ;
        } else {
            return getWritableDb().delete("prices", "code = ?".trim(), new String[] { "" + codeId });
        }
    }

    public long updatePriceById(long id, ContentValues values) {
        return getWritableDb().update("prices", values, "_id = ?".trim(), new String[] { "" + id });
    }
}

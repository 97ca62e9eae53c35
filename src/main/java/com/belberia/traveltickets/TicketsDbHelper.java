/*
 * Opens tickets.db at schema version 1 and builds or upgrades it through DbUpgrader. onCreate sets
 * the locale and then runs the upgrade from 0 to 1, so a new database and an old one go through
 * the same steps. runScript and runScripts run SQL one statement at a time, logging failures and
 * returning false instead of throwing.
 */
package com.belberia.traveltickets;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evvinia.lib.utility.AppLog;

import java.util.Locale;

public class TicketsDbHelper extends SQLiteOpenHelper {

    public TicketsDbHelper(Context context) {
        // The application context stops the helper from holding on to an activity.
        super(context.getApplicationContext(), "tickets.db", null, 1);
    }

    /**
     * Opening a writable database runs onCreate or onUpgrade when needed, so this makes sure the
     * schema exists; errors are only logged.
     */
    public static void createDatabase(Context context) {
        TicketsDbHelper helper = null;
        AppLog.info("INIT", "create db");
        try {
            helper = new TicketsDbHelper(context);
            SQLiteDatabase db = helper.getWritableDatabase();
            db.close();
        } catch (Exception e) {
            AppLog.info("create db", "error: " + e.getMessage());
        } finally {
            if (helper != null) helper.close();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        AppLog.info("db", "create starting database");
        db.setLocale(Locale.getDefault());
        db.execSQL("CREATE TABLE IF NOT EXISTS android_metadata (locale TEXT);\n");
        onUpgrade(db, 0, 1);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        AppLog.info("db", "upgrade starting database");
        DbUpgrader.upgradeDatabase(db, oldVersion, newVersion);
    }
    public static boolean runScript(SQLiteDatabase db, String script) {
        boolean result = true;
        if (script != null) {
            // One statement per line; a statement spread over several lines would be split into
            // broken pieces.
            String[] statements = script.split("\n");
            if (statements != null)
                result = runScripts(db, statements);
        }

        return result;
    }

    public static boolean runScripts(SQLiteDatabase db, String[] statements) {
        boolean result = true;

        if (statements != null && statements.length > 0) {
            for (String statement : statements) {
                if (statement != null) {
                    statement = statement.trim();
                    // Blank lines are skipped, and a failing statement does not stop the ones
                    // after it.
                    if (statement.length() == 0) continue;
                    try {
                        db.execSQL(statement);
                    } catch (Exception err) {
                        AppLog.info("SQL ERROR", err.getMessage());
                        result = false;
                    }
                }
            }
        }
        return result;
    }


}

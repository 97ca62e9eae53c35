/*
 * Wraps one TicketsDbHelper for maintenance: closing it, rebuilding the schema and compacting the
 * database file.
 */
package com.belberia.traveltickets;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DatabaseManager {

  private TicketsDbHelper helper=null;

  public DatabaseManager(Context context) {
    helper=new TicketsDbHelper(context);
  }

  public void close() {
    if (helper!=null) {
      helper.close();
      helper=null;
    }
  }

  /**
   * Drops both tables, then upgrades from version 0 to 1. Call it only before close, which sets
   * the helper to null.
   */
  public void recreate() {
    SQLiteDatabase db=helper.getWritableDatabase();
    TicketsDbHelper.runScripts(db,DatabaseSchema.dropTables);
    DbUpgrader.upgradeDatabase(db,0,1);
  }

  public void vacuum() {
    SQLiteDatabase db=helper.getWritableDatabase();
    TicketsDbHelper.runScripts(db,DatabaseSchema.vacuum);
  }

}

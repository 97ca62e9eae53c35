package com.belberia.traveltickets;

import android.database.sqlite.SQLiteDatabase;

import com.evvinia.lib.utility.AppLog;

/**
 * Applies schema steps version by version. The first outcome is recorded in upgradeResult.
 */
public class DbUpgrader {
	public static UpgradeResult upgradeResult = new UpgradeResult();

	public static void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
		AppLog.info("upgrade", "Upgrade dbs from " + oldVersion + " > " + newVersion);

		Exception err = null;

		int version = oldVersion + 1;
		// Runs every step after oldVersion up to newVersion inclusive. For example, 0 to 1 runs
		// step 1.
		while (version <= newVersion) {
			AppLog.info("upgrade", "upgrade to version " + version);

			switch (version) {
			case 0:
				break;

			case 1:
				try {
					boolean ok = TicketsDbHelper.runScripts(db, DatabaseSchema.createDaysTable);
					ok &= TicketsDbHelper.runScripts(db, DatabaseSchema.createPricesTable);
					ok &= TicketsDbHelper.runScripts(db, DatabaseSchema.insertPrices);
					ok &= TicketsDbHelper.runScripts(db, DatabaseSchema.createIndexes);
					// runScripts reports SQL errors by its return value
					if (!ok) err = new Exception("schema scripts failed");
				} catch (Exception e) {
					err = e;
				}
				break;
			}

			// stop at the version that failed
			if (err != null) break;
			version++;
		}

		// a completed upgrade ends one past newVersion
		if (err == null) version--;
		AppLog.info("upgrade", "upgraded to version " + version);
		// Only the first recorded outcome is kept; later upgrades do not overwrite it.
		if (upgradeResult.error == null) {
			upgradeResult.error = err;
			upgradeResult.version = version;
		}
	}
 
}

/*
 * Runnable that asks AppSettings to vacuum the database if due, passing prefs and the screen; an
 * exception thrown there is swallowed.
 */
package com.belberia.traveltickets;

import android.content.SharedPreferences;

class SavePreferencesTask implements Runnable {
    final ScreenPreferences screen;
    final SharedPreferences prefs;

    SavePreferencesTask(ScreenPreferences screen, SharedPreferences prefs) {
        this.screen = screen;
        this.prefs = prefs;
    }

    @Override
    public void run() {
        try {
            AppSettings.vacuumDatabaseIfDue(this.prefs, this.screen, false);
        } catch (Exception e) {
        }
    }
}

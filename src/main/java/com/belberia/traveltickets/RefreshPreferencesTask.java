/*
 * Runnable that calls checkForUpdates on the given preferences screen when run.
 */
package com.belberia.traveltickets;

class RefreshPreferencesTask implements Runnable {
    final ScreenPreferences screen;

    RefreshPreferencesTask(ScreenPreferences screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        this.screen.checkForUpdates();
    }
}

/*
 * Routes toolbar menu clicks to the screen's onOptionsItemSelected, so toolbar items share the
 * options-menu handling and its consumed result.
 */
package com.belberia.traveltickets;

import android.view.MenuItem;
import android.widget.Toolbar;

class PreferencesMenuListener implements Toolbar.OnMenuItemClickListener {
    final ScreenPreferences screen;

    PreferencesMenuListener(ScreenPreferences screen) {
        this.screen = screen;
    }

    @Override
    public boolean onMenuItemClick(final MenuItem item) {
        return this.screen.onOptionsItemSelected(item);
    }
}

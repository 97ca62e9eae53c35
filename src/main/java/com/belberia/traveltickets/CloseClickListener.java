/*
 * Click listener that finishes the given preferences screen whenever its view is clicked.
 */
package com.belberia.traveltickets;

import android.view.View;

class CloseClickListener implements View.OnClickListener {
    final ScreenPreferences screen;

    CloseClickListener(ScreenPreferences screen) {
        this.screen = screen;
    }

    @Override
    public void onClick(final View v) {
        this.screen.finish();
    }
}

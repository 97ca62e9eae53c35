/*
 * Runnable that dispatches code 11138 with label to the preferences screen's handler, using
 * position 0. PreferenceValueTask sends the same code with position 1, so position tells the two
 * apart.
 */
package com.belberia.traveltickets;

import com.evvinia.lib.utility.TaskMessage;

class PreferenceMessageTask implements Runnable {
    final ScreenPreferences preferences;
    final String label;

    PreferenceMessageTask(ScreenPreferences preferences, String label) {
        this.preferences = preferences;
        this.label = label;
    }

    @Override
    public void run() {
        final TaskMessage message = new TaskMessage(0, 11138, this.label, preferences.handler);
        message.position = 0;
        message.dispatch();
    }
}

/*
 * Runnable that dispatches code 11138 with label to the preferences handler, setting position 1
 * where PreferenceMessageTask uses 0, so the receiver can tell them apart.
 */
package com.belberia.traveltickets;

import com.evvinia.lib.utility.TaskMessage;

class PreferenceValueTask implements Runnable {
    final ScreenPreferences preferences;
    final String label;

    PreferenceValueTask(ScreenPreferences preferences, String label) {
        this.preferences = preferences;
        this.label = label;
    }

    @Override
    public void run() {
        final TaskMessage message = new TaskMessage(0, 11138, this.label, preferences.handler);
        message.position = 1;
        message.dispatch();
    }
}

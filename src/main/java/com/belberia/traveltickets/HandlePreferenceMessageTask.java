/*
 * Runnable that hands the message's subtitle to ScreenPreferences.showUpdateResult, bridging a
 * task message to the screen on whatever thread runs it.
 */
package com.belberia.traveltickets;

import com.evvinia.lib.utility.TaskMessage;

class HandlePreferenceMessageTask implements Runnable {
    final ScreenPreferences screen;
    final TaskMessage message;

    HandlePreferenceMessageTask(ScreenPreferences screen, TaskMessage message) {
        this.screen = screen;
        this.message = message;
    }

    @Override
    public void run() {
        screen.showUpdateResult(this.message.subtitle);
    }
}

/*
 * Runnable that dispatches a message with code 11135 and empty text to the preferences screen's
 * handler, which decides what that code does.
 */
package com.belberia.traveltickets;

import com.evvinia.lib.utility.TaskMessage;

class SendSyncMessageTask implements Runnable {
    final ScreenPreferences screen;

    SendSyncMessageTask(ScreenPreferences screen) {
        this.screen = screen;
    }

    @Override
    public void run() {
        final TaskMessage taskMessage = new TaskMessage(
                0,
                11135,
                "",
                screen.handler);
        taskMessage.dispatch();
    }
}

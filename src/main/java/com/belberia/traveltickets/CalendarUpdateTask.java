/*
 * Runnable that imports data from uri using calendar.self through TicketHelper.importFromUri, then
 * dispatches message so that its handler learns the import has ended.
 */
package com.belberia.traveltickets;

import android.net.Uri;

import com.evvinia.lib.utility.TaskMessage;

class CalendarUpdateTask implements Runnable {
    final ScreenCalendar calendar;
    final Uri uri;
    final TaskMessage message;

    CalendarUpdateTask(ScreenCalendar calendar, Uri uri, TaskMessage message) {
        this.calendar = calendar;
        this.uri = uri;
        this.message = message;
    }

    @Override
    public void run() {
        TicketHelper.importFromUri(calendar.self, uri, message);
        message.dispatch();
    }
}

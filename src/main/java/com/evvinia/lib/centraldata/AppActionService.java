/*
 * Job work handler: initializes AppInfo, logs the intent's action, and logs a second time only
 * when that action is alarm.
 */
package com.evvinia.lib.centraldata;

import android.content.Intent;
import android.support.v4.app.JobIntentService;

import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.AppLog;

public class AppActionService extends JobIntentService {

    @Override
    protected void onHandleWork(Intent intent) {
        AppInfo.initialize(this);
        //--------------
        String action = intent.getStringExtra("action");
        AppLog.warn("ALARM", "Check Alarm: " + action);
        // Any other action, compared ignoring letter case, ends the job here.
        if (!action.equalsIgnoreCase("alarm")) return;
        AppLog.warn("ALARM", "Check Alarm Actions");
        //--------------
    }
}

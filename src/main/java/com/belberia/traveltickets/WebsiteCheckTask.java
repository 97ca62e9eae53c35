/*
 * Only when the device is connected and not roaming, checks the stored pref_last_backup date
 * through CloudHelper and, if that returns a value, refreshes ads. Any exception is logged, not
 * passed on.
 */
package com.belberia.traveltickets;

import android.app.Activity;
import android.content.SharedPreferences;
import android.net.NetworkInfo;

import app.util.NetworkUtils;
import com.evvinia.lib.centraldata.CloudHelper;
import com.evvinia.lib.utility.AppLog;

final class WebsiteCheckTask implements Runnable {
	final Activity activity;
	
	WebsiteCheckTask(Activity activity) {
		this.activity = activity;
	}
	@Override
	public void run() {
		Activity context = activity;
		try {
			boolean isOnline = false;
			NetworkInfo ni = NetworkUtils.getNetworkInfo(context);
			if (ni != null && ni.isConnected()) {
				isOnline = true;
			}
			if (isOnline) {
				ni = NetworkUtils.getNetworkInfo(activity);
				boolean isRoaming = false;
				if (ni != null && ni.isRoaming()) {
					isRoaming = true;
				}
				if (!isRoaming) {
					SharedPreferences sp = AppSettings.getAppPreferences(context);
					// updateAds runs only when syncPreferenceDate returns non-null.
					if (CloudHelper.syncPreferenceDate(sp, "pref_last_backup", 4, true) != null) {
						CloudHelper.updateAds(context, sp);
						CloudHelper.updateAds(context, sp);
					}
				}
			}
		} catch (Exception e) {
			AppLog.warn("CHECK WEBSITE", "general error: " + e.toString());
		}
	}
	
}

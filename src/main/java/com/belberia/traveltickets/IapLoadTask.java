/*
 * Sets up in-app purchases for this device and then loads purchase receipts. setUp takes one
 * runnable that starts the receipt load once setup ends and another that runs the callback after
 * the first load. When setUp returns true, initAndLoad carries on the work directly with the same
 * callback.
 */
package com.belberia.traveltickets;

import android.content.Context;

import app.ads.IapManager;
import com.evvinia.lib.centraldata.CloudHelper;
import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.AppLog;

final class IapLoadTask implements Runnable {
	final Context context;
	final Runnable callback;
	
	IapLoadTask(Context context, Runnable callback) {
		this.context = context;
		this.callback = callback;
	}
	@Override
	public void run() {
		AppLog.warn("iap", "get latest iap - " + (IapManager.isInitialising() ? "refresh" : "init"));
		final Context context = this.context;
		final Runnable callback = this.callback;
		IapManager.registerDevice(AppInfo.deviceId);
		boolean continued = IapManager.setUp(this.context, false, new Runnable() {
			@Override
			public void run() {
				AppLog.warn("iap", "init finished, start iap receipt load");
				IapManager.registerDevice(AppInfo.deviceId);
				CloudHelper.loadReceiptsInBackground(context, callback, true);
			}
		}, new Runnable() {
			@Override
			public void run() {
				AppLog.warn("iap", "first load finished");

				if (callback != null) {
					callback.run();
				}
			}
		});
		if (continued) IapManager.initAndLoad(context, callback, false);
	}
	
}

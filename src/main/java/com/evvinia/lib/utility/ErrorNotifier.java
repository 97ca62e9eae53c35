/*
 * Once per process, looks up two optional string resources by name and resolves each one that
 * exists through ResourceStrings.
 */
package com.evvinia.lib.utility;

import android.content.Context;

public class ErrorNotifier {
	
	private static boolean initialized=false;
	
	public static void showStartupErrors(Context ctx) {
		if(initialized)return;
		// The flag is set before any lookup, so every later call returns at once.
		initialized=true;
		int err = ctx.getResources().getIdentifier("error_no_app", "string", ctx.getPackageName());
		if(err!=0) {
			ResourceStrings.getString(ctx, err);
		}

		err = ctx.getResources().getIdentifier("error_no_launch", "string", ctx.getPackageName());
		if(err!=0) {
			ResourceStrings.getString(ctx, err);
		}

	}
}

package com.belberia.traveltickets;

import android.content.UriMatcher;
import android.net.Uri;

import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.AppLog;

/**
 * ContentProvider implementation to access application content
 * 
 * 
 */
public class AppContentProvider extends TicketProvider {

	
	/**
	 * Settings are initialised before the URIs are built. Without an app name the matcher is not
	 * touched here.
	 */
	@Override
	public boolean onCreate() {
		AppLog.info("CONTENTPROVIDER", "Init");
		AppSettings.initSettings(getContext());
		AppLog.info("CONTENTPROVIDER", "Init finished");

		// set uri matching
		String name = AppInfo.appNameDefault;

		if (name != null && name.length() != 0) {
			// URIs and MIME types are derived only while prefix is still empty, so a preset prefix
			// is kept. For example, the name "Tickets" gives the authority
			// com.belberia.tickets.provider.
			if (prefix.length() == 0) {
				prefix = name.toLowerCase();
				authority = "com.belberia." + prefix + ".provider";
				contentUri = Uri.parse("content://" + authority) ;
				dayUri = Uri.parse("content://" + authority + "/" + "day") ;
				dayDirType = "vnd.android.cursor.dir/vnd.dah." + prefix + "." + "day";
				dayItemType = "vnd.android.cursor.item/vnd.dah." + prefix + "." + "day";
				priceUri = Uri.parse("content://" + authority + "/" + "price") ;
				priceDirType = "vnd.android.cursor.dir/vnd.dah." + prefix + "." + "price";
				priceItemType = "vnd.android.cursor.item/vnd.dah." + prefix + "." + "price";
			}

			// The matcher is rebuilt on every call. Codes 1 to 3 are day routes and 11 to 13 are
			// price routes.
			uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

			// day only
			uriMatcher.addURI(authority, "day", 1);
			// single day expects ID
			uriMatcher.addURI(authority, "day/#", 2);
			// partial day code must match rest of path
			uriMatcher.addURI(authority, "day/#/*", 3);
			// price only
			uriMatcher.addURI(authority, "price", 11);
			// single price expects ID
			uriMatcher.addURI(authority, "price/#", 12);
			// partial price code must match rest of path
			uriMatcher.addURI(authority, "price/#/*", 13);

		}

		return true;
	}
}

/*
 * Hands every load straight to WebClient.loadWebString with the same arguments; the constructor
 * keeps nothing from the context.
 */
package com.evvinia.lib.utility;

import android.content.Context;

// Loads a page's text for CloudHelper's last fallback, over HTTP as WebClient does.
public class WebViewLoader {
	public WebViewLoader(Context context) {
	}

	public String load(String url, boolean longwait, String enc) {
		return WebClient.loadWebString(url, longwait, enc);
	}
}

/*
 * Renders the fragment with Android's Html parser, then trims surrounding whitespace.
 */
package com.evvinia.lib.utility;

import android.text.Html;

// Turns an HTML fragment into its plain text.
public class TextCleaner {
	public static String clean(String html) {
		return Html.fromHtml(html).toString().trim();
	}
}

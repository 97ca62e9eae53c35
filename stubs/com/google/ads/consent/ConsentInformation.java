// Stand-in for Google's consent SDK (com.google.ads.consent.ConsentInformation); keeps the status in SharedPreferences.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;

public class ConsentInformation {
    private final SharedPreferences prefs;

    private ConsentInformation(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("consent_stub", Context.MODE_PRIVATE);
    }

    /**
     * A new object comes back on each call, not the SDK's singleton, and all of them share one
     * preferences file.
     */
    public static ConsentInformation getInstance(Context context) {
        return new ConsentInformation(context);
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString("consent_status", ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString("consent_status", status.name()).commit();
    }
}

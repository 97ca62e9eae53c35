// Stand-in for Amazon Mobile Ads' InterstitialAd: accepts the request but never gets an ad, so nothing is shown.
package com.amazon.device.ads;

import android.app.Activity;

public class InterstitialAd {
    public InterstitialAd(Activity activity) {
    }

    public void setListener(AdListener listener) {
    }

    public boolean loadAd(AdTargetingOptions options) {
        return true;
    }

    public boolean isReady() {
        return false;
    }

    public boolean showAd() {
        return false;
    }
}

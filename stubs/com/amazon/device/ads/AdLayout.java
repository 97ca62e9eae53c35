// Stand-in for Amazon Mobile Ads' AdLayout: a plain coloured placeholder view that loads at once.
package com.amazon.device.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

public class AdLayout extends View implements Ad {
    private AdListener listener;

    public AdLayout(Activity activity, AdSize size) {
        super(activity);
        setBackgroundColor(Color.LTGRAY);
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public void enableAutoShow() {
    }

    public void setTimeout(int timeout) {
    }

    public boolean loadAd(AdTargetingOptions options) {
        if (listener != null)
            listener.onAdLoaded(this, new AdProperties());
        return true;
    }

    public boolean showAd() {
        setVisibility(VISIBLE);
        return true;
    }
}

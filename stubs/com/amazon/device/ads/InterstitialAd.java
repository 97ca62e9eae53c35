// Stand-in for Amazon Mobile Ads' InterstitialAd: a load gets an ad at once; showAd shows it as a full-screen plain
// coloured placeholder until the user closes it.
package com.amazon.device.ads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;

public class InterstitialAd implements Ad {
    private final Activity activity;
    private AdListener listener;
    private boolean ready;

    public InterstitialAd(Activity activity) {
        this.activity = activity;
    }

    public void setListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean loadAd(AdTargetingOptions options) {
        ready = true;
        // The listener hears onAdLoaded inside this call, before loadAd returns, while the SDK
        // answers later on its own.
        if (listener != null)
            listener.onAdLoaded(this, new AdProperties());
        return true;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean showAd() {
        if (!ready)
            return false;
        ready = false;
        View placeholder = new View(activity);
        placeholder.setBackgroundColor(Color.LTGRAY);
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(placeholder);
        dialog.setOnDismissListener(d -> {
            if (listener != null)
                listener.onAdDismissed(this);
        });
        dialog.show();
        return true;
    }
}

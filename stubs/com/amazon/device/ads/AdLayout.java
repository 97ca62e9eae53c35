// Stand-in for Amazon Mobile Ads' AdLayout: a plain coloured placeholder view; a load answers later on the main
// thread, as the SDK does, and fails while the device has no network.
package com.amazon.device.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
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

    /**
     * The timeout is ignored here, while the SDK uses it to limit how long a load may take.
     */
    public void setTimeout(int timeout) {
    }

    public boolean loadAd(AdTargetingOptions options) {
        NetworkInfo network = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        boolean online = network != null && network.isConnected();
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null)
                return;
            if (online)
                listener.onAdLoaded(this, new AdProperties());
            else
                listener.onAdFailedToLoad(this, new AdError("Network Error"));
        });
        return true;
    }

    public boolean showAd() {
        setVisibility(VISIBLE);
        return true;
    }
}

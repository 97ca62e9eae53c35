/*
 * Runnable that asks one provider to create its interstitial for the given activity. The returned
 * object is ignored here, so keeping it is the provider's job.
 */
package app.ads;

import android.app.Activity;

/** Asks the provider to load an interstitial; the provider keeps it in interstitialAd. */
class InterstitialLoadTask implements Runnable {
    private final AdvertBase provider;
    private final Activity activity;


    InterstitialLoadTask(AdvertBase provider, Activity activity) {
        this.provider = provider;
        this.activity = activity;
    }


    @Override
    public void run() {
        provider.createInterstitial(activity);
    }
}

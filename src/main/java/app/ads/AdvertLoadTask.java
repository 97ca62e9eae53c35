/*
 * Loads a banner for one provider into one holder. It asks the provider for a view, adds it sized
 * in pixels, hides the prompt and then requests the ad.
 */
package app.ads;

import android.app.Activity;
import android.view.ViewGroup;

/** Puts the provider's banner view into the holder in place of the prompt and requests an ad. */
class AdvertLoadTask implements Runnable {
    private final AdvertBase provider;
    private final Activity activity;
    private final ViewGroup holder;


    AdvertLoadTask(AdvertBase provider, Activity activity, ViewGroup holder) {
        this.provider = provider;
        this.activity = activity;
        this.holder = holder;
    }


    @Override
    public void run() {
        // Nothing happens until start has initialised the provider.
        if (!provider.initialised)
            return;

        provider.adView = provider.createAdView(activity, holder);

        // A provider with no banner view, such as the base default, leaves the holder and its
        // prompt unchanged.
        if (provider.adView == null)
            return;

        int width = provider.fillWidth ? ViewGroup.LayoutParams.MATCH_PARENT : AdManager.dpToPx(activity, provider.adWidth);
        holder.addView(provider.adView, new ViewGroup.LayoutParams(width, AdManager.dpToPx(activity, provider.adHeight)));
        AdManager.setPromptVisible(holder, false);
        provider.requestAd();
    }
}

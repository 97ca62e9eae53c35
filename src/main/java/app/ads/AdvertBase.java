/*
 * Ad network providers share this base. It keeps a network's ids, the banner view currently placed
 * and the loaded interstitial, and it has empty hooks for a subclass to fill. start must run
 * first: it sets initialised, which the load tasks check before doing anything. AdvertLoadTask and
 * InterstitialLoadTask call the create and request hooks. A banner failure logs and hands the
 * holder back to AdManager so the next provider can try.
 */
package app.ads;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/** Base of the ad network providers: AdManager sets the ids from the config, a subclass fills in the hooks. */
public abstract class AdvertBase {
    String networkTag;
    String publisherId = "";
    String interstitialId = "";
    /**
     * Banner size in dp. AdvertLoadTask converts both with AdManager.dpToPx, and fillWidth swaps
     * the width for MATCH_PARENT.
     */
    int adWidth;
    int adHeight;
    boolean fillWidth;
    View adView;
    Object interstitialAd;
    boolean initialised;


    public String getPublisherId() {
        return publisherId;
    }


    public String getInterstitialPlaceId() {
        return interstitialId;
    }


    public void start(Activity activity) {
        // The SDK set-up runs at most once, and never while the publisher id is empty.
        if (initialised || publisherId.isEmpty())
            return;

        initSdk(activity);
        initialised = true;
        AdManager.log(networkTag + " started");
    }


    public void destroy(Activity activity) {
        removeBanner();
        interstitialAd = null;
    }


    public boolean showInterstitial(Activity activity) {
        if (!doShowInterstitial(activity))
            return false;

        // The interstitial is dropped only after a successful show, so a failed show keeps it for
        // another try.
        interstitialAd = null;
        return true;
    }


    public void removeBanner() {
        if (adView != null && adView.getParent() != null)
            ((ViewGroup) adView.getParent()).removeView(adView);

        adView = null;
    }


    public boolean isBannerShowing() {
        return adView != null && adView.getParent() != null;
    }


    public void onAdClicked() {
        AdManager.log(networkTag + " advert clicked");
    }


    public void handleBannerFailure(View view, String message) {
        AdManager.log(networkTag + " banner failed: " + message);

        if (view == null)
            view = adView;

        // Only an attached banner is handed on, because its parent is the holder the next provider
        // fills.
        if (view == null || view.getParent() == null)
            return;

        AdManager.tryNextBannerProvider((Activity) view.getContext(), (ViewGroup) view.getParent());
    }


    public void handleInterstitialFailure(String message) {
        AdManager.log(networkTag + " interstitial failed: " + message);
        interstitialAd = null;
    }


    protected View createAdView(Activity activity, ViewGroup holder) {
        return null;
    }


    public void initSdk(Activity activity) {
    }


    protected boolean doShowInterstitial(Activity activity) {
        return false;
    }


    public void requestAd() {
    }


    protected Object createInterstitial(Activity activity) {
        return null;
    }
}

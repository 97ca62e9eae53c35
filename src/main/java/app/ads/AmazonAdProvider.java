/*
 * Adapts the com.amazon.device.ads SDK to AdvertBase under network tag "AA". initSdk commits
 * consent preferences to the default SharedPreferences, then registers the app with the publisher
 * id as app key. Banners come from createAdView, whose listener calls showAd once loaded, and
 * requestAd reloads them only while showing. createInterstitial keeps the SDK object in
 * interstitialAd only when the load request is accepted, and doShowInterstitial shows it only when
 * it is ready. SDK load failures go to the base class's failure handlers.
 */
package app.ads;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.amazon.device.ads.Ad;
import com.amazon.device.ads.AdError;
import com.amazon.device.ads.AdLayout;
import com.amazon.device.ads.AdListener;
import com.amazon.device.ads.AdProperties;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.AdSize;
import com.amazon.device.ads.AdTargetingOptions;
import com.amazon.device.ads.InterstitialAd;

public class AmazonAdProvider extends AdvertBase {
    /**
     * One listener instance per provider is reused for every banner and every interstitial it
     * creates.
     */
    private AmazonAdProvider.BannerListener bannerListener = new AmazonAdProvider.BannerListener();
    private InterstitialListener interstitialListener = new InterstitialListener();


    public AmazonAdProvider() {
        networkTag = "AA";
        adWidth = 320;
        adHeight = 50;
        fillWidth = false;
    }

    @Override
    protected View createAdView(Activity activity, ViewGroup holder) {
        // fillWidth true requests SIZE_AUTO. The constructor default of false requests the fixed
        // 320x50 banner the provider declares.
        AdLayout advert = null;

        // width wise
        if (fillWidth)
            advert = new AdLayout(activity, AdSize.SIZE_AUTO);
        else
            advert = new AdLayout(activity, AdSize.SIZE_320x50);

        advert.setListener(bannerListener);
        advert.enableAutoShow();
        // The timeout argument is in milliseconds, so 30000 means 30 s.
        advert.setTimeout(30000);

        return advert;
    }


    @Override
    public void initSdk(Activity activity) {
        // Test mode turns on SDK logging and test ads before the app is registered.
        if (AdManager.testMode) {
            AdRegistration.enableLogging(true);
            AdRegistration.enableTesting(true);
        }

        AdManager.log(networkTag + " gdpr: " + AdManager.gdprConsent);

        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();

        // Committed synchronously before setAppKey and registerApp. Subject and consent string are
        // fixed, and only the aps_gdpr_pub_pref_li key follows gdprConsent: "1" when given, "0"
        // otherwise.
        editor.putString("IABConsent_SubjectToGDPR", "1");
        editor.putString("IABConsent_ConsentString", "BOWcMx00WcMx0AsAFAFRBy-AAAAXAAOQRZiKROACONYBWAADAK4AAAQAAAALQGAQAYCAEIAAAAAAAAg");

        editor.putString("aps_gdpr_pub_pref_li", !AdManager.gdprConsent ? "0" : "1");
        editor.commit();

        AdRegistration.setAppKey(getPublisherId());
        AdRegistration.registerApp(activity);
    }


    @Override
    protected boolean doShowInterstitial(Activity activity) {
        // Needs a loaded, initialised, unpaused interstitial that the SDK reports ready; otherwise
        // it returns false without showing anything.
        if (interstitialAd == null)
            return false;

        if (!initialised)
            return false;

        if (AdManager.adsPaused)
            return false;

        InterstitialAd interstitialAdObj = (InterstitialAd) interstitialAd;

        if (interstitialAdObj.isReady())
            return interstitialAdObj.showAd();
        else
            return false;
    }

    @Override
    public void requestAd() {
        if (adView == null)
            return;


        // A banner that is not showing is not reloaded.
        if (!isBannerShowing()) {
            return;
        }

        ((AdLayout) adView).loadAd(new AdTargetingOptions());
    }

    @Override
    protected Object createInterstitial(Activity activity) {
        if (!initialised)
            return null;
        if (AdManager.adsPaused)
            return null;


        // Without an interstitial place id, nothing is requested and null is returned.
        if (getInterstitialPlaceId().isEmpty())
            return null;

        // no interstitial loaded
        InterstitialAd interstitialAdObj = new InterstitialAd(activity);
        interstitialAdObj.setListener(interstitialListener);
        // The boolean says whether the request was accepted, not that an ad arrived; readiness is
        // checked later with isReady.
        boolean requestAccepted = interstitialAdObj.loadAd(new AdTargetingOptions());

        if (requestAccepted)
            interstitialAd = interstitialAdObj;

        AdManager.log(networkTag + " new interstitial load " + requestAccepted);

        if (requestAccepted)
            return interstitialAdObj;
        else
            return null;
    }



    class BannerListener implements AdListener {

        @Override
        public void onAdCollapsed(Ad ad) {

        }

        @Override
        public void onAdDismissed(Ad ad) {

        }

        @Override
        public void onAdExpanded(Ad ad) {
            // Expansion is reported as a click.
            onAdClicked();
        }

        @Override
        public void onAdFailedToLoad(Ad ad, AdError error) {
            // Only the SDK message is forwarded; the first argument is passed as null.
            handleBannerFailure(null, error.getMessage());
        }

        @Override
        public void onAdLoaded(Ad ad, AdProperties properties) {
            AdManager.log(networkTag + " advert loaded");

            try {
                // With no layout held there is nothing to show, so the loaded ad is dropped.
                // Exceptions from showAd are swallowed.
                if (adView == null)
                    return;

                ((AdLayout) adView).showAd();

                AdManager.log(networkTag + " advert shown");

            } catch (Exception ex) {

            }
        }
    }


    class InterstitialListener implements AdListener {

        public void onAdCollapsed(Ad ad) {
        }

        public void onAdDismissed(Ad ad) {
        }

        public void onAdExpanded(Ad ad) {
        }

        public void onAdFailedToLoad(Ad ad, AdError error) {
            handleInterstitialFailure(error.getMessage());
        }

        public void onAdLoaded(Ad ad, AdProperties properties) {
            AdManager.log(networkTag + " inter loaded");
        }
    }
}

/*
 * Coordinates banner and interstitial ads across a fixed set of provider objects, with all state
 * held in static fields shared by the whole app. updateConfig parses a "::"-separated config
 * string. It assigns ad ids to matching providers, appends them to activeProviders in order of
 * first mention, and sets pacing and label flags. getBannerView and shouldShowInterstitial walk
 * activeProviders from each AdvertSettings' providerIndex, moving on to the next provider whenever
 * one cannot supply an ad. initActivity resets, refreshes and starts every provider, while
 * pauseAds turns interstitials off and destroys every provider.
 */
package app.ads;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.belberia.traveltickets.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.regex.Pattern;

public class AdManager {
    /**
     * Shared by formatTimestamp; HH gives a 24-hour clock with seconds, in the device's default
     * time zone.
     */
    public static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    public static String variant = "";
    public static boolean gdprConsent = false;
    public static String adTag = "";
    public static boolean testMode = false;
    public static boolean unityEnabled = false;
    public static boolean logEnabled = false;
    /**
     * Every provider the manager knows, including inactive ones: reset, initActivity and pauseAds
     * loop over all of them. applyProviderConfig matches a config tag against networkTag in this
     * order and takes the first hit.
     */
    private static AdvertBase[] providers = {new AdMobAdvert(), new AmazonAdProvider(), new StartAppAdvert(), new InMobiAdvert(), new EmptyAdvert()};
    /**
     * Order sets fallback priority, with index 0 tried first for both banners and interstitials.
     * It is filled only by applyProviderConfig, after updateConfig clears it.
     */
    private static List<AdvertBase> activeProviders = new ArrayList<AdvertBase>();
    /**
     * Per-kind cursor (providerIndex) and the provider that last supplied an ad (currentAdvert);
     * package-private so other classes in app.ads can reach them.
     */
    static AdvertSettings bannerState = new AdvertSettings();
    static AdvertSettings interstitialState = new AdvertSettings();
    /**
     * Epoch millis before which no interstitial may show; 0 means the idle delay has not been
     * scheduled yet.
     */
    private static long nextInterstitialTime = 0;
    /**
     * Counts shouldShowInterstitial calls made with counting on. It is set to -1 after a show, so
     * the next show needs one more call than the first did.
     */
    private static long interActivityCount = 0;
    private static String lastActivityName = "";
    public static boolean interEnabled = true;
    public static boolean adsPaused = false;
    /**
     * Seconds to wait after a shown interstitial; the ISEC flag can replace it, and only with a
     * positive value.
     */
    public static int interShownDelaySec = 300;
    /**
     * Number of counted calls that must be exceeded before any show; replaced by a positive IACT
     * flag.
     */
    public static long interActivityThreshold = 20;
    /**
     * Seconds between the first call past the threshold and the earliest first show; replaced by a
     * positive IDEL flag.
     */
    public static int interIdleDelaySec = 300;
    /**
     * Set by the NEW flag; updateConfig clears it before parsing a non-empty config.
     */
    public static String newLabel = "";
    /**
     * Text from a MSG flag whose store prefix matches; stays null until one does.
     */
    public static String prefVersionMsgs = null;
    /**
     * log appends here only when this is non-null.
     */
    private static StringBuilder logBuffer = null;


    /**
     * Returns "" for null or for a Date at epoch zero, so an unset time prints blank instead of as
     * the epoch.
     */
    public static String formatTimestamp(Date t) {
        if (t == null) return "";
        if (t.getTime() == 0) return "";
        return timestampFormat.format(t);
    }


    /**
     * Clears initialised on every provider, active or not, so each provider's next start sees
     * itself uninitialised.
     */
    public static void reset(Context context) {
        AdManager.log("reset initialised state");

        if (providers == null) {
            refreshStoreAndState(context);
        }
        for (int i = 0; i < providers.length; i++) {
            providers[i].initialised = false;
        }
    }


    /**
     * Re-reads the installing store into AppInstaller.storeType, then resets both AdvertSettings.
     * updateConfig's store-prefixed flags read that storeType, and setup runs this before parsing.
     */
    private static void refreshStoreAndState(Context context) {
        AppInstaller.detectStore(context);
        bannerState.resetState(context);
        interstitialState.resetState(context);

    }


    /**
     * Tries active providers from index providerIndex onward, recursing once per provider that fails
     * to show. Depth is bounded by activeProviders.size(). When the index passes the end, or the
     * list is empty, counts reset, missing interstitials are preloaded and false is returned.
     */
    static boolean tryNextInterstitial(Activity activity) {
        interstitialState.resetCounts(false);

        if (interstitialState.providerIndex >= activeProviders.size()) {
            // Past the end of the list, every initialised active provider without an interstitial
            // is sent to load one, so a later request can find one ready.
            interstitialState.resetCounts(true);


            preloadInterstitials(activity);
            return false;
        }

        AdvertBase provider = activeProviders.get(interstitialState.providerIndex);

        AdManager.log("attempt inter provider: " + provider.networkTag + "/" + interstitialState.providerIndex);

        // Success stops the walk and records the provider, and providerIndex is left where it is.
        if (provider.showInterstitial(activity)) {
            interstitialState.currentAdvert = provider;
            AdManager.log("used inter provider: " + provider.networkTag + "/" + interstitialState.providerIndex);
            return true;
        } else {
            // Example: with three active providers and index 0 failing, the index becomes 1 and
            // the method recurses. If all three fail, the index reaches 3 and the end branch
            // returns false.
            interstitialState.providerIndex++;

            AdManager.log("moving to next inter provider >> " + interstitialState.providerIndex + " / " + activeProviders.size());
            return tryNextInterstitial(activity);
        }
    }


    public static void initActivity(Activity activity) {
        // Order matters: reset clears the initialised flags and setup refreshes store and ad state
        // before any provider's start runs.
        reset(activity);
        setup(activity);

        for (int i = 0; i < providers.length; i++) {
            providers[i].start(activity);
        }

    }


    /**
     * Loads only for active providers that are initialised and hold no interstitial yet.
     * runOnUiThread runs each task at once when already on the UI thread, otherwise it queues it.
     */
    public static void preloadInterstitials(Activity activity) {

        for (int i = 0; i < activeProviders.size(); i++) {

            if (activeProviders.get(i).initialised) {
                AdvertBase provider = activeProviders.get(i);
                if (provider.interstitialAd == null) {
                    activity.runOnUiThread(new InterstitialLoadTask(provider, activity));
                }
            }
        }
    }


    public static void pauseAds(Activity activity) {
        // Both flags are set before destroying. adsPaused is not cleared anywhere in this class,
        // and only the INT flag in updateConfig can set interEnabled again.
        interEnabled = false;
        adsPaused = true;

        setup(activity);

        for (int i = 0; i < providers.length; i++) {
            providers[i].destroy(activity);
        }
    }


    /**
     * Returns true only after an interstitial was shown: ads must be enabled, counting requested,
     * the count above interActivityThreshold and the time gate passed. When disabled or paused, a
     * leftover currentAdvert makes interstitialState reset.
     */
    public static boolean shouldShowInterstitial(Activity activity, boolean incrementActivityCount) {
        if (!interEnabled || adsPaused) {
            if (interstitialState.currentAdvert != null)
                interstitialState.resetState(activity);

            return false;
        }
        // Calls without counting never count toward the threshold and never show.
        if (!incrementActivityCount)
            return false;

        boolean interShown = false;
        String activityName = activity.getClass().getName();

        if (!activityName.equalsIgnoreCase(lastActivityName)) {

        }

        lastActivityName = activityName;

        // Example: with the default threshold of 20 and a count starting at 0, the 21st counted
        // call is the first to pass this gate.
        interActivityCount++;
        log("inter activity count " + interActivityCount + "/" + interActivityThreshold);

        if (interActivityCount <= interActivityThreshold)
            return false;

        long ts = Calendar.getInstance().getTimeInMillis();

        log("inter activity ts " + ts + "/" + nextInterstitialTime);

        // The first call past the threshold only schedules the idle delay, and the count keeps
        // rising meanwhile. With the default 300 s, the earliest show comes on a counted call at
        // least five minutes later.
        if (nextInterstitialTime == 0) {
            // set first delayed display
            nextInterstitialTime = ts + (interIdleDelaySec * 1000);
            return false;
        } else {
            if (ts < nextInterstitialTime)
                return false;
        }

        log("incoming request for inter");

        AdManager.refreshStoreAndState(activity);

        interShown = tryNextInterstitial(activity);

        log("interstitial shown " + interShown + "," + (interstitialState.currentAdvert != null));

        // A true result without a recorded provider counts as not shown, so the counter and delay
        // are not restarted.
        if (interstitialState.currentAdvert == null)
            interShown = false;

        if (interShown) {
            // Starting from -1 instead of 0 means threshold+2 counted calls before the next show,
            // for example 22 with the default 20. The shown delay then replaces the idle delay in
            // the time gate.
            interActivityCount = -1;
            nextInterstitialTime = ts + (interShownDelaySec * 1000);
        }
        return interShown;
    }


    /**
     * Advances to the next provider and reloads. This recursion with loadBannerAd ends once
     * providerIndex reaches activeProviders.size().
     */
    static boolean tryNextBannerProvider(Activity activity, ViewGroup holder) {
        bannerState.providerIndex++;

        AdManager.log("moving to next provider >> " + bannerState.providerIndex + " / " + activeProviders.size());
        return loadBannerAd(activity, holder);
    }


    /**
     * Removes banners from every active provider and empties the holder except the prompt view
     * before trying the provider at providerIndex. A null holder returns false only after banners are
     * removed. Running past the end of the list resets counts and returns false.
     */
    static boolean loadBannerAd(Activity activity, ViewGroup holder) {
        // clean up banners
        for (int i = 0; i < activeProviders.size(); i++) {
            activeProviders.get(i).removeBanner();
        }

        if (holder == null) {
            AdManager.log("holder is null, not able to move to next ad");
            return false;
        }

        // clean up holder
        // Walks backwards so removing a child does not shift the indices still to be visited.
        for (int j = holder.getChildCount() - 1; j >= 0; j--) {
            View child = holder.getChildAt(j);

            // The prompt view is kept and made visible, so it stays as a placeholder until
            // setPromptVisible(false) hides it.
            if (child.getId() != R.id.advert_prompt)
                holder.removeView(child);
        }
        setPromptVisible(holder, true);

        bannerState.resetCounts(false);

        if (bannerState.providerIndex >= activeProviders.size()) {
            bannerState.resetCounts(true);
            return false;
        }

        AdvertBase provider = activeProviders.get(bannerState.providerIndex);

        AdManager.log("attempt provider: " + provider.networkTag + "/" + bannerState.providerIndex);
        // adView is read right after posting. runOnUiThread runs the task immediately only on the
        // UI thread; from another thread it is queued and may not have run by the check below.
        activity.runOnUiThread(new AdvertLoadTask(provider, activity, holder));

        if (provider.adView != null) {
            bannerState.currentAdvert = provider;
            AdManager.log("selected provider: " + provider.networkTag + "/" + bannerState.providerIndex);
            return true;
        } else {
            // No view, so fall through to the next provider; that call again removes all banners
            // and clears the holder.
            return tryNextBannerProvider(activity, holder);
        }
    }


    public static void setup(Context context) {
        AdManager.refreshStoreAndState(context);
        AdManager.log("ads setup");
    }


    /**
     * The boolean from loadBannerAd is only logged. The result comes from
     * bannerState.currentAdvert, so null means no provider was recorded.
     */
    public static View getBannerView(Activity activity, ViewGroup holder) {
        AdManager.log("incoming request for ad");

        AdManager.refreshStoreAndState(activity);

        AdManager.log("created: " + loadBannerAd(activity, holder));
        if (bannerState.currentAdvert == null)
            return null;

        return bannerState.currentAdvert.adView;
    }


    public static void setPromptVisible(ViewGroup holder, boolean visible) {
        if (holder == null)
            return;

        // findViewById searches the whole subtree of the holder; if no prompt exists, nothing
        // changes.
        View promptView = holder.findViewById(R.id.advert_prompt);

        if (promptView != null) {
            promptView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }


    /**
     * Example: 50 dp at density 2.0 gives 100 px. The cast truncates, so 1.5 dp at density 3.0
     * gives 4.5, which becomes 4.
     */
    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }


    // format: "::"-separated sections, each a 4-character tag followed by its value
    public static void updateConfig(Context context, String configString) {
        // These run even for a null or empty config, so store and ad state are refreshed before
        // the early return.
        IapManager.init(context);
        setup(context);

        if (configString == null || configString.length() == 0)
            return;

        // A non-empty config rebuilds the provider order from scratch. Providers not named again
        // drop out of rotation but keep the ids they were given before.
        activeProviders.clear();

        AdManager.bannerState.resetState(context);
        AdManager.bannerState.resetCounts(true);
        newLabel = "";

        // Builds the short app name matched against app lists. Suffixes are removed wherever they
        // occur, aliases are applied, then only the text after the last dot is kept. Example:
        // a.b.tickets.paid becomes a.b.tickets, then tickets.
        String appName = context.getPackageName();
        if (appName != null && appName.length() != 0) {
            for (String suffix : AppInstaller.packageSuffixes) {
                appName = appName.replace(suffix, "");
            }
            // Aliases are read as name/replacement pairs. With an odd length the last entry is
            // ignored, and a later pair can rewrite the result of an earlier one.
            for (int j = 0; j < AppInstaller.packageAliases.length - 1; j += 2) {
                if (appName.equalsIgnoreCase(AppInstaller.packageAliases[j]))
                    appName = AppInstaller.packageAliases[j + 1];
            }

            int i = appName.lastIndexOf(".");

            if (i >= 0)
                appName = appName.substring(i + 1);

        } else {
            // A null name gives the key ",null,", which matches only a list holding that literal
            // word.
            appName = null;
        }

        // Commas on both sides force whole-entry matches: ",tickets," is found in ",a,tickets,"
        // but not in ",mytickets,".
        String appNameKey = ("," + appName + ",").toLowerCase();

        String[] configSections = configString.split(Pattern.quote("::"));

        for (int i = 0; i < configSections.length; i++) {
            String configSection = configSections[i];

            // A section needs a four-character tag plus at least one more character. Example:
            // "D:D:AA##x##tickets" splits into tag D:D: and value AA##x##tickets.
            if (configSection.length() < 5)
                continue;

            String configTag = configSection.substring(0, 4);
            String configValue = configSection.substring(4).trim();

            if (configValue.length() <= 0)
                continue;

            if (configTag.equalsIgnoreCase("V:V:"))
                variant = configValue.toLowerCase();

            // Each D:D: or D:A: section adds at most one provider, so section order sets fallback
            // priority. An RND section shuffles the providers added before it.
            if (configTag.equalsIgnoreCase("D:D:")) // main ad ids
                applyProviderConfig(configValue, appName, false);

            if (configTag.equalsIgnoreCase("D:A:")) // interstitial ad ids
                applyProviderConfig(configValue, appName, true);

            if (configTag.equalsIgnoreCase("I:S:")) {
                IapManager.applySkuMapping(configValue, appName);
            }


            // flag config


            if (configTag.equalsIgnoreCase("D:I:")) {
                // Flag sections take the form name##value##app-list, where a list containing *
                // applies to every app.
                String[] flagParts = configValue.split("##");

                if (flagParts.length >= 3 && flagParts[0].length() > 0
                        && flagParts[1].length() > 0 && flagParts[2].length() > 0) {
                    String providerPackageStr = ("," + flagParts[2].toLowerCase() + ",");

                    if (providerPackageStr.contains("*") || providerPackageStr.contains(appNameKey)
                            || (providerPackageStr.contains(",unity,") && unityEnabled)) {

                        String valueStr = flagParts[1].toUpperCase();

                        // storeTarget is true for a value starting with T, equal to 1, or whose
                        // first letter names the current store: G for storeType 2, A for 1, N for
                        // 0. Example: value G on storeType 1 gives false.
                        boolean storeTarget = (valueStr.startsWith("T") || valueStr.equals("1"));

                        if (valueStr.startsWith("G") && AppInstaller.storeType == 2)
                            storeTarget = true;

                        if (valueStr.startsWith("A") && AppInstaller.storeType == 1)
                            storeTarget = true;

                        if (valueStr.startsWith("N") && AppInstaller.storeType == 0)
                            storeTarget = true;


                        // Only INT uses storeTarget. The numeric flags below parse flagParts[1]
                        // directly and ignore values that are non-positive or not numeric.
                        if (flagParts[0].equalsIgnoreCase("INT"))
                            interEnabled = storeTarget;


                        if (flagParts[0].equalsIgnoreCase("ISEC")) {
                            try {
                                int v = Integer.parseInt(flagParts[1]);
                                if (v > 0)
                                    interShownDelaySec = v;
                            } catch (Exception ex) { }
                        }


                        if (flagParts[0].equalsIgnoreCase("IACT")) {
                            try {
                                int v = Integer.parseInt(flagParts[1]);
                                if (v > 0)
                                    interActivityThreshold = v;
                            } catch (Exception ex) { }
                        }


                        if (flagParts[0].equalsIgnoreCase("IDEL")) {
                            try {
                                int v = Integer.parseInt(flagParts[1]);
                                if (v > 0)
                                    interIdleDelaySec = v;
                            } catch (Exception ex) { }
                        }


                        if (flagParts[0].equalsIgnoreCase("EDEL")) {
                            try {
                                int v = Integer.parseInt(flagParts[1]);
                            } catch (Exception ex) { }

                        }


                        if (flagParts[0].equalsIgnoreCase("MSG")) {
                            // The value is store-prefix!text, and the prefix is tested like
                            // storeTarget. An empty prefix also matches, so "!hello" applies on
                            // any store; a value without ! is ignored.
                            int separatorIdx = flagParts[1].indexOf("!");

                            if (separatorIdx >= 0) {
                                boolean storeOverride = flagParts[1].substring(0, separatorIdx).toUpperCase().startsWith("T")
                                        || flagParts[1].substring(0, separatorIdx).toUpperCase().equals("1")
                                        || flagParts[1].substring(0, separatorIdx).toUpperCase().isEmpty();

                                if (flagParts[1].substring(0, separatorIdx).toUpperCase().startsWith("G") && AppInstaller.storeType == 2)
                                    storeOverride = true;

                                if (flagParts[1].substring(0, separatorIdx).toUpperCase().startsWith("A") && AppInstaller.storeType == 1)
                                    storeOverride = true;

                                if (flagParts[1].substring(0, separatorIdx).toUpperCase().startsWith("N") && AppInstaller.storeType == 0)
                                    storeOverride = true;

                                if (storeOverride) {
                                    prefVersionMsgs = flagParts[1].substring(separatorIdx + 1);

                                }
                            }
                        }



                        // Unlike MSG, a value without ! sets the label directly. A prefixed value
                        // whose store does not match leaves the label cleared.
                        if (flagParts[0].equalsIgnoreCase("NEW")) {
                            int separatorIdx = flagParts[1].indexOf("!");

                            if (separatorIdx < 0) {
                                newLabel = flagParts[1];
                            } else {
                                newLabel = "";

                                boolean storeOverride = flagParts[1].substring(0, separatorIdx).toUpperCase().startsWith("T")
                                        || flagParts[1].substring(0, separatorIdx).toUpperCase().equals("1")
                                        || flagParts[1].substring(0, separatorIdx).toUpperCase().isEmpty();


                                if (flagParts[1].substring(0, separatorIdx).toUpperCase().startsWith("G") && AppInstaller.storeType == 2)
                                    storeOverride = true;

                                if (flagParts[1].substring(0, separatorIdx).toUpperCase().startsWith("A") && AppInstaller.storeType == 1)
                                    storeOverride = true;

                                if (flagParts[1].substring(0, separatorIdx).toUpperCase().startsWith("N") && AppInstaller.storeType == 0)
                                    storeOverride = true;


                                if (storeOverride)
                                    newLabel = flagParts[1].substring(separatorIdx + 1);


                            }
                        }
                    }
                }
            }


        }

        IapManager.loadProducts(context, null, true);
        AdManager.log("ads Updated");
    }


    /**
     * The value is tag##id##app-list. Returns true when a provider gets an id, whether newly added
     * or updated, or when an RND shuffle runs. Unlike flags, no * wildcard applies here.
     */
    private static boolean applyProviderConfig(String configValue, String appName, boolean forInterstitialOnly) {
        String[] configParts = configValue.split("##");

        if (configParts.length >= 3 && configParts[0].length() > 0
                && configParts[1].length() > 0 && configParts[2].length() > 0) {

            boolean appliesToAppName = false;

            String providerPackageStr = ("," + configParts[2].toLowerCase() + ",");

            if (providers != null) {

                if (providerPackageStr.contains(("," + appName + ",").toLowerCase()) || (providerPackageStr.contains(",unity,") && unityEnabled))
                    appliesToAppName = true;
            }

            if (appliesToAppName) {
                if (!configParts[0].equalsIgnoreCase("RND")) {
                    AdvertBase provider = null;

                    for (int i = 0; i < providers.length; i++) {
                        if (configParts[0].equalsIgnoreCase(providers[i].networkTag)) {
                            provider = providers[i];
                            break;
                        }
                    }

                    if (provider != null) {
                        // D:A: sets only interstitialId and D:D: only publisherId, yet both add
                        // the provider to the one shared active list.
                        if (forInterstitialOnly)
                            provider.interstitialId = configParts[1];
                        else
                            provider.publisherId = configParts[1];


                        // The contains check prevents duplicates, so a provider named in both D:D:
                        // and D:A: keeps the position of its first mention.
                        if (!activeProviders.contains(provider)) {
                            activeProviders.add(provider);
                            AdManager.log("added provider " + provider.networkTag + " at " + activeProviders.size());
                            return true;
                        } else {
                            AdManager.log("updated provider " + provider.networkTag + " " + (forInterstitialOnly ? "inter" : "main") + " " + configParts[1]);
                            return true;
                        }

                    }
                } else {
                    try {
                        // RND takes a 1-based range start-end, or just end with start 1. Bounds
                        // are clamped to the list size, and a range of fewer than two providers
                        // returns false. Example: "2-4" with five providers removes positions 4, 3
                        // and 2 and reinserts them at position 2 in random order.
                        int randomizeStart = 1;
                        int randomizeEnd = 0;

                        // Because of i > 0, a leading minus is parsed as a negative end, which
                        // then fails the range check.
                        int i = configParts[1].indexOf("-");

                        if (i > 0) {
                            randomizeStart = Integer.parseInt(configParts[1].substring(0, i));
                            randomizeEnd = Integer.parseInt(configParts[1].substring(i + 1));
                        } else {
                            randomizeEnd = Integer.parseInt(configParts[1]);
                        }

                        if (randomizeStart > activeProviders.size())
                            randomizeStart = activeProviders.size();
                        if (randomizeEnd > activeProviders.size())
                            randomizeEnd = activeProviders.size();

                        if (randomizeEnd <= 0 || randomizeStart <= 0 || randomizeEnd <= randomizeStart)
                            return false;

                        log("Randomize removing  " + randomizeStart + " to " + randomizeEnd);

                        List<AdvertBase> randomProviders = new ArrayList<AdvertBase>();

                        for (int i2 = randomizeEnd; i2 >= randomizeStart; i2--) {
                            log("Randomize removing @ " + (i2 - 1));
                            randomProviders.add(activeProviders.remove(i2 - 1));
                        }

                        Random rand = new Random();

                        int tCount = randomProviders.size();

                        while (tCount > 0) {
                            int p = rand.nextInt(tCount);

                            AdvertBase provider = randomProviders.remove(p);
                            // Each pick goes in at the same index, pushing earlier picks back, so
                            // the shuffled block fills exactly the removed positions.
                            activeProviders.add(randomizeStart - 1, provider);
                            log("randomized moved " + provider.networkTag + " to " + randomizeEnd);
                            randomizeEnd--;

                            tCount--;
                        }

                        for (int i3 = 0; i3 < activeProviders.size(); i3++)
                            log("randomize # " + i3 + " - " + activeProviders.get(i3).networkTag);


                        return true;

                    } catch (Exception ex) {
                        // Parsing happens before any removal, so a parse error returns false with
                        // the list unchanged.
                        log("randomize failed: " + ex.getMessage());
                    }
                }

                return false;
            }
        }

        return false;
    }


    /**
     * Logcat output under tag "ads" depends on logEnabled; buffering happens whenever logBuffer
     * exists, regardless of that flag.
     */
    public static void log(String msg) {
        if (AdManager.logEnabled)
            Log.d("ads", msg);

        if (logBuffer != null)
        {
            logBuffer.append("Ads - " +msg + "\n");
        }
    }
}

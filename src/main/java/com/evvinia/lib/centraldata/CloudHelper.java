/*
 * Connects the app to its cloud server: builds server URLs from placeholder templates, signs and
 * sends calls, and parses the replies into ServerResponse objects. Purchase receipts move through
 * saveReceipts and loadReceipts, which share one lock and the receiptsLoaded flag; both send
 * through callCloud, which in turn relies on buildUrl. Advert visibility, the no-ads prompt, ad
 * configuration downloads and the advanced key all depend on CentralConfig access state and
 * IapManager entitlements. The sync-date helpers decide from a stored timestamp and an interval in
 * hours whether a task is due.
 */
package com.evvinia.lib.centraldata;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.ads.AdManager;
import app.ads.IapManager;
import app.ads.TextCipher;
import app.file.StorageFile;
import app.util.NetworkUtils;

import com.belberia.traveltickets.R;
import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.Base64;
import com.evvinia.lib.utility.DateFormats;
import com.evvinia.lib.utility.ResourceStrings;
import com.evvinia.lib.utility.StringUtils;
import com.evvinia.lib.utility.UiHelper;
import com.evvinia.lib.utility.WebClient;
import com.evvinia.lib.utility.WebViewLoader;

import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public class CloudHelper {

    /**
     * Supplies the {rnd} value that buildUrl puts into every URL.
     */
    private static Random random = new Random();
    /**
     * Serializes receipt uploads and downloads, so the background threads started below never
     * interleave their receipt calls or their IapManager receipt changes.
     */
    private static final Object lock = new Object();

    /**
     * Set after the first successful download; later non-UI loads skip the server until the
     * process restarts.
     */
    private static boolean receiptsLoaded = false;

    /**
     * Chance denominator for the no-ads prompt: once the prompt is due, each check shows it with
     * probability 1 in 50.
     */
    private static int adsOdds = 50;
    /**
     * Delay between the first eligible check and the earliest moment the prompt may show.
     */
    private static int adsDelaySeconds = 300;
    /**
     * 0 means not yet scheduled, -1 means the random draw already passed in this process, and any
     * other value is the epoch time in milliseconds before which no prompt shows.
     */
    private static long nextAdTime = 0;

    /**
     * Each call starts a new thread of its own; the lock inside saveReceipts makes concurrent
     * uploads wait for each other instead of overlapping.
     */
    public static void saveReceiptsInBackground(final Context context) {
        new Thread(new Runnable() {
            @SuppressWarnings("null")
            public void run() {
                saveReceipts(context);
            }
        }).start();
    }

    /**
     * postLoad runs on this background thread, not the UI thread, so it must switch threads itself
     * before it touches views.
     */
    public static void loadReceiptsInBackground(final Context context, final Runnable postLoad, final boolean fromUi) {
        new Thread(new Runnable() {
            @SuppressWarnings("null")
            public void run() {
                loadReceipts(context, postLoad, fromUi);
            }
        }).start();
    }

    /**
     * Uploads every stored receipt under the device id and the IAP user id. It returns silently
     * when billing is not ready, the device is offline, both ids are empty or the server rejects
     * the call; any exception is only logged.
     */
    private static void saveReceipts(Context context) {
        try {
            //-----------------------
            if (!IapManager.isReady()) return;
            //-----------------------
            if (!NetworkUtils.isOnline(context)) return;
            //-----------------------
            String id = "";
            String data = "";
            synchronized (lock) {
                //------------------------
                //save all receipts
                data = IapManager.serializeReceipts();
                data = WebClient.urlEncode(data);
                id = AppInfo.deviceId;
                String id2 = IapManager.getUserId();
                AppLog.warn("iap", "save cloud iap receipts " + id + "," + id2);
                // At least one id is needed to file the receipts; when both are empty nothing is
                // sent.
                if (id.isEmpty() && id2.isEmpty()) return;
                id = WebClient.urlEncode(id);
                id2 = id2.isEmpty() ? "" : WebClient.urlEncode(id2);
                //------------------------
                WebViewLoader web = new WebViewLoader(context);
                // After buildUrl fills {cloud}, an empty tag leaves e=&, which the extra
                // replacement pair turns into e=a& before the checksum is computed over the e
                // value.
                ServerResponse sr = callCloud("{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=YOUR_ACCESS_KEY&c=YOUR_CLIENT_CODE&date={date}&z={checksum}&action=regrs&id={id}&sh={id2}&va={value}",
                        new String[] {"{id}", "{value}", "e=&", "{id2}"}, new String[] {id, data, "e=a&", id2}, web, null);
                AppLog.warn("iap", "save cloud iap receipts response " + sr.success + " " + sr.rawText);
                // success must be checked first because a failed response carries null values.
                if (!sr.success || sr.values.length == 0) {
                    AppLog.warn("iap", "save cloud iap receipts failed: " + sr.message);
                    return;
                }
            }
            //------------------------
            IapManager.pending = true;
            // Reached only after an accepted upload; pending is set here and set back to false by
            // loadReceipts, and the row limit is recomputed from the current credits.
            updateNextCheckTime();
            //------------------------
        } catch (Exception e) {
            AppLog.trace("iap", "error saving cloud receipts: " + e.getMessage());
        }
    }

    /**
     * Downloads receipts, merges them into IapManager and uploads the result again. fromUi forces
     * the download; otherwise it happens once per process. postLoad runs after the try block, so
     * any early return (billing not ready, offline, no ids, server failure) skips it, while an
     * exception or an already-loaded skip still lets it run.
     */
    private static void loadReceipts(Context context, Runnable postLoad, final boolean fromUi) {
        try {
            //---------------------
            if (!IapManager.isReady()) return;
            //---------------------
            if (!NetworkUtils.isOnline(context)) return;
            //---------------------
            if (fromUi || !receiptsLoaded) {
                //---------------------
                String id = AppInfo.deviceId;
                String id2 = IapManager.getUserId();
                AppLog.warn("iap", "load iap receipts: " + id + "," + id2);
                // With neither id there is nothing to ask the server for.
                if (id.isEmpty() && id2.isEmpty()) return;
                id = WebClient.urlEncode(id);
                id2 = id2.isEmpty() ? "" : WebClient.urlEncode(id2);
                boolean callServer = true;
                //---------------------
                synchronized (lock) {
                    //---------------------
                    WebViewLoader web = new WebViewLoader(context);
                    ServerResponse sr = callCloud("{u:control}shelfcloudcall{testpoint}.{u:type}?qr={rnd}&e={cloud}&a={appD}&x=YOUR_ACCESS_KEY&c=YOUR_CLIENT_CODE&date={date}&z={checksum}&action=regrg&id={id}&sh={id2}",
                            new String[] {"{id}", "e=&", "{id2}"}, new String[] {id, "e=a&", id2}, web, null);
                    // On failure receiptsLoaded stays false, so the next background call tries
                    // again.
                    if (!sr.success) {
                        AppLog.warn("cloud", "load iap receipts failed: " + sr.message);
                        return;
                    }
                    AppLog.warn("cloud", "loaded iap receipts * " + sr.values.length);
                    //---------------------
                    if(sr.values.length>0) {
                        String[] arr = sr.values;
                        // Rejoins the rows with the same $@R$ separator that callCloud split on,
                        // giving IapManager one serialized string; for example, rows A and B
                        // become A$@R$B.
                        StringBuilder text = new StringBuilder();
                        for (int i = 0; i < arr.length; i++) {
                            if (i != 0) text.append("$@R$");
                            text.append(arr[i]);
                        }
                        // Loading and then saving keeps the stored local copy in step with what
                        // came from the server.
                        IapManager.loadReceipts(text.toString());
                        IapManager.saveReceipts();
                        //---------------------
                        updateNextCheckTime();
                        //---------------------
                    }
                    // Set even when the server returned no rows, so an empty account does not
                    // cause repeated downloads.
                    receiptsLoaded = true;
                    IapManager.pending = false;
                }
                //---------------------
                if (fromUi || callServer) saveReceipts(context);
                //---------------------
            }
        } catch (Exception e) {
            AppLog.trace("iap", "error loading receipts: " + e.getMessage());
        }
        //-----------------------
        if (postLoad == null) return;
        // Exceptions from the callback are swallowed so they cannot escape the background thread.
        try {
            postLoad.run();
        } catch (Exception e) {}
    }

    /**
     * Recomputes CentralConfig.maxRows: 5000 with a valid key or 500 without, plus the credits
     * IapManager reports for 2. For example, a valid key with 20 credits gives 5020.
     */
    public static void updateNextCheckTime() {
        //------------------------
        int max = CentralConfig.isKeyValid() ? 5000 : 500;
        int min = IapManager.getCredits(2);
        max += min;
        CentralConfig.maxRows = max;
        //------------------------
    }

    /**
     * Reloads the ad ids into AdManager, then pauses ads when CentralConfig grants access and
     * otherwise initializes ads for this activity.
     */
    public static void updateAdvertState(Activity activity) {
        AdManager.updateConfig(activity, CentralConfig.getAdIds(activity));
        //------------------------------
        if (CentralConfig.hasAccess()) {
            AdManager.pauseAds(activity);
        } else {
            AdManager.initActivity(activity);
        }
    }

    /**
     * Shows or hides every advert view to match the access state. Only a non-resume refresh with
     * ads visible goes on to load the banner, maybe show the no-ads prompt and, for back-button
     * refreshes without that prompt, maybe an interstitial. Exceptions are swallowed so that a
     * missing or mismatched view never breaks the screen.
     */
    public static void refreshAdvertViews(Activity activity, boolean fromResume, boolean fromBackButton, Runnable iapSelectedRunnable) {
        try {
            View none;
            boolean access = CentralConfig.hasAccess();
            // The first refresh that sees access pauses ads, so later refreshes find adsPaused
            // already set.
            if (access && !AdManager.adsPaused) AdManager.pauseAds(activity);
            //-------------------------------
            boolean hide = access || AdManager.adsPaused;
            // hide covers both access and ads already paused.
            AppLog.warn("home", "update advert state: " + !hide + " " + !fromResume);
            //-------------------------------
            none = (View) activity.findViewById(R.id.adverts);
            // Each advert view is optional in a layout; a missing id is skipped.
            if (none != null) none.setVisibility(hide ? View.GONE : View.VISIBLE);
            //-------------------------------
            String ads = ResourceStrings.getString(activity, R.string.msg_advert_prompt);
            none = (View) activity.findViewById(R.id.advert_prompt);
            if (none != null) {
                ((TextView)none).setText(ads);
                none.setVisibility(hide ? View.GONE : View.VISIBLE);
            }
            //-------------------------------
            ViewGroup holder = (ViewGroup) activity.findViewById(R.id.advert_holder);
            // The holder's children are toggled one by one while the holder itself keeps its
            // visibility.
            if (holder != null) {
                int cnt = holder.getChildCount();
                for (int i = 0; i < cnt; i++)
                    holder.getChildAt(i).setVisibility(hide ? View.GONE : View.VISIBLE);
            }
            //-------------------------------
            if (hide || fromResume) return;
            //-------------------------------
            AdManager.getBannerView(activity, holder);
            //-------------------------------
            boolean noAds = showNoAdsPrompt(activity, iapSelectedRunnable);
            // The interstitial is considered only when the prompt did not appear, so the user
            // never gets both at once.
            if (!noAds && fromBackButton) AdManager.shouldShowInterstitial(activity, fromBackButton);
            //-------------------------------
        } catch (Exception e) {
        }
    }

    /**
     * Returns true only when it actually shows the dialog. The first eligible call only schedules
     * the earliest time, adsDelaySeconds ahead; after that time each call has a 1-in-adsOdds draw,
     * and a hit sets nextAdTime to -1, so the dialog appears at most once per process. For
     * example, a first call at time T sets nextAdTime to T plus 300 s, and every call before then
     * returns false.
     */
    private static boolean showNoAdsPrompt(final Activity activity, final Runnable iapSelectedRunnable) {
        //-------------------------------
        if (nextAdTime == -1) return false;
        if (activity == null || iapSelectedRunnable == null) return false;
        // A valid advanced key removes the need for the no-ads purchase.
        if (CentralConfig.isKeyValid()) {
            return false;
        }
        //-------------------------------
        if (!IapManager.isReady()) return false;
        //-------------------------------
        if (!IapManager.checkProduct("ADVERTS")) return false;
        if (IapManager.hasEntitlement("ADVERTS")) return false;
        if (IapManager.hasEntitlement("PROMODE")) return false;
        //-------------------------------
        Calendar now = Calendar.getInstance();
        if (nextAdTime == 0) {
            now.add(Calendar.SECOND, adsDelaySeconds);
            nextAdTime = now.getTimeInMillis();
            return false;
        } else {
            if (now.getTimeInMillis() < nextAdTime) return false;
        }
        //------------------------------
        Random r = new Random();
        int rnd = r.nextInt(adsOdds);
        if (rnd != 0) return false;
        //------------------------------
        nextAdTime = -1;
        //------------------------------
        int dir = AppInfo.getDefaultPrefs(activity).getInt("pref_not_ask_adverts_iap", 0);
        // A stored 1 from the never-ask button blocks the dialog for good; nextAdTime is already
        // -1, so this process also stops drawing.
        if (dir == 1) return false;
        //-------------------------------
        DialogInterface.OnClickListener onClickNo = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
        DialogInterface.OnClickListener onClickNeverAsk = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Stores the opt-out that is read just above on later draws.
                CentralConfig.saveIntPref(activity, "pref_not_ask_adverts_iap", 1);
            }
        };
        DialogInterface.OnClickListener onClickYes = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Hands control to the caller's purchase flow.
                iapSelectedRunnable.run();
            }
        };
        // The yes, never-ask and no labels are paired with onClickYes, onClickNeverAsk and
        // onClickNo in that order.
        UiHelper.createAlertDialog(activity, ResourceStrings.getString(activity, R.string.dlg_prompt_noads),
                ResourceStrings.getString(activity, R.string.dlg_prompt_noads_msg), 0, ResourceStrings.getString(activity, R.string.yes), ResourceStrings.getString(activity, R.string.dlg_prompt_not_ask),
                ResourceStrings.getString(activity, R.string.no), onClickYes, onClickNeverAsk, onClickNo);
        return true;
        //-------------------------------
    }


    /**
     * Returns the current time as an ISO date-time string when a sync is due, or null when it is
     * not. Due means the stored time plus interval hours is before now. For example, a time stored
     * 30 hours ago with interval 24 gives 6 hours ago, so it is due; one stored 2 hours ago gives
     * 22 hours ahead, so the result is null.
     */
    public static String nextSyncDate(String currDate, int interval) {
        //----------------------------
        boolean update = true;
        Calendar syncDate = Calendar.getInstance();
        // One second in the past makes before() true when there is no stored date, so that case is
        // always due.
        syncDate.add(Calendar.SECOND, -1);
        Calendar todayDate = Calendar.getInstance();
        //----------------------------
        try {
            if (currDate != null && currDate.length() > 0) {
                try {
                    // A parse error is thrown before setTime, so an unreadable date keeps the
                    // one-second-ago base and also counts as due.
                    syncDate.setTime(DateFormats.ISO_DATE_TIME.parse(currDate));
                    syncDate.add(Calendar.HOUR, interval);
                } catch (Exception e) {
                }
            }
            //----------------------------
            update = syncDate.before(todayDate); //already past or today
            if (update) currDate = DateFormats.ISO_DATE_TIME.format(todayDate.getTime());
            else currDate = null;
            return currDate;
            //----------------------------
        } catch (Exception e) {
            AppLog.trace("Sync", "COMPARE SYNC DATE error: " + e.getMessage());
        }
        return null;
    }

    /**
     * Runs the nextSyncDate check on a preference value. With save true, a due result is written
     * back so the next interval starts from now; save false lets the caller store it later. A
     * missing or unreadable preference counts as due.
     */
    public static String syncPreferenceDate(SharedPreferences prefs, String prefName, int interval, boolean save) {
        //----------------------------
        String currDate = null;
        //----------------------------
        try {
            currDate = prefs.getString(prefName, "");
        } catch (Exception e) {}
        //----------------------------
        try {
            currDate = nextSyncDate(currDate, interval);
            //----------------------------
            if (currDate != null && save) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString(prefName, currDate);
                // commit writes synchronously, so the new date is stored before the method
                // returns.
                editor.commit();
            }
            return currDate;
            //----------------------------
        } catch (Exception e) {
            AppLog.trace("sync", "COMPARE SYNC PREF error: " + e.getMessage());
        }
        return null;
    }

    public static void showPrivacyPolicy(Activity activity) {
        // The {app} parameter receives the shelf type from buildUrl.
        String url = CloudHelper.buildUrl(0, "{u:root}privacypolicy.{u:type}?app={app}&mobile=1");
        CloudHelper.openUrl(activity, url);
    }

    public static void showDeveloperEmail(Activity activity) {
        String title = ResourceStrings.getString(activity, R.string.dlg_email_dev_subject);
        String message = ResourceStrings.getString(activity, R.string.dlg_email_dev_text);
        // In the subject and body, {shelf} is replaced by the default app name, not by the shelf
        // type as in the URL helpers.
        UiHelper.shareText(activity, "support@app.example", title.replace("{shelf}", AppInfo.appNameDefault), message.replace("{shelf}", AppInfo.appNameDefault),
                ResourceStrings.getString(activity, R.string.dlg_email_select_app), ResourceStrings.getString(activity, R.string.error_no_launch));
    }

    /**
     * An empty page opens the general help menu; page must not be null, because length() is called
     * on it first.
     */
    public static void showHelp(Activity activity, String page) {
        //---------------------
        if (page.length() == 0) {
            CloudHelper.openUrl(activity, CloudHelper.buildUrl(0, ServerUrls.MENU_HELP_URL));
            return;
        }
        //---------------------
        String url = "{u:help}{page}.{u:type}?app={app}&mobile=1&ver={ver}";
        // The page goes in before buildUrl, so {ver} and the other remaining placeholders are
        // filled in one pass.
        url = url.replace("{page}", page);
        url = CloudHelper.buildUrl(0, url);
        CloudHelper.openUrl(activity, url);
        //---------------------
    }

    public static void openUrl(Activity activity, String url) {
        // Fills {shelf} for URLs that did not pass through buildUrl.
        UiHelper.openUrl(activity, url.replace("{shelf}", CentralConfig.shelfType + ""), ResourceStrings.getString(activity, R.string.error_no_launch));
    }

    /**
     * Downloads in two steps: a version probe, then the full ad configuration only when the server
     * version differs from AdManager.variant. Returns true when new data was applied. When the
     * probe returns null it throws IllegalStateException carrying the no-connection message, so
     * callers must catch it; every other failure returns false.
     */
    public static boolean updateAds(Context context, SharedPreferences prefs) {
        //---------------------
        if (!NetworkUtils.isOnline(context)) return false;
        //---------------------
        String versionData = WebClient.loadWebString(buildUrl(0, "{u:root}ads.{u:type}?&vv=vv"), true, "ISO8859-1");
        AppLog.warn("ads", "start ad version check");
        if (versionData == null) throw new IllegalStateException(ResourceStrings.getString(context, R.string.error_no_connection));
        int index = versionData.indexOf("::V:V:");
        if (index < 0) return false;
        //---------------------
        String version;
        // index + 5 + 1 skips the six characters of the marker; the rest is trimmed, lowercased
        // and cut at the next colon, so ::V:V:ab12:x yields ab12.
        version = versionData.substring(index + 5 + 1).trim().toLowerCase();
        index = version.indexOf(":");
        if (index > 0) version = version.substring(0, index);
        AppLog.warn("ads", "web ads version:" + version + ":");
        // A blank version never matches, so it always leads to a download.
        if (!StringUtils.isBlank(version) && version.equalsIgnoreCase(AdManager.variant)) {
            AppLog.warn("ads", "not downloading ads:" + version);
            return false;
        }
        //---------------------
        String adsData = WebClient.loadWebString(buildUrl(0, "{u:root}ads.{u:type}"), true, "ISO8859-1");
        if (adsData == null) return false;
        //---------------------
        if (!adsData.contains("::")) return false;
        //---------------------
        adsData = TextCipher.encodeWithPrefix(adsData);
        String curr = prefs.getString("pref_ai", "");
        if (!curr.equalsIgnoreCase(adsData)) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putString("pref_ai", adsData);
            prefEditor.commit();
        }
        // AdManager re-reads the ids and resets even when the stored text was unchanged.
        AdManager.updateConfig(context, CentralConfig.getAdIds(context));
        AdManager.reset(context);
        // Only an Activity context can refresh the advert state.
        if (context instanceof Activity) updateAdvertState((Activity) context);
        AppLog.warn("ads", "updated ads:" + AdManager.variant + ":");
        return true;
    }

    /**
     * Checks a key with the server and stores it; a null or empty key instead clears
     * pref_advanced_key and pref_v. Every outcome shows a message, and CentralConfig reloads its
     * preferences whenever they change.
     */
    public static boolean applyAdvancedKey(Context context, SharedPreferences prefs, String key) {
        //-------------------------
        if (key == null || key.length() == 0) {
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putString("pref_advanced_key", "");
            prefEditor.putString("pref_v", "");
            prefEditor.commit();
            CentralConfig.loadPrefs(prefs);
            UiHelper.showMessage(context, ResourceStrings.getString(context, R.string.error_no_key));
            return false;
        }
        //-------------------------
        if (!NetworkUtils.isOnline(context)) {
            UiHelper.showMessage(context, ResourceStrings.getString(context, R.string.error_no_connection));
            return false;
        }
        //-------------------------
        String url = "{u:call}?action=key&k={u-key}";
        url = buildUrl(0, url);
        // The key is inserted as given, without URL encoding, after buildUrl has run.
        url = url.replace("{u-key}", key);
        String data = WebClient.loadWebString(url, true, "ISO8859-1");
        if (data == null || data.length() == 0) {
            UiHelper.showMessage(context, ResourceStrings.getString(context, R.string.error_data));
            return false;
        }
        //-------------------------
        data = data.replace('\r', ' ').replace('\n', ' ').trim();
        // The reply must contain a key element whose k equals this key and whose r is 'true';
        // hyphens in the key are written as [-] for the regex.
        String pattern = ".*?[<]key\\s*k[=][']{u-key}[']\\s*r[=][']true[']\\s*[>]?\\s*[<][/]key[>].*";
        pattern = pattern.replace("{u-key}", key.replace("-", "[-]"));
        boolean valid = data.matches(pattern);
        if (!valid) {
            UiHelper.showMessage(context, ResourceStrings.getString(context, R.string.error_invalid_key));
            return false;
        }
        //-------------------------
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString("pref_advanced_key", key);
        // pref_v receives the digest of the key, stored next to the key itself.
        data = CloudHelper.sha1Hex(key);
        prefEditor.putString("pref_v", data);
        prefEditor.commit();
        CentralConfig.loadPrefs(prefs);
        UiHelper.showMessage(context, ResourceStrings.getString(context, R.string.msg_advanced_key_ok));
        return true;
    }

    /**
     * Clears the same two preferences as an empty key in applyAdvancedKey, but shows no message.
     */
    public static void clearAdvancedKey(Context context) {
        SharedPreferences prefs = AppInfo.getDefaultPrefs(context);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putString("pref_advanced_key", "");
        prefEditor.putString("pref_v", "");
        prefEditor.commit();
        CentralConfig.loadPrefs(prefs);
    }

    /**
     * Returns the SHA-1 digest as Base64 text, not hex. Null or empty input gives an empty string,
     * and if SHA-1 is unavailable the input comes back unchanged. getBytes uses the platform
     * default charset.
     */
    public static String sha1Hex(String text) {
        if (text == null || text.length() == 0) return "";
        try {
            MessageDigest digester = MessageDigest.getInstance("SHA-1");
            digester.update(text.getBytes());
            byte[] hash = digester.digest();
            if (hash.length == 0) return text;
            text = new String(Base64.encode(hash));
        } catch (NoSuchAlgorithmException e) {}
        return text;
    }

    public static ServerResponse callCloud(String function, String[] args, String[] values, WebViewLoader web, StorageFile file) {
        ServerResponse result = new ServerResponse();
        String url = buildUrl(0, function);
        //-------------------------
        if (args != null && values != null) {
            for (int i = 0; i < args.length; i++) {
                // Pairs are applied in order; a null on either side, or a values array shorter
                // than args, skips that pair.
                if (args[i] != null && values.length > i && values[i] != null) url = url.replace(args[i], values[i]);
            }
        }
        //-------------------------
        int rand = (new Random()).nextInt(61);
        String base = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz123456789";
        String checksum = base.substring(rand, rand+1);
		int code = checksum.charAt(0);
        //-------------------------
        String[] names = new String[]{"date", "e", "a", "action", "id", "fg", "dm", "pt", "va"};
        String value = "";
        for (int i = 0; i < names.length; i++) {
            value = "";
            // Appending & lets the lazy group capture the last parameter too; each value is
            // URL-decoded so the sum uses the decoded characters.
            Matcher m = Pattern.compile("[&?]" + names[i] + "[=](.*?)[&]", Pattern.CASE_INSENSITIVE).matcher(url + "&");
            if (m.find()) {
                value = m.group(m.groupCount());
                try {
                    value = URLDecoder.decode(value, "UTF-8");
                } catch (Exception e) {}
            }
            for (int j = 0; j < value.length(); j++) code += value.charAt(j);
        }
        //-------------------------
		rand = code % 61;
		checksum += base.substring(rand, rand+1);
		code = (code - rand) / 61;
		rand = code % 61;
		checksum += base.substring(rand, rand+1);
		code = (code - rand) / 61;
        rand= code % 61;
		checksum += base.substring(rand, rand+1);
		//-------------------------
        checksum = WebClient.urlEncode(checksum);
        url = url.replace("{checksum}", checksum);
        //-------------------------
        AppLog.warn("Cloud", "call " + (web == null ? "" : " hasWebview") + (file == null ? "" : " file") + " *" + url.length());
        if (file == null) {
            // URLs of 8000 characters or more start with POST and shorter ones with GET. A blank
            // reply switches to the other method, so at most two requests are made.
            boolean usePost = url.length() >= 8000;
            for (int i = 0; i < 2; i++) {
                if (usePost) {
                    AppLog.warn("Cloud", "call using post #" + (i == 0 ? "first" : "second") + ", length=" + url.length());
                    value = WebClient.postForm(url, "ISO8859-1", null, null, null, null);
                } else {
                    value = WebClient.loadWebString(url, true, "ISO8859-1");
                }
                if (!StringUtils.isBlank(value)) break;
                usePost = !usePost;
            }
            //-------------------------
            if (web != null && StringUtils.isBlank(value)) {
                AppLog.warn("Cloud", "query/post failed, call via webview");
                value = web.load(url, true, "ISO8859-1");
                value = WebClient.cleanText(value);
            }
            //-------------------------
        } else {
            // A file is sent only as one form post under the image field name, with no second try
            // and no WebView fallback.
            value = WebClient.postForm(url, "ISO8859-1", null, "image", file, null);
        }
        //-------------------------
        if (StringUtils.isBlank(value)) {
            result.message = "";
            result.values = null;
            result.success = false;
            AppLog.warn("cloud", "empty response");
            return result;
        }
        //-------------------------
        Matcher m = ServerUrls.ERROR_PATTERN.matcher(value);
        if (m.find()) {
            result.message = m.group(m.groupCount());
            result.values = null;
            result.success = false;
            AppLog.warn("cloud", "error response: " + result.message);
            return result;
        }
        //-------------------------
        m = ServerUrls.RESULT_COUNT_PATTERN.matcher(value);
        // The count header is optional; when found it is kept in rawText and cut from the text
        // that gets split.
        if (m.find()) {
            result.rawText = m.group(m.groupCount());
            value = value.substring(m.end());
        }
        // Limit -1 keeps trailing empty rows, and a reply without any separator still yields one
        // value.
        result.values = value.split(Pattern.quote("$@R$"), -1);
        AppLog.warn("cloud", "cloud response *" + result.values.length);
        result.success = true;
        return result;
        //-------------------------
    }

    /**
     * Expands placeholders in a fixed order: {u:call} comes first because it expands into
     * {u:control} and {u:type}, which later lines fill. urlIndex picks the server set from the
     * ServerUrls arrays. versionCode is zero-padded to four digits, so 57 becomes 0057. {checksum}
     * and any other placeholder not listed here are left for the caller.
     */
    public static String buildUrl(int urlIndex, String url) {
        //-------------------------
        url = url.replace("{u:call}", "{u:control}shelfremotecall.{u:type}");
        url = url.replace("{u:help}", ServerUrls.HELP_URLS[urlIndex]);
        url = url.replace("{u:control}", ServerUrls.CONTROL_PANEL_URLS[urlIndex]);
        url = url.replace("{u:folder}", CentralConfig.onlineHelpFolder);
        url = url.replace("{u:root}", ServerUrls.MAIN_URLS[urlIndex]);
        url = url.replace("{u:connect}", ServerUrls.CONNECT_URLS[urlIndex]);
        url = url.replace("{u:type}", ServerUrls.SCRIPT_EXTENSIONS[urlIndex]);
        //-------------------------
        String ver = AppInfo.versionCode + "";
        while (ver.length() < 4) ver = "0" + ver;
        //-------------------------
        url = url.replace("{testpoint}", AppInfo.debug ? "_TEST" : "");
        // {shelf} and {app} both become the shelf type; {appD} appends the debug flags to it.
        url = url.replace("{shelf}", CentralConfig.shelfType + "");
        url = url.replace("{app}", CentralConfig.shelfType + "");
        url = url.replace("{appD}", CentralConfig.shelfType + AppInfo.debugFlags + "");
        url = url.replace("{key}", CentralConfig.advancedKey);
        url = url.replace("{instance}", CentralConfig.instanceId);
        url = url.replace("{cloud}", CentralConfig.tag);
        // A fresh random long, possibly negative, makes each URL different.
        url = url.replace("{rnd}", (random.nextLong()) + "");
        url = url.replace("{ver}", ver + "");
        //-------------------------
        String now = DateFormats.ISO_DATE_TIME.format(new Date());
        now = WebClient.encodeForUrl(now);
        url = url.replace("{date}", now);
        //-------------------------
        return url;
    }

}

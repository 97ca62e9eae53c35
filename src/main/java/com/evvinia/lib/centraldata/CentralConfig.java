/*
 * Keeps app-wide settings in static fields. loadPrefs fills them from SharedPreferences and init
 * fills them from app resources. isKeyValid and hasAccess answer access checks from purchase
 * credits or from the stored key pair. Those checks read advancedKey and prefVersion, so they only
 * reflect stored values after loadPrefs has run. resetPrefs only stages blank values on the
 * caller's editor. getAdIds, loadPrefs and saveSettingsFile may write preferences back as a side
 * effect.
 */
package com.evvinia.lib.centraldata;

import android.content.Context;
import android.content.SharedPreferences;

import app.ads.AdManager;
import app.ads.IapManager;
import app.ads.TextCipher;

import com.belberia.traveltickets.R;
import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.ErrorNotifier;
import com.evvinia.lib.utility.ResourceStrings;
import com.evvinia.lib.utility.StringUtils;

import java.util.ArrayList;
import java.util.UUID;

public class CentralConfig {

    public static String tag = "";
    public static int maxRows = 500;
    public static int dateFormat = 0;
    public static String instanceId = "";
    public static String advancedKey = "", prefVersion = "";
    public static boolean keepScreenOn = false;
    public static int shelfType = 0;
    public static ArrayList<Integer> shelfTypes = new ArrayList<>();

    public static String onlineHelpFolder = "shelfhelp";
    private static boolean proMode = false;

    /**
     * Positive credit under id 3 passes at once. Otherwise the key must be non-empty and its
     * CloudHelper.sha1Hex digest must equal the stored pref_v value, so an empty or null key
     * always fails.
     */
    public static boolean isKeyValid() {
        boolean hasCredit = (IapManager.getCredits(3)>0);
        if (hasCredit) return true;
        return (advancedKey != null && advancedKey.length() > 0 && prefVersion != null && prefVersion.equals(CloudHelper.sha1Hex(advancedKey)));
    }

    public static String[] getVersionMessages() {
        String msgs = AdManager.prefVersionMsgs;
        AppLog.warn("Version", "Pref ver msg ="+msgs);
        return StringUtils.split(msgs, "^");
    }

    /**
     * Wider than isKeyValid: positive credit under id 1 also grants access, even with no valid
     * key.
     */
    public static boolean hasAccess() {
        if (isKeyValid()) return true;

        boolean hasCredit = (IapManager.getCredits(1)>0);
        return hasCredit;
    }

    /**
     * Only stages the blank values; the caller must commit or apply the editor. The static fields
     * keep their old values until loadPrefs runs again.
     */
    public static void resetPrefs(SharedPreferences.Editor editor) {
        editor.putString("pref_advanced_key", "");
        editor.putString("pref_v", "");
        editor.putBoolean("pref_keep_screen_on", false);
        editor.putInt("pref_date_format", 0);
    }

    public static void init(Context context) {
        // Once proMode is true it stays true for the process, so a later init cannot switch it
        // off.
        proMode = proMode || 1 == context.getResources().getInteger(R.integer.pro_mode);

        Context appContext = context.getApplicationContext();

        onlineHelpFolder = ResourceStrings.getString(context, R.string.online_help_folder);
        // The resource shelf type is read only while shelfType is still 0, so a value set earlier
        // keeps its list. Example: resource value 3 gives shelfTypes [3, 5]; a value with no
        // paired rule, such as 6, gives just [6].
        if (shelfType==0) {
            shelfType = context.getResources().getInteger(R.integer.shelf_type);
            shelfTypes.clear();
            shelfTypes.add(shelfType);
            if (shelfType == 3) shelfTypes.add(5);
            if (shelfType == 2) shelfTypes.add(1);
            if (shelfType == 4) shelfTypes.add(1);
            if (shelfType == 5) shelfTypes.add(2);
            if (shelfType == 1) shelfTypes.add(4);
            AppLog.debug("Init", "updating shelf type: " +shelfType+", "+shelfTypes);
        }

        ErrorNotifier.showStartupErrors(context);


    }

    public static void saveIntPref(Context context, String key, int value) {
        SharedPreferences prefs = AppInfo.getDefaultPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Passes the stored pref_ai string through TextCipher.decodeIfPrefixed and returns that
     * result. When the result is non-null, it is re-encoded with encodeWithPrefix and written back
     * whenever the encoding differs from what is stored. A null result returns null and writes
     * nothing.
     */
    public static String getAdIds(Context context) {

        SharedPreferences prefs = AppInfo.getDefaultPrefs(context);
        String encAIs = prefs.getString("pref_ai", "");
        String ret = TextCipher.decodeIfPrefixed(encAIs);
        if (ret !=null ) {
            String value = prefs.getString("pref_ai", "");
            // When both the stored value and the decoded value are empty, nothing is written, so a
            // missing entry is not created.
            if (!value.isEmpty() || !ret.isEmpty()) {
                String encVal = TextCipher.encodeWithPrefix(TextCipher.decodeIfPrefixed(ret));
                if (!encVal.equals(value)) {
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putString("pref_ai", encVal);
                    editor.commit();
                }
            }
        }

        AppLog.warn("Ads", "Pref Ids=" + ret);

        return ret;
    }

    public static void loadPrefs(SharedPreferences prefs) {

        advancedKey = prefs.getString("pref_advanced_key", "");
        prefVersion = prefs.getString("pref_v", "");


        // The instance id is made once: a random UUID is saved on the first load that finds none,
        // and the same id is reused afterwards.
        instanceId = prefs.getString("pref_instance_id", "");
        if (instanceId == null || instanceId.length() == 0) {
            instanceId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("pref_instance_id", instanceId);
            editor.commit();
        }

        keepScreenOn = prefs.getBoolean("pref_keep_screen_on", false);
        dateFormat = prefs.getInt("pref_date_format", 0);
    }

    /**
     * Writes nothing when the suggestion is empty or matches the stored name ignoring case.
     * Example: stored "Main.db" with suggestion "main.db" returns early, while "other.db" replaces
     * it.
     */
    public static void saveSettingsFile(Context context, SharedPreferences prefs, String dbSuggestion) {

        if (dbSuggestion == null || dbSuggestion.length() == 0) return;

        String dbFile = prefs.getString("pref_settings_file", "");
        if (dbFile.length() != 0) {
            // already selected
            if (dbSuggestion.equalsIgnoreCase(dbFile))
                return; // nothing to do, already saved
        }

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("pref_settings_file", dbSuggestion);
        editor.commit();
    }

}

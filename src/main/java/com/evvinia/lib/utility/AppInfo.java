/*
 * Caches app identity in static fields: debug flag, hashed device id, app names and version.
 * initialize fills them once; getPrefs returns default SharedPreferences after applying XML
 * defaults. A non-empty appNameFull marks setup as done, and it is set before version info is
 * loaded. ensureInitialized therefore retries only loadVersionInfo when the version name is still
 * empty.
 */
package com.evvinia.lib.utility;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.provider.Settings;

import app.util.AppUtils;

import com.belberia.traveltickets.R;

public class AppInfo {

    public static boolean debug = false;
    public static int debugFlags = 0;
    public static String deviceId = "";
    public static int versionCode = 0;
    public static String versionName = "";
    public static String appTag = "app";
    public static String appName = "";
    public static String appNameDefault = "";
    public static String appNameFull = "";

    /**
     * With readAgain false, setDefaultValues only fills in defaults when they have not been
     * applied before. A failure is logged and ignored, so the preferences are still returned.
     */
    public static SharedPreferences getPrefs(Context context,int xmlFile) {
        try {
            PreferenceManager.setDefaultValues(context, xmlFile, false);
        } catch (Exception e){
            AppLog.warn("Pref", "Failed to set pref defaults: " + e.getMessage());
        }
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static SharedPreferences getDefaultPrefs(Context context) {
        return getPrefs(context,R.xml.preferences);
    }

    public static void initialize(Context context) {

        // The early return keeps repeat calls from re-running setup or overwriting the cached
        // fields.
        if (AppInfo.appNameFull.length() > 0) return; // already done

        AppUtils.initialise(context);

        AppInfo.debug = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        String device = "";
        try {
            // ANDROID_ID is MD5-hashed, uppercased and prefixed with "D-". An empty id or any
            // exception leaves deviceId as an empty string.
            String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (deviceId != null && !deviceId.isEmpty()) {
                device = "D-" + FileHelper.md5(deviceId).toUpperCase();
            }
        } catch (Exception e) {
        }
        AppInfo.deviceId = device;

        // Ends as 100 for a debuggable build and 0 otherwise.
        AppInfo.debugFlags = 0;
        AppInfo.debugFlags += (AppInfo.debug?100:0);

        // Debug builds force log level 15; other builds take the integer resource.
        AppLog.logLevel = AppInfo.debug ? 15 : context.getResources().getInteger(R.integer.log_level);
        AppLog.verbose = false;

        int version_test = context.getResources().getInteger(R.integer.test_version);

        AppInfo.appName = AppUtils.getAppId(context);
        AppInfo.appNameDefault = AppUtils.deriveAppName(context, false);
        AppInfo.appNameFull = AppUtils.deriveAppName(context, true);
        AppInfo.appTag = AppInfo.appNameFull;
        AppLog.debug("pub", "App Names: " +AppInfo.appName+","+AppInfo.appNameDefault+","+AppInfo.appNameFull);

        loadVersionInfo(context);

        FileHelper.initialize(context);

        AppLog.debug("start", "DEBUG = " + AppInfo.debug);
    }

    public static void ensureInitialized(Activity activity) {

        if (appNameFull.length() == 0) {
            AppInfo.initialize(activity);
        }

        if (AppInfo.versionName == null || AppInfo.versionName.length()==0) {
            loadVersionInfo(activity);
        }
    }

    /**
     * On failure, versionCode and versionName keep their previous values. A null name becomes
     * empty, so the length checks in ensureInitialized cannot throw.
     */
    private static void loadVersionInfo(Context context) {

        try {
            PackageInfo pInfo = null;
            String appId = AppUtils.getAppId(context);
            PackageManager packageManager = context.getApplicationContext().getPackageManager();
            pInfo = packageManager.getPackageInfo(appId, 0);
            AppInfo.versionCode = pInfo.versionCode;
            AppInfo.versionName = pInfo.versionName;
        } catch (Exception e) {
            AppLog.debug("pub", "failed to get app info: " + e.getMessage());
        }
        if (AppInfo.versionName==null) AppInfo.versionName = "";
        AppLog.debug("pub", "App Version: " + AppInfo.versionCode+","+AppInfo.versionName);
    }

}

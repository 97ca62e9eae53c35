/*
 * Holds static install facts read by AdManager: the installing store, whether the app is
 * debuggable, and the suffix and alias tables used to shorten the package name. detectStore
 * recomputes storeType and isDebuggable on each call.
 */
package app.ads;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class AppInstaller {
    public static int storeType;
    public static boolean isDebuggable;
    public static String[] packageSuffixes = new String[]{".paid", ".r2"};
    public static String[] packageAliases = new String[]{};


    /**
     * Determine which store installed the app (0 = none, 1 = Amazon, 2 = Google Play).
     * @param context
     */
    public static void detectStore(Context context) {
        String currentStore = null;
        // Reset first, so a missing package manager or an unknown installer leaves 0.
        storeType = 0;

        isDebuggable = (0 != (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        PackageManager pm = context.getPackageManager();

        if (pm != null)
            currentStore = pm.getInstallerPackageName(context.getPackageName());

        if (currentStore != null) {

            // Any installer starting with com.amazon counts, while type 2 needs an exact match on
            // com.android.vending.
            if (currentStore.startsWith("com.amazon")) {
                AdManager.log("app store A");
                storeType = 1;

            } else if ("com.android.vending".equals(currentStore)) {
                storeType = 2;
                AdManager.log("app store G");

            } else {
                AdManager.log("no app store");
            }
        } else {
            AdManager.log("no app store");
        }
    }
}

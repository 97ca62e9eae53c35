/*
 * Entry point for SAF set-up. initialize forwards the context to the shared Storage instance, and
 * primaryStorageId holds the primary volume's root id for building document ids.
 */
package app.lib.storage.file.saf;

import app.file.Storage;

import android.content.Context;

// SAF set-up for FileHelper.
public class SafPermissions {
    // Root id of the primary volume in ExternalStorageProvider document ids.
    public static String primaryStorageId = "primary";

    public static void initialize(Context context) {
        Storage.instance.initialize(context);
    }
}

/*
 * Resolves and caches the app's storage locations, offers path-string helpers, and copies or
 * appends files through StorageFile wrappers. initialize must run first: it fills each static path
 * field only where it is still blank and uses external directories only when storage is available.
 * It also looks for a separate SD card root, initializes SAF permissions and sets logsPath.
 * newFileWrapper uses those fields plus useExternal and the resolver's override to choose between
 * a DocumentFile (SAF) and a plain FileWrapper. The copy and append methods then work on whichever
 * it returns. AppLog writes its log file through appendTextFile.
 */
package com.evvinia.lib.utility;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.ContextCompat;

import app.file.DocumentFile;
import app.file.FileState;
import app.file.FileWrapper;
import app.file.StorageFile;
import app.lib.storage.file.saf.SafPermissions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileHelper {
    /**
     * Like the public paths below, initialize stores this with a trailing separator, so prefix
     * tests in isInternalPath match whole folder names.
     */
    private static String obbPath = "";
    public static String cachePath = "";
    public static String filesPath = "";
    public static String internalPath = "";

    public static final String separator = File.separator;
    public static final char separatorChar = File.separatorChar;
    public static String storageRoot = "";
    public static String sdRoot = "";

    /**
     * While false, newFileWrapper sends every path outside the app's own folders through SAF.
     */
    public static boolean useExternal = false;
    /**
     * Only pickPath reads this; values 4 and 5 select the secure path, and the default 1 selects
     * the normal one.
     */
    public static int storageMode = 1;
    /**
     * When not blank, getRootPath uses this instead of storageRoot.
     */
    public static String userRoot = "";

    public static String appFolderName = "";
    public static String logsPath = "";

    /**
     * Fields already set are kept, so a second call or values assigned before the call are not
     * overwritten; only the final folder paths and logsPath are rebuilt each time.
     */
    public static void initialize(Context ctx) {
        String infoTag = "init";

        boolean available = true;

        //check the state of the primary external storage device
        boolean primaryEmulated = Environment.isExternalStorageEmulated();
        // Only a primary volume that is neither emulated nor fixed has its state checked;
        // otherwise storage counts as available.
        if (!primaryEmulated && Environment.isExternalStorageRemovable()) {
            String extStatus = Environment.getExternalStorageState();
            AppLog.info(infoTag, "ext storage state: " + extStatus);
            if (extStatus.equals(Environment.MEDIA_NOFS) || extStatus.equals(Environment.MEDIA_REMOVED)
                    || extStatus.equals(Environment.MEDIA_UNMOUNTED) || extStatus.equals(Environment.MEDIA_CHECKING)) {
                // With storage unavailable, the obb, cache and files paths below fall back to the
                // internal app folders.
                available = false;
            }
        }
        AppLog.info(infoTag, "ext storage available: " + available);

        if (StringUtils.isBlank(internalPath)) {
            String dp = ctx.getFilesDir().getAbsolutePath();
            internalPath = withTrailingSeparator(dp);
            AppLog.info(infoTag, "app int: " + dp);
        }
        if (StringUtils.isBlank(obbPath)) {
            String usedObbPath = ctx.getFilesDir().getAbsolutePath();
            File obbDir = ctx.getObbDir();
            if (available && obbDir != null) {
                usedObbPath = obbDir.getAbsolutePath();
            }
            obbPath = withTrailingSeparator(usedObbPath);
            AppLog.info(infoTag, "app obb: " + usedObbPath);
        }
        if (StringUtils.isBlank(cachePath)) {
            String usedCachePath = ctx.getCacheDir().getAbsolutePath();
            File cacheDir = ctx.getExternalCacheDir();
            if (available && cacheDir != null) {
                usedCachePath = cacheDir.getAbsolutePath();
            }
            cachePath = withTrailingSeparator(usedCachePath);
            AppLog.info(infoTag, "app cache: " + usedCachePath);
        }

        if (StringUtils.isBlank(filesPath)) {
            String usedFilesPath = ctx.getFilesDir().getAbsolutePath();
            File fileDir = ctx.getExternalFilesDir(null);
            if (available && fileDir != null) {
                usedFilesPath = fileDir.getAbsolutePath();
            }
            filesPath = withTrailingSeparator(usedFilesPath);
            AppLog.info(infoTag, "app files: " + usedFilesPath);
        }

        if (StringUtils.isBlank(storageRoot)) {
            String root = Environment.getExternalStorageDirectory().getAbsolutePath();
            storageRoot = withTrailingSeparator(root);
            AppLog.info(infoTag, "storage root: " + root);
        }

        //Get roots for sd cards
        if (StringUtils.isBlank(sdRoot)) {
            //default to main root
            String sdStorageRoot = storageRoot;
            // The array has one entry per storage volume, and an entry can be null when a volume
            // is not ready; the catch below skips such entries.
            File[] files = ContextCompat.getExternalFilesDirs(ctx, null);
            boolean found = false;

            for (int i = 0; i < files.length; i++) {
                try {
                    //skip hidden entries
                    if (files[i].isHidden()) {
                        continue;
                    }
                    String drivePath = files[i].getAbsolutePath();
                    //cut the path back to the drive root
                    int pos = drivePath.toLowerCase().indexOf(separator + "android");
                    // Cuts the path back to the volume root, e.g.
                    // "/storage/1234-ABCD/Android/data/x/files" has "/android" at index 18 and
                    // becomes "/storage/1234-ABCD/".
                    if (pos > 0) drivePath = drivePath.substring(0, pos + 1);
                    boolean isInternal = drivePath.startsWith(sdStorageRoot);
                    boolean isEmulated = drivePath.toLowerCase().contains("emulated");
                    // Roots under the primary storage root or containing "emulated" count as
                    // primary storage; the first other root is taken as the SD card.
                    if (!isInternal && !isEmulated) {
                        sdStorageRoot = withTrailingSeparator(drivePath);
                        found = true;
                        break;
                    }
                } catch (Exception e) {
                }
            }
            //no separate drive found
            if (!found) sdStorageRoot = "";

            // When no card was found this stays empty, because withTrailingSeparator leaves an
            // empty string unchanged, and newFileWrapper then skips its SD check.
            sdRoot = withTrailingSeparator(sdStorageRoot);
            AppLog.info(infoTag, "sd root: " + sdStorageRoot);
        }

        //SAF
        SafPermissions.initialize(ctx);

        //build paths
        String rootPath = getRootPath();

        joinPath(rootPath, "languages");
        joinPath(filesPath, "languages");

        joinPath(rootPath, "sync");
        joinPath(filesPath, "sync");

        joinPath(rootPath, "exports");
        joinPath(cachePath, "exports");

        String rp = joinPath(rootPath, "logs");
        String cp = joinPath(cachePath, "logs");

        // AppLog appends its daily files here: the cache "logs" folder in storage modes 4 and 5,
        // otherwise the "logs" folder under the root path.
        logsPath = pickPath(rp, cp);

        joinPath(rootPath, "images");

        joinPath(filesPath, "covers");
    }

    public static String getExportsPath() {
        return joinPath(getRootPath(), "exports");
    }

    /**
     * Example: with userRoot blank, storageRoot "/storage/emulated/0/" and folder name "myapp",
     * the result is "/storage/emulated/0/myapp/".
     */
    public static String getRootPath() {
        String root;
        if (!StringUtils.isBlank(userRoot)) {
            root = userRoot;
        } else {
            root = storageRoot;
        }
        return joinPath(root, getAppFolderName());
    }

    /**
     * Hashes the string's bytes in the platform default charset and prints the digest through
     * BigInteger in base 16; returns null only when the runtime has no MD5 provider.
     */
    public static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            BigInteger bi = new BigInteger(messageDigest);
            int radix = 16;
            return bi.toString(radix);

        } catch (NoSuchAlgorithmException e) {
        }
        return null;
    }

    /**
     * An empty path is returned as is, so "" never turns into a bare separator.
     */
    public static String withTrailingSeparator(String path) {
        if (!path.isEmpty() && !path.endsWith(separator))
            path = path + separator;
        return path;
    }

    public static String withLeadingSeparator(String path) {
        if (!path.isEmpty() && !path.startsWith(separator))
            path = separator + path;
        return path;
    }

    public static boolean isInternalPath(String filename) {
        filename = stripFileScheme(filename);
        //system dirs
        if (filename.startsWith(separator + "data"))
            return true;
        if (filename.startsWith(separator + "dbdata"))
            return true;
        //app dirs
        if (filename.startsWith(internalPath))
            return true;
        if (filename.startsWith(obbPath))
            return true;
        if (filename.startsWith(filesPath))
            return true;
        if (filename.startsWith(cachePath))
            return true;
        return false;
    }

    public static String stripFileScheme(String filename) {
        String scheme = "file://";
        if (filename.startsWith(scheme))
            filename = withLeadingSeparator(filename.substring(scheme.length()));
        return filename;
    }

    /**
     * Return the filename portion of the file's path.
     */
    public static String getFileName(String filename) {
        filename = StringUtils.trimSuffix(filename, separator);
        if (filename.toLowerCase().startsWith("content://"))
            filename = StringUtils.decodePercent(filename);
        int index;
        index = filename.lastIndexOf("/");
        if (index >= 0) filename = filename.substring(index + 1);
        index = filename.lastIndexOf("\\");
        if (index >= 0) filename = filename.substring(index + 1);
        return filename;
    }

    /**
     * The result always ends with a separator, e.g. joinPath("/x", "logs") gives "/x/logs/". A
     * blank subFolder returns just the root with a separator. Only the string is built, and no
     * folder is created.
     */
    public static String joinPath(String root, String subFolder) {
        String path;
        path = withTrailingSeparator(root);
        if (!StringUtils.isBlank(subFolder)) {
            path = withTrailingSeparator(path + subFolder);
        }
        return path;
    }

    /**
     * A path ending in a separator is taken to be a folder and returned unchanged. Otherwise the
     * text up to the last separator is returned, e.g. "/a/b.txt" gives "/a/". A separator at index
     * 0 or none at all gives "", as with "/b.txt" and "b.txt".
     */
    public static String getParentDir(String filename) {
        if (filename.endsWith(separator))
            return filename;
        int index = filename.lastIndexOf(separator);
        if (index < 1) return "";
        String path = filename.substring(0, index + 1);
        return withTrailingSeparator(path);
    }

    public static String pickPath(String normalPath, String securePath) {
        //storage modes 4 and 5 use the secure path
        boolean isSecure = (storageMode == 5 ||
                storageMode == 4);
        if (isSecure) {
            return securePath;
        } else {
            return normalPath;
        }
    }

    public static String uriToPath(Uri uri) {
        //content uris are mapped to file paths below a storage root
        String result = uri.toString();
        if (result.toLowerCase().startsWith("content://")) {
            String path = uri.getPath();
            String storageRootUri = SafPermissions.primaryStorageId;
            int pos = path.lastIndexOf(":");
            // The colon must lie past index 10 of the path; otherwise the volume defaults to
            // SafPermissions.primaryStorageId and the whole path is kept as the relative part.
            if (pos > "content://".length()) {
                storageRootUri = path.substring(0, pos);
                path = path.substring(pos + 1);
            }
            String root = "";
            if (storageRootUri.toLowerCase().endsWith(SafPermissions.primaryStorageId)) {
                root = storageRoot;
                // Falls back to the platform's external storage directory when initialize has not
                // filled storageRoot yet.
                if (StringUtils.isBlank(root)) {
                    root = Environment.getExternalStorageDirectory().getAbsolutePath();
                    root = withTrailingSeparator(root);
                }
            } else {
                storageRootUri = FileHelper.getFileName(StringUtils.trimSuffix(storageRootUri, ":"));
                if (StringUtils.isBlank(storageRootUri)) {
                    return "file://" + result.substring("content://".length());
                }
                root = separator + "storage" + separator + storageRootUri;
                root = withTrailingSeparator(root);
            }
            result = "file://" + withTrailingSeparator(root) + path;
        }
        return result;
    }

    /**
     * An empty or null appFolderName falls back to the lowercased AppInfo.appNameFull.
     */
    public static String getAppFolderName() {
        String appName = appFolderName;
        if (appName == null || appName.length() <= 0) {
            appName = AppInfo.appNameFull.toLowerCase();
        }
        return appName;
    }

    /**
     * toname defaults to fromname. The first attempt lets newFileWrapper choose the access kind;
     * only when it fails are both files reopened with SAF forced.
     */
    public static boolean copyFileWithFallback(String from, String to,
                                               String fromname, String toname, boolean preserveTime) {
        if (toname == null && fromname != null)
            toname = fromname;
        StorageFile wrapFrom = newFileWrapper(from, fromname, false, true);
        StorageFile wrapTo = newFileWrapper(to, toname, false, true);
        if (copyContent(wrapFrom, wrapTo, preserveTime))
            return true;
        //retry with saf
        AppLog.warn("filehelper", "copy file using saf");
        // Because autoExt stays true, paths inside the app's own folders still get plain file
        // wrappers on the retry.
        wrapFrom = newFileWrapper(from, fromname, true, true);
        wrapTo = newFileWrapper(to, toname, true, true);
        return copyContent(wrapFrom, wrapTo, preserveTime);
    }

    public static StorageFile getFile(String filename) {
        return newFileWrapper(filename, null, false, true);
    }

    /**
     * With autoExt, app-internal paths always get plain files, while other paths use SAF when they
     * are on the SD root, when the resolver's safOverride is set, or when useExternal is false.
     * Without autoExt, forceSaf alone decides. A blank childFilename selects the single-path
     * constructor.
     */
    private static StorageFile newFileWrapper(String filename, String childFilename, boolean forceSaf, boolean autoExt) {
        boolean useSaf = forceSaf;
        if (autoExt) {
            if (isInternalPath(filename)) {
                //app folders always use plain files
                useSaf = false;
            } else {
                //user files: on SD, saf only, or plain file access not enabled
                if ((!StringUtils.isBlank(sdRoot) && filename.startsWith(sdRoot))
                        || FileState.resolver.safOverride || !useExternal) {
                    useSaf = true;
                }
            }
        }
        if (useSaf) {
            if (StringUtils.isBlank(childFilename)) {
                return new DocumentFile(filename);
            } else {
                return new DocumentFile(filename, childFilename);
            }
        } else {
            if (StringUtils.isBlank(childFilename)) {
                return new FileWrapper(filename);
            } else {
                return new FileWrapper(filename, childFilename);
            }
        }
    }

    /**
     * Returns true without copying when the source is null or does not exist, and returns false
     * only when an exception is thrown during the copy.
     */
    public static boolean copyContent(StorageFile fromFile, StorageFile toFile, boolean preserveTime) {
        if (fromFile == null)
            return true;

        InputStream in = null;
        OutputStream out = null;

        try {
            if (!fromFile.exists()) return true;
            //create output directory if it doesn't exist
            if (toFile.exists()) {
                toFile.delete();
            } else {
                toFile.getParentFile().mkdirs();
            }

            AppLog.warn("FILEHelper", "copy file " + fromFile.getAbsolutePath() + "/" + fromFile.length() + " , " +
                    toFile.getAbsolutePath());

            in = fromFile.openInputStream();
            out = toFile.openOutputStream();

            byte[] buffer = new byte[65536];
            int read;
            // Copies in 64 KB chunks until read reports no more bytes.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
            out.close();
            // Clearing out after the explicit close keeps the finally block from closing it a
            // second time.
            out = null;
            AppLog.warn("FILE COPY", "copied file " +
                    fromFile.getName() + "/" + fromFile.length() + " , " +
                    toFile.getName() + "/" + toFile.length());

        } catch (Exception e) {
            AppLog.warn("FILE COPY", "Copy failed: " + e.getMessage());
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
                out = null;
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
                in = null;
            }
        }

        // The time is set only after both streams are closed, so no later write can change it, and
        // only if the target exists.
        if (preserveTime) {
            long timestamp = fromFile.lastModified();
            if (toFile.exists()) {
                toFile.setLastModified(timestamp);
            }
        }

        return true;
    }

    public static boolean appendTextFile(String filename, String content) {
        boolean status = false;
        try {
            filename = filename.replace("file://", "");
            StorageFile file = FileHelper.getFile(filename);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
            }
            boolean exists = file.exists();
            if (!exists) {
                exists = file.createNewFile();
            }
            if (exists) {
                boolean append = true;
                // Opens the writer in append mode, so existing lines are kept and the new content
                // goes at the end.
                FileWriter fw = file.openWriter(append);
                BufferedWriter bw = new BufferedWriter(fw);
                bw.append(content);
                bw.flush();
                bw.close();
                fw.close();
                status = true;
            }
        } catch (Exception e) {
            AppLog.logLocal("FileHelper", "Error appending text file: " + e.getMessage());
        }
        return status;
    }

}

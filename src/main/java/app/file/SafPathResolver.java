package app.file;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.TextView;

import com.belberia.traveltickets.R;
import com.evvinia.lib.utility.AppInfo;
import com.evvinia.lib.utility.AppLog;
import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.ResourceStrings;
import com.evvinia.lib.utility.StringUtils;
import com.evvinia.lib.utility.TaskMessage;
import com.evvinia.lib.utility.UiHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Maps file system paths onto stored and cached SAF tree uris. Index 0 of volumeTreeUris and
 * volumeNames is internal storage, 1 is SD and 2 is backups. The two tree lists are parallel, so
 * entry i of treeUris belongs to entry i of treePaths.
 */
public abstract class SafPathResolver {
    // Tag to use for logging
    private static final String TAG_SAF = "saf";

    public final String separator = File.separator;
    /**
     * Used by buildTreeUri to tell whether a uri already carries a document part.
     */
    public final String documentSegment = this.separator + "document" + this.separator;
    public final String primaryVolumePath = File.separator + "primary";

    // Build version from which SAF is used
    public int buildVersion = Integer.MAX_VALUE;

    // Use SAF
    public boolean usingSaf = false;

    // Allow logging
    public boolean logEnabled = false;

    // Allow debugging
    public boolean debugEnabled = false;

    // Initialized?
    boolean initialized = false;
    // ContentResolver for SAF based operations
    private ContentResolver contentResolver = null;
    // App context initialized
    protected Context appContext = null;
    // Internal, SDCard and backup tree uris and names
    private String[] volumeTreeUris = {"", "", ""};
    /**
     * These names build the preference keys, so "SD" is read from "pref_saf_tree_uri_SD". They
     * must stay in step with volumeTreeUris by index.
     */
    private String[] volumeNames = {"INTERNAL", "SD", "BACKUPS"};

    // Uris of cached trees
    protected List<String> treeUris = new ArrayList<String>();
    // Paths of cached trees
    protected List<String> treePaths = new ArrayList<String>();

    /**
     * Resolve the path to the tree uri and return a sub path if found or blank uri and original path otherwise.
     * Uses cached tree uris and the stored internal and SD tree uris.
     *
     * @param path      The path to resolve into a tree and tree-related sub path
     * @param searchTag Tag to use when logging
     * @return A String array containing [0] the tree uri and [1] the path under the tree uri.
     */
    private String[] resolveTreePrefix(String path, String searchTag) {
        // Candidates are kept as parallel lists so a matched path index gives its tree uri. Cached
        // trees go first, so they win ties because a later entry must be strictly longer.
        ArrayList<String> prefixPaths = new ArrayList<String>();
        ArrayList<String> prefixUris = new ArrayList<String>();

        String s;
        // Use cached trees
        for (int i = 0; i < this.treePaths.size(); i++) {
            prefixPaths.add(this.treePaths.get(i));
            prefixUris.add(this.treeUris.get(i));
        }

        // Internal aliases
        s = FileHelper.storageRoot;
        // The internal root is a candidate only when an internal tree is stored and no cached tree
        // already uses that exact path.
        if (!this.volumeTreeUris[0].isEmpty() && !prefixPaths.contains(s)) {
            prefixPaths.add(s);
            prefixUris.add(this.volumeTreeUris[0]);
        }

        // SD aliases
        if (!this.volumeTreeUris[1].isEmpty()) {
            // Use sdcard default
            s = FileHelper.sdRoot;
            if (!StringUtils.isBlank(s) && !prefixPaths.contains(s)) {
                prefixPaths.add(s);
                prefixUris.add(this.volumeTreeUris[1]);
            }
            // Use SD volume root
            s = this.getSdVolumeRoot();
            // The SD volume root is a second alias for the same SD tree and is skipped when it
            // matches the sdcard default.
            if (!StringUtils.isBlank(s) && !prefixPaths.contains(s) && !s.equals(FileHelper.sdRoot)) {
                prefixPaths.add(s);
                prefixUris.add(this.volumeTreeUris[1]);
            }
        }

        String pathMatch = "";
        String treeMatch = "";
        String p;
        int foundIndex = -1;
        int foundLen = 0;
        // Pick the longest matching prefix
        for (int i = 0; i < prefixPaths.size(); i++) {
            p = prefixPaths.get(i);
            // Matching ignores case but the returned sub path keeps the caller's casing. With
            // candidates "/storage/emulated/0/" and "/storage/emulated/0/Docs/" and path
            // "/storage/emulated/0/Docs/a.pdf", the longer one wins and the sub path is "a.pdf".
            if (!p.isEmpty() && (path.toLowerCase().startsWith(p.toLowerCase()) && p.length() > foundLen)) {
                foundIndex = i;
                foundLen = p.length();
            }
        }
        if (foundIndex >= 0) {
            pathMatch = prefixPaths.get(foundIndex);    // Matching Path prefix
            treeMatch = prefixUris.get(foundIndex);     // Tree Uri of matching path prefix

            if (debugEnabled) this.log("selected tree prefix (" + searchTag + ") " + foundIndex + " " + pathMatch+ " " + path + " " +treeMatch);
            return new String[]{treeMatch, path.substring(pathMatch.length())};
        } else if (debugEnabled) {
            this.log("no tree prefix found (" + searchTag + ") " + path);
        }
        // With no match the tree uri is blank and the path comes back unchanged, and callers treat
        // that as "use a direct file".
        return new String[]{"", path};
    }

    /**
     * Initialize base information and load stored and persisted tree uris.
     *
     * @param context Context
     */
    public void initialize(Context context) {
        //NOTE: Initialization can occur many times
        if (!this.initialized) {
            // Skip using SAF for builds less than defined SAF build number
            if (StringUtils.isSdkAtLeast(this.buildVersion)) {
                // Runs once per instance. Later calls only fill empty tree slots from preferences
                // and merge persisted permissions.
                this.usingSaf = true;
                AppLog.warn(TAG_SAF, "using SAF, by build number");
            }

            // The application context is kept rather than the given one, so an Activity passed in
            // is not held.
            this.appContext = context.getApplicationContext();
            this.contentResolver = context.getContentResolver();
            this.initialized = true;
            this.log("tree internal=" + this.volumeTreeUris[0]);
            this.log("tree sd=" + this.volumeTreeUris[1]);
        }

        // Load stored tree uris not yet known
        for (int i=0; i< this.volumeTreeUris.length; i++) {
            // Only empty slots are read, so a uri already set in memory is not overwritten by the
            // stored preference.
            if (this.volumeTreeUris[i].isEmpty()) {
                String s = this.volumeNames[i];
                SharedPreferences prefs = AppInfo.getPrefs(context, R.xml.preferences);
                this.volumeTreeUris[i] = prefs.getString("pref_saf_tree_uri_" + s, "");
            }
        }

        final List<UriPermission> uriList;
        // By this point initialized is always true, so persisted permissions are read on every
        // call.
        if (!this.initialized) uriList = new ArrayList<UriPermission>();
        else uriList =  this.contentResolver.getPersistedUriPermissions();

        // Add persisted tree uris
        for (int i = 0; i < uriList.size(); i++) {
            Uri uri = uriList.get(i).getUri();
            String treeUri = uri.toString();
            // Trees are keyed by uri string, so a permission already cached is skipped. addTreeUri
            // is called through the instance, so a subclass override such as cache reset also runs
            // here.
            if (!this.treeUris.contains(treeUri)) {
                String tpath = FileHelper.stripFileScheme(FileHelper.uriToPath(uri));
                tpath = FileHelper.withTrailingSeparator(tpath);
                this.addTreeUri(tpath, treeUri);
            }
        }
    }

    /**
     * Log if enabled.
     *
     * @param msg Message to log.
     */
    void log(String msg) {
        if (this.logEnabled || this.debugEnabled) {
            AppLog.warn(TAG_SAF, msg);
        }
    }

    /**
     * Resolve paths to a tree uri + sub path.
     *
     * @param path      The path to resolve into a tree and tree-related sub path.
     * @param searchTag Tag used to identify search for logging purposes.
     * @return A String array containing [0] the tree uri and [1] the path under the tree uri
     */
    protected String[] resolvePath(String path, String searchTag) {
        // Delegates to the same longest-prefix search as resolvePathOrPrefix. Both are protected
        // so a subclass can give them different rules.
        return this.resolveTreePrefix(path, searchTag);
    }

    /**
     * Resolve paths to tree prefixes. Full path is treated as a prefix to trees where a longer
     * match will be chosen.
     *
     * @param path      The path to resolve into a tree and tree-related sub path.
     * @param searchTag Tag used to identify search for logging purposes.
     * @return A String array containing [0] the tree uri and [1] the path under the tree uri
     */
    protected String[] resolvePathOrPrefix(String path, String searchTag) {
        return this.resolveTreePrefix(path, searchTag);
    }

    /**
     * Return root path for the top level of SD content media
     *
     * @return Path of SD volume, or blank if none
     */
    private String getSdVolumeRoot() {
        // Derives "/storage/<last tree segment>/" from the SD tree uri. For an SD tree uri ending
        // "tree/1234-ABCD%3A", "%3A" is removed, the last segment "1234-ABCD" is taken and
        // "/storage/1234-ABCD/" is returned.
        String volume = this.volumeTreeUris[1];
        String root = "";
        if (!StringUtils.isBlank(volume)) {
            volume = StringUtils.trimSuffix(volume.replace("%3A", ""), FileHelper.separator);
            int i = volume.lastIndexOf(FileHelper.separatorChar);
            // i > 0 keeps a uri with no separator after its first character from yielding a root,
            // and the result is then blank.
            if (i > 0) root = volume.substring(i + 1);
        }
        if (!StringUtils.isBlank(root))
            root = FileHelper.separator + "storage" + FileHelper.separator + root + FileHelper.separator;
        return root;
    }

    /**
     * Retrieve the content resolver
     *
     * @return ContentResolver
     */
    ContentResolver getContentResolver() {
        // Null until initialize has run.
        if (!this.initialized) return null;
        return this.contentResolver;
    }

    /**
     * Add a cached tree uri
     *
     * @param path Uri Path Prefix related to tree
     * @param uri  Tree uri related to path that should be added
     */
    public void addTreeUri(String path, String uri) {
        AppLog.info(TAG_SAF, "add to tree cache " + path + "  " + uri);
        // Blank paths or uris are ignored. A uri already cached keeps its first path even if a
        // different path is passed.
        if (StringUtils.isBlank(path) || StringUtils.isBlank(uri)) return;

        if (this.treeUris.contains(uri)) return;
        this.treeUris.add(uri);
        this.treePaths.add(path);
    }

    /**
     * Returns null when the "do not ask" preference is set, because the picker is then launched at
     * once with no dialog. Callers must handle a null dialog.
     */
    public AlertDialog showOpenTreeDialog(final Activity activity, final SharedPreferences prefs, final int requestCode, int duration, final String initialPath, View dlgview, String title, String info1, String info2, final String prefKeyNotAsk) {
        boolean noAsk = false;
        String hintText;

        this.initialize(activity);

        // The hint is info1, info2, or both trimmed and joined by a newline when both are
        // non-blank.
        hintText = info1;
        if (!StringUtils.isBlank(info2)) {
            hintText = StringUtils.isBlank(info1) ? info2 : info1.trim() + "\n" + info2.trim();
        }
        TextView hintView = dlgview.findViewById(R.id.dlg_saf_hint);
        hintView.setText(hintText);

        if (!StringUtils.isBlank(prefKeyNotAsk)) {
            if (prefs.getInt(prefKeyNotAsk, 0) > 0)
                noAsk = true;
        }

        final TaskMessage task = new TaskMessage(0L, requestCode, "", null);
        task.count = duration;
        // Task to run after showing dialog box
        task.action = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                );
                // EXTRA_INITIAL_URI is only understood from API 26, so older builds open the
                // picker at its default location.
                if (StringUtils.isSdkAtLeast(26) && !StringUtils.isBlank(initialPath))
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(initialPath));    // API 26

                // A failure to start the picker, for example when no activity handles the intent,
                // is only logged and no result will arrive for requestCode.
                try {
                    activity.startActivityForResult(intent, requestCode);
                } catch (Exception ex) {
                    AppLog.warn(TAG_SAF, "open document tree error " + ex.getMessage());
                }
            }
        };

        // Skip dialog if no ask
        if (noAsk) {
            task.dispatch();
            return null;
        }

        // The checkbox and its yes handler exist only when a preference key is given. Without one
        // the dialog shows on every call.
        DialogInterface.OnClickListener yesClick = null;
        String checkboxText = null;
        if (!StringUtils.isBlank(prefKeyNotAsk)) {
            checkboxText = ResourceStrings.getString(activity, R.string.dlg_prompt_not_ask);
            yesClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor ed = prefs.edit();
                    // Storing 1 makes the check on prefs.getInt(prefKeyNotAsk, 0) > 0 skip the
                    // dialog next time. commit writes synchronously before the picker starts.
                    ed.putInt(prefKeyNotAsk, 1);
                    ed.commit();
                    task.dispatch();
                }
            };
        }
        return UiHelper.showViewDialog(activity, title, null, task, dlgview, checkboxText, yesClick, true, false, true, true);
    }

    /**
     * Same flow as showOpenTreeDialog but for a single openable document, with no duration on the
     * task.
     */
    public AlertDialog showOpenDocumentDialog(final Activity activity, final SharedPreferences prefs, final int requestCode, final String initialPath, View dlgview, String title, String info1, String info2, final String prefKeyNotAsk, final String mimeType) {
        boolean noAsk = false;
        String hintText;

        this.initialize(activity);

        // Set hint message
        hintText = info1;
        if (!StringUtils.isBlank(info2)) {
            hintText = StringUtils.isBlank(info1) ? info2 : info1.trim() + "\n" + info2.trim();
        }
        TextView hintView = dlgview.findViewById(R.id.dlg_saf_hint);
        hintView.setText(hintText.trim());

        if (!StringUtils.isBlank(prefKeyNotAsk)) {
            if (prefs.getInt(prefKeyNotAsk, 0) > 0)
                noAsk = true;
        }

        final TaskMessage task = new TaskMessage(0L, requestCode, "", null);
        // Task to run after showing dialog box
        task.action = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType(StringUtils.isBlank(mimeType) ? "*/*" : mimeType);   // Specific or Any mime type
                intent.addFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                    | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                );
                if (StringUtils.isSdkAtLeast(26) && !StringUtils.isBlank(initialPath))
                    intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(initialPath));    // API 26
                try {
                    activity.startActivityForResult(intent, requestCode);
                } catch (Exception ex) {
                    AppLog.warn(TAG_SAF, "open document file error " + ex.getMessage());
                }
            }
        };

        // Skip dialog if no ask
        if (noAsk) {
            task.dispatch();
            return null;
        }

        DialogInterface.OnClickListener yesClick = null;
        String checkboxText = null;
        if (!StringUtils.isBlank(prefKeyNotAsk)) {
            checkboxText = ResourceStrings.getString(activity, R.string.dlg_prompt_not_ask);
            yesClick = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    SharedPreferences.Editor ed = prefs.edit();
                    ed.putInt(prefKeyNotAsk, 1);
                    ed.commit();
                    task.dispatch();
                }
            };
        }
        return UiHelper.showViewDialog(activity, title, null, task, dlgview, checkboxText, yesClick, true, false, true, true);
    }

    /**
     * Path normalization for finding prefixes
     * - transforms content paths into path elements after the storage root
     */
    protected String normalizePath(String p) {
        // SD volume root
        String sd = this.getSdVolumeRoot();

        // Reduces a path to the part after its storage root. Each later stage runs only if the
        // earlier ones left the path unchanged, so at most one root kind is stripped.
        String ppath = p;
        // Strip storage root portion
        if (p.equals(ppath)) {
            ppath = p.replace(FileHelper.storageRoot, "");
            ppath = FileHelper.withLeadingSeparator(ppath);
        }
        // Strip sdcard root portion
        if (p.equals(ppath)) {
            ppath = ppath.replace(FileHelper.sdRoot, "");
            ppath = FileHelper.withLeadingSeparator(ppath);
        }
        // Strip sd root portion
        if (p.equals(ppath) && !StringUtils.isBlank(sd)) {
            ppath = ppath.replace(sd, "");
            ppath = FileHelper.withLeadingSeparator(ppath);
        }

        // Removing known root prefix values (up to 3 levels)
        if (p.equals(ppath)) {
            String s = "";
            final String sep = FileHelper.separator;
            String[] prefixes = {
                sep + "storage" + sep,
                sep + "mnt" + sep,
                sep + "sdcard" + sep,
                sep + "sdcard0" + sep,
                sep + "sdcard1" + sep,
                sep + "sdcard2" + sep,
                sep + "external_sd" + sep,
                sep + "_externalsd" + sep,
                sep + "externalsd" + sep,
                sep + "emmc" + sep,
                sep + "emulated" + sep,
                sep + "removable" + sep,
                sep + "media_rw" + sep,
                sep + "microsd" + sep,
                sep + "extsdcard" + sep,
                sep + "extsd" + sep,
                sep + "sdcard-ext" + sep,
                sep + "external1" + sep
            };
            // Remove heading 1, 2 or 3 levels
            int m = 0;
            // Up to three passes, each stripping the first matching known root segment but keeping
            // its trailing separator. "/mnt/media_rw/1234-abcd/" gives "/media_rw/1234-abcd/",
            // then "/1234-abcd/", with m = 2.
            for (int i = 1; i <= 3; i++) {
                for (int k = 0; k < prefixes.length; k++) {
                    s = prefixes[k];
                    if (ppath.toLowerCase().startsWith(s)) {
                        ppath = ppath.substring(s.length() - 1);
                        m++;
                        break;
                    }
                }
            }
            // Drop a leading volume id segment after 1 or 2 removed levels
            if ((m==1 || m==2) && ppath.toLowerCase().matches(Pattern.quote(sep) + "[0-9a-f\\-]+" + Pattern.quote(sep) + ".*")) {
                ppath = ppath.substring(ppath.indexOf(sep, 1));
            }
            ppath = FileHelper.withLeadingSeparator(ppath);
        }

        if (this.debugEnabled) this.log("content path = " + ppath);
        return ppath;
    }
}

package app.file;

import android.content.ContentResolver;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adds path-keyed DocumentFile caches over the path resolver. All three caches and both key lists
 * are guarded by the fileDocCache monitor.
 */
public abstract class SafDocCache extends SafPathResolver {
    // Folder cache
    private final HashMap<String, DocumentFile> folderDocCache = new HashMap<String, DocumentFile>();
    // File (and generated Folder) cache
    private final HashMap<String, DocumentFile> fileDocCache = new HashMap<String, DocumentFile>();
    // Keys of the file cache in insertion order
    private final ArrayList<String> fileDocKeys = new ArrayList<String>();
    // Cache for single files
    private final HashMap<String, DocumentFile> singleFileDocCache = new HashMap<String, DocumentFile>();
    // Keys of the single file cache in insertion order
    private final ArrayList<String> singleFileKeys = new ArrayList<String>();

    /**
     * Search for path in the caches and return the cached document.
     *
     * @param path      Path to search the cached document for.
     * @param searchTag Tag to use for logging
     * @return DocumentFile for path or null if not found
     */
    private DocumentFile findCachedDoc(String path, String searchTag) {
        DocumentFile docFile = null;
        synchronized (this.fileDocCache) {
            // Try the file cache (files and generated folders)
            docFile = this.fileDocCache.get(path);
            // Try folders if looking for folder
            if (path.endsWith(separator))
                docFile = this.folderDocCache.get(path);
            if (docFile != null) {
                // Validate before return
                if (docFile.exists()) {
                    if (logEnabled || debugEnabled) {
                        this.log("cache file doc found (" + searchTag + ")" + path);
                    }
                    return docFile;
                } else {
                    // Stale entries are dropped from the folder cache, the file cache and the file
                    // key list so the next lookup resolves the path again.
                    if (logEnabled || debugEnabled)
                        this.log("cache file doc found but does not exist (" + searchTag + ")" + path);
                    this.folderDocCache.remove(path);
                    this.fileDocCache.remove(path);
                    this.fileDocKeys.remove(path);
                }
            }

            // Try the single file cache
            docFile = this.singleFileDocCache.get(path);
            if (docFile != null) {
                // Return the cached single file doc while it exists; a stale one is dropped
                if (docFile.exists()) {
                    if (logEnabled || debugEnabled)
                        this.log("cache single file doc found (" + searchTag + ")" + path);
                    return docFile;
                } else {
                    if (logEnabled || debugEnabled)
                        this.log("cache single file doc found but does not exist (" + searchTag + ")" + path);
                    this.singleFileDocCache.remove(path);
                    this.singleFileKeys.remove(path);
                }
            }
        }

        if (logEnabled || debugEnabled) this.log("cache file doc NOT found (" + searchTag + ") " + path);
        return null;
    }

    /**
     * Create file from path
     *
     * @param path     The path used to get a document
     * @param canWrite If true, internal paths are also resolved through SAF
     * @return DocumentFile
     */
    DocumentFile getDocumentFile(String path, boolean canWrite) {
        // Lookup order is: direct file for internal reads, cached document, cached parent, folders
        // found under the tree, and then a uri built from the tree.
        String searchTag = "get doc file";

        // Use direct file for internal path (unless writing is required)
        if (FileHelper.isInternalPath(path) && !canWrite) {
            if (debugEnabled) this.log("create file direct (data) " + path);
            return DocumentFile.fromFile(new File(path));
        }

        DocumentFile docFile = null;

        // Cached document for the path itself
        docFile = this.findCachedDoc(path, searchTag);
        if (docFile != null) {
            if (debugEnabled) this.log("file doc from cache " + path + " " + docFile.getUri());
            return docFile;
        }

        // Cached document for the parent folder
        String parentRootPath = FileHelper.getParentDir(path);
        parentRootPath = FileHelper.stripFileScheme(parentRootPath);
        DocumentFile parentDocFile = this.findCachedDoc(parentRootPath, "getDocumentFile root");
        if (parentDocFile != null) {
            if (path.endsWith(FileHelper.separator)) {
                if (debugEnabled) this.log("root doc cache used (for folder) " + parentDocFile.getUri());
                return parentDocFile;
            } else {
                // Create a child single file doc
                String name = FileHelper.getFileName(path);
                // The child uri is the parent document uri with the encoded file name appended,
                // and no provider query is made.
                Uri uri = this.buildTreeUri(parentDocFile.getUri(), name);
                docFile = DocumentFile.fromSingleUri(this.appContext, uri);
                if (debugEnabled) this.log("root doc cache used to generate single file " + name + " " + docFile.getUri());
                this.cacheSingleFileDoc(path, docFile, "single doc from root");
                return docFile;
            }
        }

        // Determine relative (sub) path if available
        String[] result = this.resolvePathOrPrefix(path, searchTag);
        String treeUri = result[0];
        String relPath = normalizePath(result[1]);

        // If no tree found, return direct file
        if (StringUtils.isBlank(treeUri)) {
            if (debugEnabled) this.log("create file direct (no tree) " + path);
            return DocumentFile.fromFile(new File(path));
        }

        DocumentFile tchildFile = null;

        // Tree Root
        DocumentFile treeRootFile = DocumentFile.fromTreeUri(this.appContext, Uri.parse(treeUri));
        if (debugEnabled) this.log("root doc found " + treeRootFile.getUri());

        // Find the nearest existing containing folder
        String spath = relPath;
        // Only searches for folders and never creates them. A missing folder gives null and the
        // code falls back to a built uri.
        DocumentFile subDirFile = this.ensureSubFolders(treeRootFile, spath, parentRootPath, false);
        if (subDirFile != null) {
            if (debugEnabled) this.log("sub Folder doc found " + subDirFile.getUri());
            if (path.endsWith(FileHelper.separator)) {
                tchildFile = subDirFile;
                this.cacheFileDoc(path, tchildFile, "sub folder (no file) document");
                return tchildFile;
            }

            // File in folder
            spath = FileHelper.getFileName(spath);
            tchildFile = subDirFile.findFile(spath);
        }

        if (tchildFile != null) {
            if (debugEnabled) this.log("create doc from sub folders " + path + " " + tchildFile.getUri());
            this.cacheFileDoc(path, tchildFile, "file from sub folder find");
            return tchildFile;
        }

        // Build the document uri from the tree uri and the relative path
        Uri cstfileUri;
        String sp = relPath;
        cstfileUri = this.buildTreeUri(Uri.parse(treeUri), sp);
        if (debugEnabled) this.log("create from uri " + cstfileUri.toString());

        // Try tree
        DocumentFile fileDoc = null;
        // A tree document is built only for folder paths below the tree root. Files and the root
        // itself go through the single-document path.
        if (!sp.isEmpty() && path.endsWith(FileHelper.separator)) {
            fileDoc = DocumentFile.fromTreeUri(this.appContext, cstfileUri);
            if (debugEnabled) this.log("created tree uri " + fileDoc.getUri().toString());
        }
        // If failed (empty), try single
        if (fileDoc == null || (fileDoc.getUri().toString().endsWith("%3A") && !sp.isEmpty())) {
            tchildFile = DocumentFile.fromSingleUri(this.appContext, cstfileUri);
            this.cacheSingleFileDoc(path, tchildFile, "single doc from tree");
            fileDoc = tchildFile;
            if (debugEnabled) this.log("created single uri " + fileDoc.getUri().toString());
        }
        return fileDoc;
    }

    /**
     * Add single file document to cache.
     *
     * @param path Path to add docFile using
     * @param doc  Single File DocumentFile to save using Path.
     * @param tag  Tag to use for logging
     */
    void cacheSingleFileDoc(String path, DocumentFile doc, String tag) {
        if (debugEnabled) this.log("cache single file doc add (" + tag + ") " + path + " " + doc.getUri());

        synchronized (this.fileDocCache) {
            // Single cache limited, drop the oldest key
            if (this.singleFileDocCache.size() > 250) {
                if (!this.singleFileKeys.contains(path)) {
                    try {
                        // Keys stay in first-insertion order, so eviction drops the oldest added
                        // entry, not the least recently used one.
                        String k = this.singleFileKeys.remove(0);
                        this.singleFileDocCache.remove(k);
                    } catch (Exception ignored) {
                    }
                }
            }
            // Add to single-cache
            this.singleFileDocCache.put(path, doc);
            // Single key cache
            if (!this.singleFileKeys.contains(path))
                this.singleFileKeys.add(path);
            if (debugEnabled) this.log("cache single file doc added (" + tag + ")" + path);
        }
    }

    /**
     * Create folders to reach path and return the last folder.
     *
     * @param path Path to add folders for
     * @return The last DocumentFile Folder in the path, or a direct file for the parent folder
     */
    DocumentFile createFolders(String path) {
        // Folder creation refers to the folder of the path
        String parentPath = FileHelper.getParentDir(path);

        // Check for existing root
        DocumentFile docFile = this.findCachedDoc(parentPath, "createFolders");
        if (docFile != null) {
            this.log("root doc cache found (for createFolders) " + docFile.getUri());
            return docFile;
        } else {
            this.log("root doc cache NOT found (for createFolders) " + parentPath);
        }

        // If both lookups find no tree, the result falls through to a direct File document for the
        // parent, so the return value is never a missing tree result.
        String[] result = this.resolvePathOrPrefix(parentPath, "create folders");
        if (StringUtils.isBlank(result[0])) {
            result = this.resolvePath(parentPath, "create folders");
        }
        String treeUri = result[0];
        String spath = result[1];
        if (!StringUtils.isBlank(treeUri)) {
            DocumentFile treeRootFile = DocumentFile.fromTreeUri(this.appContext, Uri.parse(treeUri));
            spath = this.normalizePath(spath);
            if (debugEnabled) this.log("root doc (create folders) " + treeRootFile.getUri());
            // With creation enabled, every missing segment under the tree root is created in
            // order.
            docFile = this.ensureSubFolders(treeRootFile, spath, parentPath, true);
            if (docFile != null) { return docFile; }
        }
        if (debugEnabled) this.log("no root doc (create folders) " + parentPath);
        new File(parentPath).mkdirs();
        return DocumentFile.fromFile(new File(parentPath));
    }

    /**
     * Build uri for tree including a relativePath that is under the tree root.
     *
     * @param treeRootUri   Tree root uri to use
     * @param relativePath  Path under tree root uri
     * @return              Uri for tree and path
     */
    Uri buildTreeUri(Uri treeRootUri, String relativePath) {
        StringBuilder sb = new StringBuilder();

        sb.setLength(0);
        // Base tree uri
        String uristr = treeRootUri.getEncodedPath();
        sb.append(uristr);
        // If no document segment, add "/document/" segment and the tree's last path segment
        if (!uristr.contains(documentSegment)) {
            sb.append(documentSegment);
            uristr = treeRootUri.getEncodedPath();
            sb.append(FileHelper.getFileName(uristr));
        }
        // Avoid duplicate separators when including relative path
        if (!relativePath.startsWith(separator) && !uristr.endsWith(separator) && !uristr.endsWith("%2F") && !uristr.endsWith("%3A")) {
            sb.append("%2F");
        }
        // Append the relative path (file is included), encoding separators and percent signs
        int len = relativePath.length();
        char c;
        // Only separators and percent signs are escaped, and other characters are appended as
        // given into the encoded path.
        for (int k = 0; k < len; k++) {
            c = relativePath.charAt(k);
            if (c == File.separatorChar) {
                sb.append("%2F");
            } else if (c == '%') {
                sb.append("%25");
            } else {
                sb.append(c);
            }
        }
        // Build uri
        Uri.Builder cstb = new Uri.Builder();
        cstb.scheme(ContentResolver.SCHEME_CONTENT);
        cstb.authority(treeRootUri.getAuthority());
        cstb.encodedPath(sb.toString());
        return cstb.build();
    }

    /**
     * Add document to cache.
     *
     * @param path Path to add docFile using
     * @param doc  DocumentFile to save using Path.
     * @param tag  Tag for logging
     */
    void cacheFileDoc(String path, DocumentFile doc, String tag) {
        log("cache file doc add (" + tag + ")" + path + " " + doc.getUri());

        synchronized (this.fileDocCache) {
            // Folder caching
            if (path.endsWith(separator)) {
                this.folderDocCache.put(path, doc);
                log("cache folder doc added (" + tag + ")" + path);
                // The monitor is reentrant, so calling cacheSingleFileDoc while holding the lock
                // does not block.
                this.cacheSingleFileDoc(path, doc, tag);
            }
            // File cache
            else {
                // File cache limited, drop the oldest key
                if (this.fileDocCache.size() > 250) {
                    if (!fileDocKeys.contains(path)) {
                        try {
                            String k = this.fileDocKeys.remove(0);
                            this.fileDocCache.remove(k);
                        } catch (Exception ignored) {
                        }
                    }
                }
                // Add to cache
                this.fileDocCache.put(path, doc);
                // File key cache
                if (!fileDocKeys.contains(path))
                    fileDocKeys.add(path);
                log("cache file doc added (" + tag + ")" + path);
                this.cacheSingleFileDoc(path, doc, tag);
            }
        }
    }

    /**
     * Add tree uri to cache.
     */
    @Override
    public void addTreeUri(String path, String uri) {
        // Reset caches
        synchronized (this.fileDocCache) {
            this.folderDocCache.clear();
            this.fileDocCache.clear();
            this.fileDocKeys.clear();
            this.singleFileDocCache.clear();
            this.singleFileKeys.clear();
            super.addTreeUri(path, uri);
        }
    }

    /**
     * Find, and optionally create, folders under parent to reach path.
     *
     * @param parentDoc Current parent doc of path
     * @param path      Path to create folders under reference
     * @param docPath   Path used as cache key for the resulting folder
     * @param canCreate If true, missing folders are created
     * @return The last DocumentFile Folder in the path, if the folders exist or are created, or null
     */
    protected DocumentFile ensureSubFolders(DocumentFile parentDoc, String path, String docPath, boolean canCreate) {
        String parentPath = FileHelper.getParentDir(path);
        // A path with no parent folder resolves to parentDoc itself.
        if (StringUtils.isBlank(parentPath)) {
            return parentDoc;
        }

        // Return existing
        String docPathRel = FileHelper.getParentDir(docPath);
        docPathRel = FileHelper.stripFileScheme(docPathRel);
        // The cache key is the parent of docPath and not of path, and the same key is used when
        // the result is stored at the end.
        DocumentFile subDocFile = this.findCachedDoc(docPathRel, "ensureSubFolders");
        if (subDocFile != null) { return subDocFile; }

        // Clean path for processing (strip leading separators)
        final String sep = FileHelper.separator;
        String folderPath = FileHelper.getParentDir(parentPath);
        // Leading separators are stripped so the split gives no leading empty segment. Blank
        // segments inside the path are skipped while walking.
        if (folderPath == null || sep == null || sep.isEmpty() || folderPath.isEmpty())
            folderPath = "";
        else
            while (folderPath.startsWith(sep)) {
                folderPath = folderPath.substring(sep.length());
            }

        String[] segments = StringUtils.split(folderPath, FileHelper.separator);

        // Find last content path element
        int endIndex = segments.length - 1;
        // Trailing blank segments are ignored so a trailing separator does not count as a folder.
        while (endIndex >= 0 && StringUtils.isBlank(segments[endIndex])) {
            endIndex--;
        }

        log("creating sub folders *" + endIndex + "(" + segments.length + ") " + parentPath + " " + folderPath);

        DocumentFile previousSubDocFile = parentDoc;

        // Traverse
        for (int i = 0; i <= endIndex; i++) {
            String segment = segments[i];
            log("checking sub folder " + i + "=" + segment + "=");
            if (!StringUtils.isBlank(segment)) {
                subDocFile = previousSubDocFile.findFile(segment);
                if (subDocFile == null || !subDocFile.exists() ) {
                    // If no create, abort
                    if (!canCreate) {
                        log("not creating sub folder " + segment + " in " + previousSubDocFile.getUri().toString());
                        // Without creation the walk stops at the first missing folder and returns
                        // null, so nothing is cached.
                        return null;
                    }
                    // Create subFolder if create enabled
                    log("creating sub folder " + segment + " in " + previousSubDocFile.getUri().toString());
                    subDocFile = previousSubDocFile.createDirectory(segment);
                }
                // If failed (empty), abort
                if (subDocFile == null) {
                    log("failed to create sub folder " + segment + " in " + previousSubDocFile.getUri().toString());
                    return null;
                }
                previousSubDocFile = subDocFile;
            }
        }
        // Cache the last folder
        cacheFileDoc(docPathRel, previousSubDocFile, "ensure sub folders");
        return previousSubDocFile;
    }

}

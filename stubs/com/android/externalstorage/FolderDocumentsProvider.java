// Stand-in for the device's documents provider of its shared storage (authority
// com.android.externalstorage.documents), whose documents the system pickers ACTION_OPEN_DOCUMENT_TREE
// and ACTION_OPEN_DOCUMENT hand back. Backed by one real folder, the root "primary": document id
// "primary:<path under the folder>". It answers what DocumentsContract and the support library's
// DocumentFile ask: the document and children queries, openFile, and the create and delete calls.
// Registered by tests and runs only, never in the app's manifest.
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FolderDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String ROOT = "primary:";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_MIME_TYPE,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_LAST_MODIFIED, Document.COLUMN_FLAGS, Document.COLUMN_SIZE};
    private final File folder;

    public FolderDocumentsProvider(File folder) {
        this.folder = folder.getAbsoluteFile();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    private File file(String documentId) throws FileNotFoundException {
        if (!documentId.startsWith(ROOT)) throw new FileNotFoundException("no such root: " + documentId);
        return new File(folder, documentId.substring(ROOT.length()));
    }

    private String id(File file) {
        String path = file.getAbsolutePath().substring(folder.getPath().length());
        return ROOT + (path.startsWith(File.separator) ? path.substring(1) : path);
    }

    private static String mimeType(File file) {
        // Every file is application/octet-stream here, whatever its name, while the real provider
        // takes the type from the extension.
        return file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream";
    }

    private void addRow(MatrixCursor cursor, File file) {
        boolean dir = file.isDirectory();
        cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, id(file))
                .add(Document.COLUMN_MIME_TYPE, mimeType(file))
                .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                .add(Document.COLUMN_LAST_MODIFIED, file.lastModified())
                .add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE
                        | (dir ? Document.FLAG_DIR_SUPPORTS_CREATE : 0))
                .add(Document.COLUMN_SIZE, dir ? 0 : file.length());
    }

    /** A document (no row when it does not exist), or with ".../children" the documents in a folder. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Selection and sort order are ignored, so children come in listFiles order, which is
        // unspecified.
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        try {
            File file = file(DocumentsContract.getDocumentId(uri));
            if ("children".equals(uri.getLastPathSegment())) {
                File[] children = file.listFiles();
                if (children != null) for (File child : children) addRow(cursor, child);
            } else if (file.exists()) {
                addRow(cursor, file);
            }
        } catch (FileNotFoundException e) {
            // an unknown root holds nothing
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(DocumentsContract.getDocumentId(uri)), ParcelFileDescriptor.parseMode(mode));
    }

    /** DocumentsContract.createDocument and deleteDocument: the document's uri comes as "uri". */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable("uri");
        try {
            File file = file(DocumentsContract.getDocumentId(uri));
            if ("android:deleteDocument".equals(method)) {
                // File.delete fails on a folder that still has contents, where the real provider
                // removes those too.
                if (!file.delete()) throw new FileNotFoundException("cannot delete " + uri);
                return null;
            }
            if (!"android:createDocument".equals(method)) return super.call(method, arg, extras);
            File created = new File(file, extras.getString(Document.COLUMN_DISPLAY_NAME));
            boolean dir = Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE));
            // An existing name makes creation fail here, where the real provider picks a new name
            // by adding a number.
            if (!(dir ? created.mkdir() : created.createNewFile())) throw new IOException("cannot create " + created);
            Bundle out = new Bundle();
            out.putParcelable("uri", DocumentsContract.isTreeUri(uri) ? DocumentsContract.buildDocumentUriUsingTree(uri, id(created))
                    : DocumentsContract.buildDocumentUri(AUTHORITY, id(created)));
            return out;
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    @Override
    public String getType(Uri uri) {
        try {
            File file = file(DocumentsContract.getDocumentId(uri));
            return file.exists() ? mimeType(file) : null;
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("documents are created with createDocument");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("documents are deleted with deleteDocument");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0; // documents have no columns to write here
    }
}

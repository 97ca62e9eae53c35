/*
 * Implements StorageFile over an Android support-library DocumentFile, resolved from a path string
 * through the Storage.instance singleton. Each instance holds the path, the display name and the
 * resolved document. Writing creates the file on demand: openWriter and openOutputStream call
 * ensureExists, which calls createNewFile, and createNewFile builds missing folders and swaps in
 * the newly created document. The stream and writer methods require Storage.instance.initialized,
 * reject directories by isDirectory or a trailing separator, and open the document's content URI
 * through the content resolver.
 */
package app.file;

import android.content.ContentValues;
import android.os.ParcelFileDescriptor;

import com.evvinia.lib.utility.FileHelper;
import com.evvinia.lib.utility.StringUtils;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DocumentFile implements StorageFile
{
	private String path = "";
	private String name = "";
	/**
	 * createNewFile replaces this with the document it creates, so later calls act on the new
	 * file.
	 */
	private android.support.v4.provider.DocumentFile document = null;

	public DocumentFile(String fullPath)
	{
		this.path = fullPath;
		this.name = FileHelper.getFileName(this.path);
		// Looked up without creating it. The result is dereferenced at once, so the lookup must
		// return a document even for a missing path.
		this.document = Storage.instance.getDocumentFile(this.path, false);
		// A directory path without a trailing separator gets one, so the path-based directory
		// checks in the stream methods catch it.
		if (this.document.isDirectory() && !this.path.endsWith(FileHelper.separator))
		{
			Storage.instance.log("new full path, adding sep, file is directory " + this.path);
			this.path = FileHelper.withTrailingSeparator(this.path);
		}
	}

	//path may be dir or full path
	public DocumentFile(String path, String name)
	{
		// Passing null forces a lookup of the combined path.
		this(path, name, null);
	}
	
	/**
	 * A non-null existingDoc skips the lookup. clone() uses this to share the same document.
	 */
	DocumentFile(String path, String name, android.support.v4.provider.DocumentFile existingDoc)
	{
		this.path = path;
		// A non-blank name is appended to the path as a child. A blank name leaves the path as
		// given and takes the name from it.
		if (!StringUtils.isBlank(name)) this.path = FileHelper.withTrailingSeparator(path) + name; //combine directory and name
		this.name = StringUtils.isBlank(name) ? FileHelper.getFileName(this.path) : name;
		this.document = existingDoc;
		if (existingDoc == null)
		{
			this.document = Storage.instance.getDocumentFile(this.path, false);
		}
	}

	private boolean ensureExists()
	{
		if (this.document.exists()) return true;
		try
		{
			Storage.instance.log("create new file if not exists " + this.path);
			createNewFile();
		}
		catch (Exception ex)
		{
		}
		return this.document.exists();
	}

	@Override
	public FileWriter openWriter(boolean append) throws IOException
	{
		// MODE_READ_WRITE includes the write bit, so fdMode below is always "w", or "wa" when
		// appending. The file is therefore created first if it is missing.
		int mode = append ? ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_APPEND : ParcelFileDescriptor.MODE_READ_WRITE;
		if (!Storage.instance.initialized) throw new FileNotFoundException("Storage not initialised");
		if (this.document.isDirectory() || this.path.endsWith(FileHelper.separator)) throw new FileNotFoundException("path is a directory");
		String fdMode = (ParcelFileDescriptor.MODE_WRITE_ONLY & mode) == 0 ? "r" : "w";
		if ((mode & ParcelFileDescriptor.MODE_APPEND) != 0) fdMode = fdMode + "a";
		if (!(fdMode.equals("r") || this.ensureExists())) throw new FileNotFoundException("unable to create empty file");
		FileDescriptor fd = Storage.instance.getContentResolver().openFileDescriptor(this.document.getUri(), fdMode).getFileDescriptor();
		return new FileWriter(fd);
	}

	@Override
	public Object clone() throws CloneNotSupportedException
	{
		try
		{
			// The base clone result is discarded. The copy is built with the three-argument
			// constructor, so it shares this document without a new lookup.
			super.clone();
		}
		catch (Exception ex) {};
		return new DocumentFile(this.path, this.name, this.document);
	}

	@Override
	public int compareTo(StorageFile o)
	{
		// Orders by raw path string, so a path with a trailing separator and the same path without
		// one compare unequal.
		return this.path.compareTo(o.getAbsolutePath());
	}

	@Override
	public boolean createNewFile() throws IOException
	{
		if (this.document.exists()) return true;
		Storage.instance.log("creating file " + this.path);
		mkdirs();
		String dir = FileHelper.getParentDir(this.path);
		Storage.instance.log("creating file " + dir + " >> " + this.path);
		// An empty parent directory means there is nowhere to create the file.
		if (dir.isEmpty()) return false;
		// A path that is its own parent is treated as already present.
		if (dir.equals(this.path)) return true;
		Storage.instance.getContentResolver();
		document.getUri();
		// The document that createFolders returns for this path is the folder the file is created
		// in. If it is null, the parent path's document is looked up instead.
		android.support.v4.provider.DocumentFile curDoc = Storage.instance.createFolders(this.path);
		if (curDoc == null) curDoc = ((DocumentFile)getParentFile()).document;
		Storage.instance.log("creating file " + this.name + " , " + "application/octet-stream" + " , " + curDoc.getUri());
		// Creates the file under this.name with a generic binary MIME type.
		curDoc = curDoc.createFile("application/octet-stream", this.name); //create empty file
		if (curDoc != null)
		{
			this.document = curDoc; //update stored document
			Storage.instance.cacheFileDoc(this.path, this.document, "create new file");
			return curDoc.exists();
		}
		return false;
	}

	@Override
	public boolean delete()
	{
		try
		{
			Storage.instance.log("delete " + this.path);
			// Exceptions from the provider are logged and become false.
			return this.document.delete();
		}
		catch (Exception ex)
		{
			Storage.instance.log("delete failed:" + ex.getMessage());
			return false;
		}
	}

	@Override
	public boolean exists()
	{
		return this.document.exists();
	}

	@Override
	public String getAbsolutePath()
	{
		return this.path;
	}

	@Override
	public String getName()
	{
		return this.name;
	}

	@Override
	public StorageFile getParentFile()
	{
		// The trailing separator is trimmed first, so a directory's parent is the level above it.
		// With "/", "/a/b/" gives "/a/" and "/a/b/c.txt" gives "/a/b/". A path with no separator
		// gives an empty parent path.
		String trimmed = StringUtils.trimSuffix(this.path, FileHelper.separator);
		int pos = trimmed.lastIndexOf(FileHelper.separator);
		String parentPath = pos < 0 ? "" : trimmed.substring(0, pos + 1);
		return new DocumentFile(parentPath);
	}

	@Override
	public long lastModified()
	{
		return this.document.lastModified();
	}

	@Override
	public long length()
	{
		return this.document.length();
	}

	@Override
	public InputStream openInputStream()
			throws FileNotFoundException
	{
		if (!Storage.instance.initialized) throw new FileNotFoundException("Storage not initialised");
		if (this.document.isDirectory() || this.path.endsWith(FileHelper.separator)) throw new FileNotFoundException("path is a directory");
		return Storage.instance.getContentResolver().openInputStream(this.document.getUri());
	}

	@Override
	public boolean mkdirs()
	{
		Storage.instance.log("mkdirs " + this.path );
		return Storage.instance.createFolders(this.path) != null;
	}

	@Override
	public boolean setLastModified(long value)
	{
		try
		{
			// First tries a plain java.io.File on the path. This counts only if the document then
			// reports the same time.
			if (new File(this.path).setLastModified(value) && lastModified() == value) return true; //in case it works
		}
		catch (Exception ex) {}
		try
		{
			if (!Storage.instance.initialized) return false;
			ContentValues values = new ContentValues();
			// Otherwise updates the provider's last_modified column through the content resolver.
			// It succeeds only if the document reads back the requested value.
			values.put("last_modified", Long.valueOf(value));
			int nRows = Storage.instance.getContentResolver().update(this.document.getUri(), values, null, null);
			Storage.instance.log("timestamp updated *" + nRows);
			return lastModified() == value;
		}
		catch (Exception ex)
		{
			Storage.instance.log("timestamp updated error: " + ex.getMessage());
		}
		return false;
	}

	@Override
	public OutputStream openOutputStream()
		throws FileNotFoundException
	{
		if (!Storage.instance.initialized) throw new FileNotFoundException("Storage not initialised");
		if (this.document.isDirectory() || this.path.endsWith(FileHelper.separator)) throw new FileNotFoundException("path is a directory");
		// Unlike openInputStream, this creates a missing file before opening the stream.
		if (!this.ensureExists()) throw new FileNotFoundException("unable to create empty file");
		return Storage.instance.getContentResolver().openOutputStream(this.document.getUri());
	}

	@Override
	public String toString()
	{
		return this.path;
	}

}

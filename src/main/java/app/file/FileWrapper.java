/*
 * Adapts java.io.File to the StorageFile interface by holding one File, fixed at construction, and
 * passing most calls straight to it. Streams and writers it opens belong to the caller to close.
 * Instances sort and print by absolute path.
 */
package app.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileWrapper implements StorageFile
	{
	private File file = null;

	public FileWrapper(String path)
		{
		this.file = new File(path);
		}

	/**
	 * With append true, writing continues after the existing content; with false, the file is
	 * truncated first.
	 */
	@Override
	public FileWriter openWriter(boolean append) throws IOException
		{
		return new FileWriter(this.file, append);
		}

	/**
	 * Orders by String.compareTo on absolute paths, so the order is lexicographic and
	 * case-sensitive: /data/a.txt sorts before /data/b.txt.
	 */
	@Override
	public int compareTo(StorageFile f)
		{
		return getAbsolutePath().compareTo(f.getAbsolutePath());
		}

	@Override
	public boolean createNewFile() throws IOException
		{
		return this.file.createNewFile();
		}

	@Override
	public boolean delete()
		{
		return this.file.delete();
		}

	@Override
	public boolean exists()
		{
		return this.file.exists();
		}

	@Override
	public String getAbsolutePath()
		{
		return this.file.getAbsolutePath();
		}

	@Override
	public String getName()
		{
		return this.file.getName();
		}

	@Override
	public StorageFile getParentFile()
		{
		return new FileWrapper(this.file.getParent());
		}

	@Override
	public long lastModified()
		{
		return this.file.lastModified();
		}

	@Override
	public long length()
		{
		return this.file.length();
		}

	@Override
	public InputStream openInputStream() throws FileNotFoundException
		{
		return new FileInputStream(this.file);
		}

	/**
	 * File.mkdirs returns false when the path already exists, so an existing path is reported as
	 * success here; otherwise any missing parent directories are created as well.
	 */
	@Override
	public boolean mkdirs()
		{
		if (this.file.exists())
			return true;

		return this.file.mkdirs();
		}

	@Override
	public OutputStream openOutputStream() throws FileNotFoundException
		{
		return new FileOutputStream(this.file);
		}

	@Override
	public String toString()
		{
		return getAbsolutePath();
		}

	@Override
	public boolean setLastModified(long time)
		{
		return false;
		}

	/**
	 * Resolves name as a child of the path directory, as new File(parent, child) does.
	 */
	public FileWrapper(String path, String name)
		{
		this.file = new File(path, name);
		}
	}

// EOF

/*
 * Declares the file operations the app performs on storage, so callers can create, read, write,
 * date and delete files through one type. DocumentFile implements it over Android document URIs
 * and orders files by path.
 */
package app.file;

import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface StorageFile extends Comparable<StorageFile>
{
	boolean createNewFile() throws Exception;
	boolean delete();
	boolean exists();
	boolean mkdirs();
	String getAbsolutePath();
	String getName();
	StorageFile getParentFile();
	long lastModified();
	long length();
	boolean setLastModified(long value);
	InputStream openInputStream() throws FileNotFoundException;
	OutputStream openOutputStream() throws FileNotFoundException;
	FileWriter openWriter(boolean append) throws IOException;
}

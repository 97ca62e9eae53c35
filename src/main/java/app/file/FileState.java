/*
 * Exposes the shared Storage instance as the resolver used for file access.
 */
package app.file;

// Holds the storage resolver whose flags are set at start-up.
public class FileState {
    public static final Storage resolver = Storage.instance;
}

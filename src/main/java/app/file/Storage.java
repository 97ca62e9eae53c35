/*
 * One shared SafDocCache instance, plus a routing flag that starts off false.
 */
package app.file;

// The app's one SAF document cache.
public class Storage extends SafDocCache {
    public static final Storage instance = new Storage();

    // Set at start-up: non-internal paths go through SAF.
    public boolean safOverride = false;
}

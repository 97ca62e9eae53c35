/*
 * A provider that keeps every base hook as it is, so it creates no banner and never shows an
 * interstitial.
 */
package app.ads;

/** A provider with no network behind it: it shows nothing. */
public class EmptyAdvert extends AdvertBase {
    public EmptyAdvert() {
        networkTag = "EMPTY";
    }
}

// Stand-in for the AdMob ad network provider (no SDK here): it shows nothing.
package app.ads;

public class AdMobAdvert extends AdvertBase {
    public AdMobAdvert() {
        networkTag = "ADMOB";
    }
}

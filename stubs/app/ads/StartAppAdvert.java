// Stand-in for the StartApp ad network provider (no SDK here): it shows nothing.
package app.ads;

public class StartAppAdvert extends AdvertBase {
    public StartAppAdvert() {
        networkTag = "STARTAPP";
    }
}

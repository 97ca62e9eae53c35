// Stand-in for the InMobi ad network provider (no SDK here): it shows nothing.
package app.ads;

public class InMobiAdvert extends AdvertBase {
    public InMobiAdvert() {
        networkTag = "INMOBI";
    }
}

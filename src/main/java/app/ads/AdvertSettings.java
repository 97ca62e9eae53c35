/*
 * Tracks which provider is being tried and which one served. resetCounts(true) also rewinds the
 * search to the first provider, while resetState and resetCounts(false) only forget the one that
 * served.
 */
package app.ads;

import android.content.Context;

/** Banner or interstitial selection: providerIndex is the index of the active provider tried, currentAdvert the one that served. */
class AdvertSettings {
    int providerIndex;
    AdvertBase currentAdvert;


    void resetState(Context context) {
        currentAdvert = null;
    }


    void resetCounts(boolean all) {
        currentAdvert = null;

        if (all)
            providerIndex = 0;
    }
}

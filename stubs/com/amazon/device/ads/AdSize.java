// Stand-in for Amazon Mobile Ads' AdSize.
package com.amazon.device.ads;

public class AdSize {
    public static final AdSize SIZE_320x50 = new AdSize();
    public static final AdSize SIZE_AUTO = new AdSize();
}

// Stand-in for Amazon Mobile Ads' AdTargetingOptions.
package com.amazon.device.ads;

public class AdTargetingOptions {
}

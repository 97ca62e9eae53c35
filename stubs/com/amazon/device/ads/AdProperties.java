// Stand-in for Amazon Mobile Ads' AdProperties (a type only).
package com.amazon.device.ads;

public class AdProperties {
}

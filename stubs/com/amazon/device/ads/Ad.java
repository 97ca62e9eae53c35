// Stand-in for Amazon Mobile Ads' Ad (a type only).
package com.amazon.device.ads;

public interface Ad {
}

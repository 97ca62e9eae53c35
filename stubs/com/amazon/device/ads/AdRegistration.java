// Stand-in for Amazon Mobile Ads' AdRegistration: registers nothing.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration {
    public static void enableLogging(boolean enable) {
    }

    public static void enableTesting(boolean enable) {
    }

    public static void setAppKey(String key) {
    }

    public static void registerApp(Context context) {
    }
}

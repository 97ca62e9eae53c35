// Stand-in for Google Play Billing's SkuDetails: c() sku, d() title, a() description, b() price; derived from the sku.
package com.android.billingclient.api;

public class SkuDetails {
    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String a() {
        return sku;
    }

    public String b() {
        return "1.00";
    }

    public String c() {
        return sku;
    }

    public String d() {
        return sku;
    }
}

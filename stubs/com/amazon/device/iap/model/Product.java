// Stand-in for Amazon In-App Purchasing's Product: title and description are the sku, the price a fixed text.
package com.amazon.device.iap.model;

public class Product {
    private final String sku;

    public Product(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return sku;
    }

    public String getDescription() {
        return sku;
    }

    public String getPrice() {
        return "1.00";
    }

    public String getSmallIconUrl() {
        return "";
    }
}

// Stand-in for Amazon In-App Purchasing's Receipt.
package com.amazon.device.iap.model;

import java.util.Date;

public class Receipt {
    private final String sku;
    private final Date purchaseDate = new Date();

    public Receipt(String sku) {
        this.sku = sku;
    }

    public String getReceiptId() {
        return "receipt." + sku;
    }

    public String getSku() {
        return sku;
    }

    public Date getPurchaseDate() {
        return purchaseDate;
    }

    public Date getCancelDate() {
        return null;
    }

    /**
     * Never canceled here, while the store can mark a receipt canceled.
     */
    public boolean isCanceled() {
        return false;
    }
}

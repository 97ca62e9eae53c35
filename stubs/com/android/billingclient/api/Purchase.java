// Stand-in for Google Play Billing's Purchase: e() token, f() sku, b() payload, g() acknowledged.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String sku;
    private final AccountIdentifiers accountIdentifiers;
    private final long purchaseTime = System.currentTimeMillis();

    Purchase(String sku, AccountIdentifiers accountIdentifiers) {
        this.sku = sku;
        this.accountIdentifiers = accountIdentifiers;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    /**
     * Always 1, which Purchase.PurchaseState names PURCHASED, while a real purchase may also be
     * pending.
     */
    public int getPurchaseState() {
        return 1;
    }

    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }

    public String e() {
        return "token." + sku;
    }

    public String f() {
        return sku;
    }

    public String b() {
        return "";
    }

    /**
     * Never acknowledged here, even after consuming.
     */
    public boolean g() {
        return false;
    }

    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchasesList;

        PurchasesResult(BillingResult billingResult, List<Purchase> purchasesList) {
            this.billingResult = billingResult;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return billingResult.getResponseCode();
        }

        public BillingResult getBillingResult() {
            return billingResult;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}

// Stand-in for Google Play Billing's BillingClient: answers unpaid; only a test may call setPaidForTest(sku) to mark a sku paid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {
    private static final Set<String> paidSkus = new HashSet<>();
    private PurchasesUpdatedListener listener;

    public static synchronized void setPaidForTest(String sku) {
        paidSkus.add(sku);
    }

    static synchronized boolean isPaid(String sku) {
        return paidSkus.contains(sku);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            BillingClient client = new BillingClient();
            client.listener = listener;
            return client;
        }
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Setup always succeeds inside this call, and onBillingServiceDisconnected is never
        // called, while the real client connects to the Play service later.
        stateListener.onBillingSetupFinished(new BillingResult(0));
    }

    public void endConnection() {
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener detailsListener) {
        List<SkuDetails> list = new ArrayList<>();
        for (String sku : params.skus)
            list.add(new SkuDetails(sku));
        detailsListener.onSkuDetailsResponse(new BillingResult(0), list);
    }

    public Purchase.PurchasesResult queryPurchases(String type) {
        List<Purchase> list = new ArrayList<>();
        synchronized (BillingClient.class) {
            for (String sku : paidSkus)
                list.add(new Purchase(sku, null));
        }
        return new Purchase.PurchasesResult(new BillingResult(0), list);
    }

    /**
     * The purchase outcome reaches the listener before this returns, while the real call only
     * starts the purchase screen.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.c();
        if (!isPaid(sku)) {
            listener.onPurchasesUpdated(new BillingResult(1), null);
            return new BillingResult(1);
        }
        listener.onPurchasesUpdated(new BillingResult(0), Collections.singletonList(new Purchase(sku, new AccountIdentifiers(params.accountId, params.profileId))));
        return new BillingResult(0);
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        consumeListener.onConsumeResponse(new BillingResult(0), params.purchaseToken);
    }
}

// Stand-in for Google Play Billing's BillingFlowParams: a() account id, b() profile id.
package com.android.billingclient.api;

public class BillingFlowParams {
    SkuDetails skuDetails;
    String accountId;
    String profileId;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams params = new BillingFlowParams();

        public Builder setSkuDetails(SkuDetails skuDetails) {
            params.skuDetails = skuDetails;
            return this;
        }

        public Builder a(String accountId) {
            params.accountId = accountId;
            return this;
        }

        public Builder b(String profileId) {
            params.profileId = profileId;
            return this;
        }

        /**
         * Unlike Play Billing, build hands back one shared instance that later setters change.
         */
        public BillingFlowParams build() {
            return params;
        }
    }
}

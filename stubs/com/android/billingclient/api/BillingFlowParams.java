// Stand-in for Google Play Billing's BillingFlowParams (com.android.billingclient:billing, not served on Maven
// Central). Shrunk names as the code calls them: b() = newBuilder; Builder b() = setSkuDetails, a() = build.
package com.android.billingclient.api;

public class BillingFlowParams {
    final SkuDetails skuDetails;

    private BillingFlowParams(SkuDetails skuDetails) {
        this.skuDetails = skuDetails;
    }

    public static Builder b() {
        return new Builder();
    }

    public static class Builder {
        private SkuDetails skuDetails;

        public Builder b(SkuDetails details) {
            this.skuDetails = details;
            return this;
        }

        public BillingFlowParams a() {
            if (skuDetails == null) {
                throw new IllegalArgumentException("SkuDetails must be set");
            }
            return new BillingFlowParams(skuDetails);
        }
    }
}

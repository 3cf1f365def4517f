// Stand-in for Google Play Billing's SkuDetailsParams (com.android.billingclient:billing, not served on Maven
// Central). Shrunk names as the code calls them: c() = newBuilder; Builder b() = setSkusList, c() = setType,
// a() = build.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class SkuDetailsParams {
    final String skuType;
    final List<String> skus;

    private SkuDetailsParams(String skuType, List<String> skus) {
        this.skuType = skuType;
        this.skus = skus;
    }

    public static Builder c() {
        return new Builder();
    }

    public static class Builder {
        private String skuType;
        private List<String> skus;

        public Builder b(List<String> skusList) {
            this.skus = new ArrayList<>(skusList);
            return this;
        }

        public Builder c(String type) {
            this.skuType = type;
            return this;
        }

        public SkuDetailsParams a() {
            if (skuType == null) {
                throw new IllegalArgumentException("SKU type must be set");
            }
            if (skus == null) {
                throw new IllegalArgumentException("SKU list must be set");
            }
            return new SkuDetailsParams(skuType, skus);
        }
    }
}

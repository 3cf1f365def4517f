// Stand-in for Google Play Billing's SkuDetails (com.android.billingclient:billing, not served on Maven Central).
// Shrunk names as the code calls them: b() = getPriceAmountMicros, c() = getPriceCurrencyCode, d() = getSku,
// e() = getSubscriptionPeriod.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    /**
     * Any JSON object is accepted here, whereas the Play Billing SkuDetails constructor throws
     * IllegalArgumentException when productId or type is empty.
     */
    public SkuDetails(String originalJson) throws JSONException {
        this.originalJson = originalJson;
        this.json = new JSONObject(originalJson);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public long b() {
        return json.optLong("price_amount_micros");
    }

    public String c() {
        return json.optString("price_currency_code");
    }

    public String d() {
        return getSku();
    }

    public String e() {
        return json.optString("subscriptionPeriod");
    }

    String getType() {
        return json.optString("type");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SkuDetails && originalJson.equals(((SkuDetails) o).originalJson);
    }

    @Override
    public int hashCode() {
        return originalJson.hashCode();
    }

    @Override
    public String toString() {
        return "SkuDetails: " + originalJson;
    }
}

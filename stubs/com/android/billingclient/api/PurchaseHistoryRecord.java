// Stand-in for Google Play Billing's PurchaseHistoryRecord (com.android.billingclient:billing, not served on Maven
// Central). Plain and shrunk names as the code calls them (b() = getPurchaseTime, c() = getPurchaseToken,
// d() = getSignature, e() = getSkus).
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class PurchaseHistoryRecord {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public PurchaseHistoryRecord(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getPurchaseToken() {
        return json.optString("token", json.optString("purchaseToken"));
    }

    public ArrayList<String> getSkus() {
        return Purchase.skusOf(json);
    }

    /** The first SKU of this record. */
    public String getSku() {
        List<String> skus = getSkus();
        return skus.isEmpty() ? "" : skus.get(0);
    }

    public long b() {
        return json.optLong("purchaseTime");
    }

    public String c() {
        return getPurchaseToken();
    }

    public String d() {
        return signature;
    }

    public ArrayList<String> e() {
        return getSkus();
    }

    @Override
    public String toString() {
        return "PurchaseHistoryRecord. Json: " + originalJson;
    }
}

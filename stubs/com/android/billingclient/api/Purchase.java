// Stand-in for Google Play Billing's Purchase (com.android.billingclient:billing, not served on Maven Central).
// A purchase is its Play JSON plus signature; the code calls both plain and shrunk names (a() = getOrderId,
// b() = getOriginalJson, d() = getPurchaseTime, e() = getPurchaseToken, g() = getSkus, h() = isAcknowledged,
// i() = isAutoRenewing).
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Purchase {
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String originalJson, String signature) throws JSONException {
        this.originalJson = originalJson;
        this.signature = signature;
        this.json = new JSONObject(originalJson);
    }

    public String getOrderId() {
        return json.optString("orderId");
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }

    public String getPurchaseToken() {
        return json.optString("token", json.optString("purchaseToken"));
    }

    public long getPurchaseTime() {
        return json.optLong("purchaseTime");
    }

    /** 1 = purchased, 2 = pending (Play stores 4 for pending), 0 = unspecified. */
    public int getPurchaseState() {
        switch (json.optInt("purchaseState", 1)) {
            case 4:
                return 2;
            case 0:
            case 1:
                return 1;
            default:
                return 0;
        }
    }

    public boolean isAcknowledged() {
        return json.optBoolean("acknowledged", true);
    }

    public boolean isAutoRenewing() {
        return json.optBoolean("autoRenewing");
    }

    public ArrayList<String> getSkus() {
        return skusOf(json);
    }

    /** The first SKU of this purchase. */
    public String getSku() {
        List<String> skus = getSkus();
        return skus.isEmpty() ? "" : skus.get(0);
    }

    public String a() {
        return getOrderId();
    }

    public String b() {
        return getOriginalJson();
    }

    public long d() {
        return getPurchaseTime();
    }

    public String e() {
        return getPurchaseToken();
    }

    public ArrayList<String> g() {
        return getSkus();
    }

    public boolean h() {
        return isAcknowledged();
    }

    public boolean i() {
        return isAutoRenewing();
    }

    static ArrayList<String> skusOf(JSONObject json) {
        ArrayList<String> skus = new ArrayList<>();
        JSONArray ids = json.optJSONArray("productIds");
        if (ids != null) {
            for (int i = 0; i < ids.length(); i++) {
                skus.add(ids.optString(i));
            }
        } else if (json.has("productId")) {
            skus.add(json.optString("productId"));
        }
        return skus;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Purchase && originalJson.equals(((Purchase) o).originalJson)
                && String.valueOf(signature).equals(String.valueOf(((Purchase) o).signature));
    }

    @Override
    public int hashCode() {
        return originalJson.hashCode();
    }

    @Override
    public String toString() {
        return "Purchase. Json: " + originalJson;
    }

    /** The result of a synchronous purchases query (a() = getBillingResult, b() = getPurchasesList, c() = getResponseCode). */
    public static class PurchasesResult {
        private final BillingResult billingResult;
        private final List<Purchase> purchases;

        public PurchasesResult(BillingResult billingResult, List<Purchase> purchases) {
            this.billingResult = billingResult;
            this.purchases = purchases;
        }

        public BillingResult a() {
            return billingResult;
        }

        public List<Purchase> b() {
            return purchases;
        }

        public int c() {
            return billingResult.getResponseCode();
        }
    }
}

/*
 * Builds the verify request body from either a live Purchase or a history record, always with this
 * app's package name. The sku is written under the JSON name "subscriptionId". equals and hashCode
 * cover all four fields, so two infos with the same token and order compare equal and can be
 * deduplicated in sets. toString leaves out the token.
 */
package model;

import android.content.Context;

import androidx.annotation.NonNull;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/**
 * The body of a purchase web service verify request: which app's purchase of which product, by
 * its token and order ID. Kept as JSON in preferences for subscriptions that did not reach the
 * server.
 */
public class PurchaseInfo {
    @SerializedName("packageName")
    @Expose
    private final String packageName;
    @SerializedName("subscriptionId")
    @Expose
    private final String sku;
    @SerializedName("token")
    @Expose
    private final String token;
    @SerializedName("orderId")
    @Expose
    private final String orderId;

    public PurchaseInfo(String packageName, String sku, String token, String orderId) {
        this.packageName = packageName;
        this.sku = sku;
        this.token = token;
        this.orderId = orderId;
    }

    public static PurchaseInfo fromPurchase(@NonNull Context context, @NonNull Purchase purchase) {
        // The first element of g() becomes the sku, e() the token and a() the order ID. A purchase
        // whose g() is empty therefore throws on get(0).
        return new PurchaseInfo(context.getPackageName(), purchase.g().get(0), purchase.e(), purchase.a());
    }

    /**
     * A history record carries no order ID of its own; it is read from the record's JSON when
     * there.
     */
    public static PurchaseInfo fromHistory(@NonNull Context context, @NonNull PurchaseHistoryRecord record) {
        String orderId;
        try {
            // optString gives an empty string for a missing key, which is the same result the
            // catch gives for JSON that does not parse.
            orderId = new JSONObject(record.getOriginalJson()).optString("orderId");
        } catch (JSONException e) {
            orderId = "";
        }
        return new PurchaseInfo(context.getPackageName(), record.e().get(0), record.c(), orderId);
    }

    public String getOrderId() {
        return orderId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof PurchaseInfo)) return false;
        PurchaseInfo that = (PurchaseInfo) o;
        return Objects.equals(packageName, that.packageName) && Objects.equals(sku, that.sku)
                && Objects.equals(token, that.token) && Objects.equals(orderId, that.orderId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, sku, token, orderId);
    }

    @Override
    public String toString() {
        // The token is left out of the text, so logging an info does not print it.
        return "PurchaseInfo{packageName=" + packageName + ", sku=" + sku + ", orderId=" + orderId + "}";
    }
}

/*
 * Holds the four values that identify a billing purchase and converts them to and from JSON with
 * Gson. Instances come from JSON text, a Purchase, or a PurchaseHistoryRecord, which leaves the
 * order id null. Equality and hashing depend only on orderID.
 */
package com.valsalor.analyticsmodule.requests;

import android.content.Context;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class PurchaseDetailsRequest {
    private static final Gson gson = new Gson();
    /**
     * Lets the shared Gson instance deserialize straight into this class in from(String).
     */
    private static final Type typeToken = new TypeToken<PurchaseDetailsRequest>() {}.getType();

    @Expose
    @SerializedName("packageName")
    private String packageName;

    @Expose
    @SerializedName("sku")
    private String sku;

    @Expose
    @SerializedName("purchaseToken")
    private String purchaseToken;

    @Expose
    @SerializedName("orderID")
    private String orderID;

    public PurchaseDetailsRequest(String packageName, String sku, String purchaseToken, String orderID) {
        this.packageName = packageName;
        this.sku = sku;
        this.purchaseToken = purchaseToken;
        this.orderID = orderID;
    }

    /**
     * Parses JSON such as dump produces, matching keys by the SerializedName values.
     */
    public static PurchaseDetailsRequest from(String from) {
        return gson.fromJson(from, typeToken);
    }

    public static PurchaseDetailsRequest from(Context context, Purchase purchase) {
        return new PurchaseDetailsRequest(context.getPackageName(), purchase.getSku(), purchase.getPurchaseToken(), purchase.getOrderId());
    }

    public static PurchaseDetailsRequest from(Context context, PurchaseHistoryRecord purchase) {
        // History records get a null orderID, so under equals they all match each other and share
        // hash code 0.
        return new PurchaseDetailsRequest(context.getPackageName(), purchase.getSku(), purchase.getPurchaseToken(), null);
    }

    public String dump() {
        // Creates a new pretty-printing Gson on each call; the output is multi-line JSON keyed by
        // the serialized names.
        return new GsonBuilder().setPrettyPrinting().create().toJson(this);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof PurchaseDetailsRequest)) return false;
        PurchaseDetailsRequest pr = (PurchaseDetailsRequest) obj;
        // Two requests with the same orderID are equal even when sku or token differ, and two with
        // null orderIDs are equal as well.
        return orderID != null ? orderID.equals(pr.orderID) : pr.orderID == null;
    }

    public String getOrderID() {
        return orderID;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    @Override
    public int hashCode() {
        return orderID != null ? orderID.hashCode() : 0;
    }
}

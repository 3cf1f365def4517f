/*
 * Receives the billing library's acknowledgement result for one purchase and logs it when it
 * succeeds. It then releases the purchase token that AcknowledgePurchaseTask reserved in the
 * manager's trackedSkus and passes the result unchanged to the caller's listener.
 */
package com.syvano.purchases;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import billing.AckResponseListener;

import app.util2.Logger;

class AcknowledgePurchaseCallback implements AckResponseListener {
    final AcknowledgePurchaseTask parent;
    final Purchase purchase;
    final AckResponseListener callback;

    @Override
    public void onAckResponse(@NonNull BillingResult result) {
        if (result.getResponseCode() == 0) {
            // Code 0 is the billing library's success code. Only the first SKU is logged, so the
            // purchase must have at least one SKU.
            Logger.info("BGNPurchaseModule", "Purchase acknowledged with sku: " + purchase.getSkus().get(0));
        }
        // The token is removed on every response, success or not, so a later acknowledgement of
        // the same purchase is no longer blocked.
        parent.manager.trackedSkus.remove(purchase.getPurchaseToken());
        callback.onAckResponse(result);
    }

    AcknowledgePurchaseCallback(AcknowledgePurchaseTask ackTask, Purchase purchase, AckResponseListener callback) {
        this.parent = ackTask;
        this.purchase = purchase;
        this.callback = callback;
    }
}

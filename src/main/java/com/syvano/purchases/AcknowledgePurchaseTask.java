/*
 * Starts a billing acknowledgement for one purchase, and refuses a second one for the same
 * purchase token while the first is still in flight. The token is added to the manager's
 * trackedSkus before the request goes out. AcknowledgePurchaseCallback removes it when the library
 * responds. Despite its name, trackedSkus holds purchase tokens, not SKUs.
 */
package com.syvano.purchases;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import billing.AckParams;
import billing.AckResponseListener;

import app.util2.CollectionUtils;
import app.util2.Logger;
import app.util2.ThrowableSource;

class AcknowledgePurchaseTask extends ThrowableSource {
    final Purchase purchase;
    final PurchaseManager2 manager;
    final AckResponseListener callback;

    private void acknowledge(Purchase purchase, AckResponseListener acknowledgeInternalCallback, BillingClient billingClient) {
        billingClient.acknowledgePurchase(AckParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build(), new AcknowledgePurchaseCallback(this, purchase, acknowledgeInternalCallback));
    }

    @Override
    public void execute() {
        // A duplicate request is dropped without calling its listener. In debuggable builds a
        // stack trace is logged to show where the duplicate came from.
        if (manager.trackedSkus.contains(purchase.getPurchaseToken())) {
            if (CollectionUtils.isDebuggable()) {
                Logger.error("BGNPurchaseModule", "Preventing multiple acknowledgements for the same purchase while one is in progress.", new Throwable());
            }
        } else {
            // The token is reserved before the client call, so a second execute that arrives
            // before the response already sees it.
            manager.trackedSkus.add(purchase.getPurchaseToken());
            Logger.info("BGNPurchaseModule", "Acknowledging purchase with sku: " + purchase.getSkus().get(0));
            manager.runWithClient(client -> {
                acknowledge(purchase, callback, client);
            });
        }
    }

    AcknowledgePurchaseTask(PurchaseManager2 manager, Purchase purchase, AckResponseListener callback) {
        this.manager = manager;
        this.purchase = purchase;
        this.callback = callback;
    }
}

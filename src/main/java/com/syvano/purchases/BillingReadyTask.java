/*
 * Second stage of a purchase: once the shared billing client is fully ready, it launches the
 * purchase flow for the index and overlay held by the BuyProductTask that created it. Until then,
 * and after any error, it puts itself back on the manager's task executor.
 */
package com.syvano.purchases;

import androidx.annotation.Nullable;

import com.android.billingclient.api.SkuDetails;

import app.billing2.BillingManager;

import overlay.OverlayAware;

import app.util2.ThrowableSource;

class BillingReadyTask extends ThrowableSource {
    final BuyProductTask buyTask;
    final SkuDetails details;

    private static Boolean launchBillingFlow(OverlayAware overlay, int index, BillingManager client) {
        return client.launchPurchase(overlay, index);
    }

    @Override
    public void execute() {
        // Not ready yet, so the task goes back on the executor to try again later.
        if (PurchaseManager.isClientAllReady()) {
            // launched is false when no client is available, and then no tracking event is
            // recorded.
            boolean launched = PurchaseManager.withClientOr(client -> launchBillingFlow(buyTask.overlay, buyTask.index, client), false);

            // After a launch, the SKU type name becomes the last redirect event and is queued as a
            // tracking event, and the SKU is kept as the pending one.
            if (launched) {
                PurchaseManager.lastRedirectEvent = PurchaseManager.getSkuTypeName(details.d());
                PurchaseManager.pendingSkuName = details.d();
                PurchaseManager.addTrackingEvent(PurchaseManager.lastRedirectEvent);
            }
        } else {
            PurchaseManager.getTaskExecutor().schedule(true, this);
        }
    }

    @Override
    public void onError(@Nullable Exception e) {
        PurchaseManager.getTaskExecutor().schedule(true, this);
    }

    BillingReadyTask(BuyProductTask buyTask, SkuDetails details) {
        this.buyTask = buyTask;
        this.details = details;
    }
}

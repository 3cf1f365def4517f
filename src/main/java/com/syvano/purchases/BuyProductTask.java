/*
 * First stage of a purchase: looks up the SKU details for an index from the billing client and
 * checks that the overlay can still show a dialog. It starts client initialisation if needed, then
 * hands off to a BillingReadyTask that waits for readiness and launches the flow.
 */
package com.syvano.purchases;

import androidx.annotation.Nullable;

import com.android.billingclient.api.SkuDetails;

import app.billing2.BillingManager;

import overlay.OverlayAware;

import app.util2.CollectionUtils;
import app.util2.Logger;
import app.util2.ThrowableSource;

class BuyProductTask extends ThrowableSource {
    final int index;
    final OverlayAware overlay;

    private static SkuDetails getSkuDetails(int index, BillingManager client) {
        return client.getSkuDetailsForFlag(index);
    }

    @Override
    public void execute() {
        SkuDetails skuDetails = PurchaseManager.fromClient(client -> getSkuDetails(index, client));

        // A null result ends the task without scheduling a retry.
        if (skuDetails == null) {
            Logger.debug("BGNPurchasesManager", "Sku details are still null, returning.");
            return;
        }

        Logger.debug("BGNPurchasesManager", "Buy method called with sku: " + skuDetails.d());

        if (!PurchaseManager.canShowDialog(overlay)) {
            Logger.warnWithCause("BGNPurchasesManager", "Activity is not valid, skipping processing. Dumping stack trace.", CollectionUtils.isDebuggable() ? new Throwable() : null);
            return;
        }

        // Initialisation is only started here; the purchase waits in BillingReadyTask, which keeps
        // rescheduling itself until the client is ready.
        if (!PurchaseManager.isClientAllReady()) {
            PurchaseManager.startInitTask(overlay.getActivity().getApplication());
            Logger.warn("BGNPurchasesManager", "Billing client is not ready, waiting for initialization.");
        }

        PurchaseManager.getTaskExecutor().schedule(true, new BillingReadyTask(this, skuDetails));
    }

    @Override
    public void onError(@Nullable Exception error) {
        // On failure this task is cancelled rather than retried.
        PurchaseManager.getTaskExecutor().cancel(true, this);
    }

    BuyProductTask(int timeoutMs, int index, OverlayAware overlay) {
        super(timeoutMs);
        this.index = index;
        this.overlay = overlay;
    }
}

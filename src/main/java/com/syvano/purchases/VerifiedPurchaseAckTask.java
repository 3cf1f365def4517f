/*
 * Acknowledges a purchase that the server has verified, then reports the outcome through
 * PurchaseManager. Until the manager reports billing as ready, each run asks for a connection and
 * reschedules itself. Every outcome ends with countAcknowledgement for the listener's callbackId:
 * a success, a failed response, or an error thrown inside the task.
 */
package com.syvano.purchases;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.syvano.analytics.BGNAnalytics;

import app.util2.Logger;
import app.util2.ThrowableSource;

class VerifiedPurchaseAckTask extends ThrowableSource {
    final PurchaseVerificationListener parent;
    final Purchase purchase;
    final boolean isTrial;

    VerifiedPurchaseAckTask(PurchaseVerificationListener verificationListener, Purchase purchase, boolean isTrialPurchase) {
        this.parent = verificationListener;
        this.purchase = purchase;
        this.isTrial = isTrialPurchase;
    }

    private void handleAcknowledgeResult(Purchase p, int callbackId, boolean isTrialPurchase, BillingResult result) {
        // Code 0 is success. The purchase is announced and counted, markSubscribedIfNeeded is
        // called, and a trial purchase also sends an analytics event.
        if (result.getResponseCode() == 0) {
            Logger.info("BGNPurchaseModule", "Purchase is acknowledged.");
            // The toast is shown only while isDialogShowing is false.
            if (!parent.manager.isDialogShowing()) {
                PurchaseManager.showToast(parent.manager.application, R.string.purchase_acknowledged_message);
            }
            PurchaseManager.notifyPurchaseAcknowledged(p);
            PurchaseManager.countAcknowledgement(callbackId);
            PurchaseManager.markSubscribedIfNeeded();
            if (isTrialPurchase) {
                BGNAnalytics.event(parent.manager.application, "start_trial_activated").addParam("sku_name", p.getSkus().get(0)).send();
                return;
            }
            return;
        }
        // A failed acknowledgement is still counted, so the callbackId's count advances on this
        // path as well.
        Logger.warning("BGNPurchaseModule", "Purchase is not acknowledged. Code: " + result.getResponseCode() + ", message: " + result.getDebugMessage());
        PurchaseManager.notifyPurchaseNotAcknowledged(p);
        PurchaseManager.countAcknowledgement(callbackId);
    }

    @Override
    public void execute() {
        if (parent.manager.isBillingReady()) {
            Logger.info("BGNPurchaseModule", "Acknowledging purchase...");
            PurchaseManager2 purchaseManager = parent.manager;
            Purchase p = purchase;
            // The purchase and id are read into locals before the asynchronous call, and the
            // listener uses those values.
            int id = parent.callbackId;
            purchaseManager.acknowledgePurchase(p, result -> {
                handleAcknowledgeResult(p, id, isTrial, result);
            });
            return;
        }
        parent.manager.ensureConnected();
        parent.manager.getTaskExecutor().schedule(false, this);
    }

    @Override
    public void onError(@Nullable Exception e) {
        // An error thrown inside the task is reported as code -2 with no message or cause. This
        // keeps it apart from the -1 that PurchaseVerificationListener uses.
        PurchaseManager.notifyError(purchase, -2, null, null);
        PurchaseManager.countAcknowledgement(parent.callbackId);
    }
}

/*
 * Receives the server's verification outcome for one purchase and reports it through
 * PurchaseManager's static notifications. Every outcome except a verified purchase calls
 * countAcknowledgement with the same callbackId. A verified purchase is handed to
 * VerifiedPurchaseAckTask, which does the counting when it finishes or fails. Retry requests are
 * passed to ListenerHelper together with this listener.
 */
package com.syvano.purchases;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;

import app.premium.ListenerHelper;
import model.PurchaseInfo;

import app.util2.Logger;

class PurchaseVerificationListener implements PurchaseTracker.PurchaseVerifyListener {
    final PurchaseManager2 manager;
    /**
     * Passed unchanged to countAcknowledgement on each outcome, and also read by
     * VerifiedPurchaseAckTask.
     */
    final int callbackId;
    final Purchase purchase;

    @Override
    public void onRetryRequired(Exception retryException, PurchaseInfo purchaseInfo) {
        ListenerHelper.handleErrorWithResult(this, retryException, purchaseInfo);
    }

    @Override
    public void onServerError(int errorCode, @NonNull String errorMessage) {
        Logger.warning("BGNPurchaseModule", "Purchase cannot be verified. Code: " + errorCode + ", message: " + errorMessage);
        PurchaseManager.notifyError(purchase, errorCode, errorMessage, null);
        PurchaseManager.countAcknowledgement(callbackId);
    }

    @Override
    public void onRequestFailed(@Nullable Exception e) {
        Logger.error("BGNPurchaseModule", "An internal error happened.", e);
        // A null exception is reported as code -1 with an empty message, so notifyError always
        // receives a non-null message from this path.
        PurchaseManager.notifyError(purchase, -1, e != null ? e.getMessage() : "", e);
        PurchaseManager.countAcknowledgement(callbackId);
    }

    @Override
    public void onPurchaseVerified(@NonNull Purchase p, boolean isTestPurchase, boolean isTrialPurchase) {
        Logger.info("BGNPurchaseModule", "Purchase verified from queryPurchases. Is test purchase: " + isTestPurchase + ", isTrialPurchase: " + isTrialPurchase);
        PurchaseManager.notifyPurchaseVerified(p);
        // The acknowledgement is scheduled rather than run inline, so the task can reschedule
        // itself until the billing client is ready.
        manager.getTaskExecutor().schedule(false, new VerifiedPurchaseAckTask(this, p, isTrialPurchase));
    }

    @Override
    public void onPurchaseNotVerified(@NonNull Purchase p, @NonNull String message) {
        Logger.warning("BGNPurchaseModule", "Purchase has not been verified. Message: " + message);
        PurchaseManager.notifyPurchaseNotVerified(p, message);
        PurchaseManager.countAcknowledgement(callbackId);
    }

    PurchaseVerificationListener(PurchaseManager2 manager, int callbackId, Purchase purchase) {
        this.manager = manager;
        this.callbackId = callbackId;
        this.purchase = purchase;
    }
}

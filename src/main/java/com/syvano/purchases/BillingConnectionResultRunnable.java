/*
 * Handles a billing setup result on the manager's task executor and picks one of three outcomes:
 * connected, billing unavailable, or retry.
 */
package com.syvano.purchases;

import com.android.billingclient.api.BillingResult;

import app.util2.Logger;

class BillingConnectionResultRunnable implements Runnable {
    final BillingConnectionListener parent;
    final BillingResult result;

    private void reconnect() {
        parent.connect(false);
    }

    @Override
    public void run() {
        // On success the retry count is reset, initialized is set, skuRefreshed and reinitializing
        // are cleared, and the tasks queued while disconnected are flushed.
        if (result.getResponseCode() == 0) {
            Logger.info("BGNPurchaseModule", "Billing client connected successfully.");
            parent.retryCount = 0;
            parent.manager.initialized.set(true);
            parent.manager.skuRefreshed.set(false);
            parent.manager.reinitializing.set(false);
            parent.manager.getTaskExecutor().flush();
        } else if (result.getResponseCode() == 3) {
            Logger.warning("BGNPurchaseModule", "Billing client is not present on the device. Not connecting again.");
            parent.manager.connecting.set(true);
            parent.manager.skuRefreshed.set(true);
            parent.manager.initialized.set(false);
        } else {
            Logger.warning("BGNPurchaseModule", "Billing client is not connected, trying to reconnect. Error code: " + result.getResponseCode() + ", debug message: " + result.getDebugMessage());
            // Every other code retries through connect(false). That call counts toward the same
            // limit but never schedules the one-minute delayed reconnect.
            parent.manager.getTaskExecutor().postRetry(() -> {
                reconnect();
            });
        }
    }

    BillingConnectionResultRunnable(BillingConnectionListener parent, BillingResult result) {
        this.parent = parent;
        this.result = result;
    }
}

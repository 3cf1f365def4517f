/*
 * Receives the purchase history response from the billing library and releases the waiting
 * completion. On success it records when the update happened. It then posts the list to
 * PurchaseHistoryRunnable on the task executor.
 */
package com.syvano.purchases;

import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;

import billing.HistoryResponseListener;

import java.util.List;

import app.util2.ThrowableSource;

class PurchaseHistoryListener implements HistoryResponseListener {
    final PurchaseManager2 manager;
    final ThrowableSource completion;

    @Override
    public void onHistoryResponse(@NonNull BillingResult result, @Nullable List<PurchaseHistoryRecord> purchases) {
        ThrowableSource throwableSource = completion;
        // The completion may be null. It is finished before the result is examined, so waiters are
        // released even when the request failed.
        if (throwableSource != null) {
            throwableSource.finish();
        }
        boolean success = true;
        if (result.getResponseCode() != 0) {
            success = false;
        }
        if (success) {
            // elapsedRealtime measures time since boot, so the stored time is not affected by
            // changes to the wall clock.
            manager.lastPurchaseUpdateTime.set(SystemClock.elapsedRealtime());
        }
        manager.getTaskExecutor().post(new PurchaseHistoryRunnable(this, success, purchases, result));
    }

    PurchaseHistoryListener(PurchaseManager2 parent, ThrowableSource runnableTask) {
        this.manager = parent;
        this.completion = runnableTask;
    }
}

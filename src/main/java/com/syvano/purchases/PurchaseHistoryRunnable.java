/*
 * Processes a purchase history result on the task executor. A failed response or a null list is
 * only logged. A usable list has its subscription records removed before the remaining records are
 * sent to the web service.
 */
package com.syvano.purchases;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.syvano.manifest.backupagent.BGNBackupAgent;

import java.util.ArrayList;
import java.util.List;

import app.util2.CollectionUtils;
import app.util2.Logger;

class PurchaseHistoryRunnable implements Runnable {
    final PurchaseHistoryListener parent;
    final boolean success;
    final List<PurchaseHistoryRecord> records;
    final BillingResult result;

    private boolean hasPurchasedSku(PurchaseHistoryRecord item) {
        return parent.manager.isSubscriptionSku(item.getSkus().get(0));
    }

    @Override
    public void run() {
        if (success) {
            if (records != null) {
                // Changes the list delivered by the billing library in place. matched holds the
                // boolean that removeIfSafe returns.
                boolean matched = CollectionUtils.removeIfSafe(records, item -> {
                    return hasPurchasedSku(item);
                });
                // If the filtered list is empty and removeIfSafe returned false, a backup restore
                // is requested instead of an upload. In every other case, a copy of the remaining
                // records is uploaded and purchases are then queried with the flag set.
                if (records.size() == 0 && !matched) {
                    BGNBackupAgent.requestRestoreAsync();
                } else {
                    parent.manager.webService.processPurchaseHistory(parent.manager.application, new ArrayList(records));
                    PurchaseManager.queryPurchasesFlagged(true);
                }
            } else {
                Logger.info("BGNPurchaseModule", "Purchase history response is successful but list was returned null.");
            }
        } else {
            Logger.info("BGNPurchaseModule", "Purchase history record wasn't successful. Code: " + result.getResponseCode() + ", message: " + result.getDebugMessage());
        }
    }

    PurchaseHistoryRunnable(PurchaseHistoryListener parent, boolean success, List<PurchaseHistoryRecord> list, BillingResult result) {
        this.parent = parent;
        this.success = success;
        this.records = list;
        this.result = result;
    }
}

/*
 * Once an activity may be available, decides whether purchases are processed with a verify dialog
 * on screen or without one. Purchases are processed on every path; only the dialog passed to
 * processPurchases changes.
 */
package com.syvano.purchases;

import java.util.List;

import app.billing.ActivityHolder;
import app.premium.ActivityCallback;

import app.util2.Logger;

class VerifyDialogCallback implements ActivityCallback {
    final PurchaseManager2 manager;
    final boolean showDialog;
    final List purchases;

    @Override
    public void onActivityReady(ActivityHolder activityHolder) {
        // With no holder, a detached activity, or a caller that did not ask for the dialog, the
        // purchases are processed with no dialog.
        if (activityHolder == null || !activityHolder.isAttached() || !showDialog) {
            manager.processPurchases(purchases, null);
            return;
        }
        // Any dialog already open is dismissed before a new one replaces it in verifyDialog.
        if (manager.isDialogShowing() && manager.verifyDialog != null) {
            manager.verifyDialog.dismissDialog();
        }
        manager.verifyDialog = new BGNVerifyDialog();
        manager.verifyDialog.setCancelable(false);
        if (manager.verifyDialog.show(activityHolder.getAppCompatActivity().getSupportFragmentManager())) {
            Logger.info("BGNPurchaseModule", "Shown verify purchase popup.");
            PurchaseManager2 purchaseManager = manager;
            purchaseManager.processPurchases(purchases, purchaseManager.verifyDialog);
            return;
        }
        // If show returned false, the purchases are still processed, just without a dialog.
        manager.processPurchases(purchases, null);
    }

    VerifyDialogCallback(PurchaseManager2 manager, boolean showVerifyDialog, List purchasesToProcess) {
        this.manager = manager;
        this.showDialog = showVerifyDialog;
        this.purchases = purchasesToProcess;
    }
}

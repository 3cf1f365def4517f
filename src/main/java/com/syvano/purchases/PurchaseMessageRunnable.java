/*
 * A Runnable whose run queries purchases again through
 * PurchaseManager.queryPurchasesFlagged(true).
 */
package com.syvano.purchases;

import android.app.Application;

/**
 * Posted on an activity for the moment a subscription's time runs out (see
 * PurchaseManager.scheduleSubscriptionMessage): then the purchases are queried again, so the app
 * learns the new state. One instance per application, so a posted one can be removed.
 */
public final class PurchaseMessageRunnable implements Runnable {
    private static PurchaseMessageRunnable instance;

    private final Application application;

    private PurchaseMessageRunnable(Application application) {
        this.application = application;
    }

    public static synchronized PurchaseMessageRunnable getInstance(Application application) {
        // A different Application replaces the cached instance, so callers keep getting the same
        // object while the Application stays the same. synchronized stops two threads from each
        // creating one.
        if (instance == null || instance.application != application) {
            instance = new PurchaseMessageRunnable(application);
        }
        return instance;
    }

    @Override
    public void run() {
        PurchaseManager.queryPurchasesFlagged(true);
    }
}

/*
 * Watches the billing client connection and drives reconnection attempts. Setup results go to
 * BillingConnectionResultRunnable on the manager's task executor. A disconnect schedules a check
 * of the network state, which either ends the connection or calls connect again. connect counts
 * attempts in retryCount; after too many, it marks the manager uninitialized, cancels pending
 * tasks and may schedule a BillingReconnectTask a minute later. Every attempt stops as soon as the
 * manager's reconnectPending flag is false.
 */
package com.syvano.purchases;

import android.app.Application;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;

import billing.ConnectionStateListener;

import app.util2.CollectionUtils;
import app.util2.Logger;
import app.util2.DeviceChecks;

class BillingConnectionListener implements ConnectionStateListener {
    final PurchaseManager2 manager;
    final Application application;
    /**
     * Counts attempts since the last successful setup. It is shared with
     * BillingConnectionResultRunnable, which sets it back to zero.
     */
    int retryCount = 0;

    private void checkConnectionState(Application app) {
        // The connection is ended if the network is not connected or if no network is available. A
        // reconnect is tried only in the remaining case.
        if (!DeviceChecks.isConnected(app) || !DeviceChecks.isNetworkAvailable(app)) {
            manager.endBillingClientConnection(false);
        } else if (manager.reconnectPending.get()) {
            Logger.warning("BGNPurchaseModule", "Billing client is disconnected. Trying reconnect.");
            connect(true);
        } else {
            Logger.info("BGNPurchaseModule", "Billing client disconnected, but reconnection is not necessary. Skipping.");
        }
    }

    @Override
    public void onSetupFinished(@NonNull BillingResult result) {
        manager.getTaskExecutor().post(new BillingConnectionResultRunnable(this, result));
    }

    @Override
    public void onDisconnected() {
        manager.getTaskExecutor().scheduleTask(false, () -> {
            checkConnectionState(application);
        });
    }

    private void startClientConnection(BillingClient billingClient) {
        billingClient.startConnection(this);
    }

    /**
     * retryCount is incremented before the limit check. Starting from 0, the first two calls see 1
     * and 2 and try to connect; the third call sees 3 and gives up.
     */
    final void connect(boolean withDelayIfError) {
        if (!manager.reconnectPending.get()) {
            Logger.info("BGNPurchaseModule", "At the moment billing client should not be connected. Abandoning retries.");
            return;
        }
        int i = retryCount + 1;
        retryCount = i;
        if (i < 3) {
            synchronized (manager.clientLock) {
                // The client is created lazily under clientLock, so concurrent callers do not each
                // build one.
                if (manager.billingClient == null) {
                    manager.billingClient = manager.createBillingClient(application);
                }
            }
            try {
                manager.runWithClientAsync(client -> {
                    startClientConnection(client);
                });
            } catch (Exception e) {
                // If the connection cannot be handed off, connect is retried at once. The
                // increment above holds this recursion to the same limit of attempts.
                connect(withDelayIfError);
            }
        } else {
            Logger.severe("BGNPurchaseModule", "Failed to connect to billing client. Abandoning trying connections for now.");
            manager.reinitializing.set(false);
            manager.connecting.set(true);
            manager.initialized.set(false);
            manager.skuRefreshed.set(true);
            manager.getTaskExecutor().cancelAll();
            if (withDelayIfError) {
                Logger.warning("BGNPurchaseModule", "Going to try to connect to billing client in a minute.");
                // The reconnect task is created once and reused for every later delayed post.
                if (manager.deferredTask == null) {
                    manager.deferredTask = new BillingReconnectTask(this, 1008);
                }
                CollectionUtils.postDelayedBackground(60000L, manager.deferredTask);
            }
        }
    }

    BillingConnectionListener(PurchaseManager2 manager, Application application) {
        this.manager = manager;
        this.application = application;
    }
}

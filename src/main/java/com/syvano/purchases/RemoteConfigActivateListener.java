/*
 * Last step of the remote config chain started by RemoteConfigSettingsListener. After a successful
 * activate, it applies the collected config values as SKUs and wakes every thread waiting on
 * configLock. After a failed activate, it restarts the whole chain through fetchSkusWithRetry with
 * the retry count raised by one.
 */
package com.syvano.purchases;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.util2.Logger;

class RemoteConfigActivateListener implements OnCompleteListener<Boolean> {
    final RemoteConfigFetchListener parent;

    @Override
    public void onComplete(@NonNull Task<Boolean> task) {
        if (task.isSuccessful()) {
            Logger.info("BGNPurchaseModule", "Remote config: Activate successful.");
            // Three parent hops reach the settings listener, which holds the application, the lock
            // and the retry arguments.
            RemoteConfigSettingsListener settingsListener = parent.parent.parent;
            PurchaseManager2 purchaseManager = settingsListener.manager;
            purchaseManager.applyRemoteSkus(settingsListener.application, purchaseManager.collectRemoteConfigValues(purchaseManager.remoteConfig.getAll()));
            // notifyAll must run while this thread holds the lock's monitor; otherwise Java throws
            // IllegalMonitorStateException.
            synchronized (parent.parent.parent.configLock) {
                parent.parent.parent.configLock.notifyAll();
            }
            return;
        }
        parent.parent.parent.manager.logSkuFetchFailure("Remote config fetched values activation failed.", task);
        RemoteConfigSettingsListener remoteConfigSettingsListener = parent.parent.parent;
        remoteConfigSettingsListener.manager.fetchSkusWithRetry(remoteConfigSettingsListener.application, remoteConfigSettingsListener.configLock, remoteConfigSettingsListener.retryCount + 1, remoteConfigSettingsListener.onDone, remoteConfigSettingsListener.completion);
    }

    RemoteConfigActivateListener(RemoteConfigFetchListener remoteConfigFetchListener) {
        this.parent = remoteConfigFetchListener;
    }
}

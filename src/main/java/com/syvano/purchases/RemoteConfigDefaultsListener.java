/*
 * Second step of the remote config chain. Once the defaults are set, it fetches remote values and
 * passes the result to RemoteConfigFetchListener. If setting the defaults failed, it logs the
 * failure and restarts the chain through fetchSkusWithRetry with the retry count plus one.
 */
package com.syvano.purchases;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.util2.Logger;

class RemoteConfigDefaultsListener implements OnCompleteListener<Void> {
    final RemoteConfigSettingsListener parent;

    @Override
    public void onComplete(@NonNull Task<Void> task) {
        if (task.isSuccessful()) {
            Logger.info("BGNPurchaseModule", "Remote config: Set defaults async successful.");
            // A minimum fetch interval of 0 seconds makes the fetch go to the server instead of
            // reusing cached values. The listener runs on the task executor's executor.
            parent.manager.remoteConfig.fetch(0L).addOnCompleteListener(parent.manager.getTaskExecutor().getExecutor(), new RemoteConfigFetchListener(this));
            return;
        }
        parent.manager.logSkuFetchFailure("Firebase remote config defaults failed.", task);
        RemoteConfigSettingsListener remoteConfigSettingsListener = parent;
        remoteConfigSettingsListener.manager.fetchSkusWithRetry(remoteConfigSettingsListener.application, remoteConfigSettingsListener.configLock, remoteConfigSettingsListener.retryCount + 1, remoteConfigSettingsListener.onDone, remoteConfigSettingsListener.completion);
    }

    RemoteConfigDefaultsListener(RemoteConfigSettingsListener remoteConfigSettingsListener) {
        this.parent = remoteConfigSettingsListener;
    }
}

/*
 * Third step of the remote config chain. A successful fetch is followed by activate, whose result
 * goes to RemoteConfigActivateListener. A failed fetch is logged and restarts the chain with the
 * retry count plus one.
 */
package com.syvano.purchases;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import app.util2.Logger;

class RemoteConfigFetchListener implements OnCompleteListener<Void> {
    final RemoteConfigDefaultsListener parent;

    @Override
    public void onComplete(@NonNull Task<Void> task) {
        if (task.isSuccessful()) {
            Logger.info("BGNPurchaseModule", "Remote config: Fetch successful.");
            // Activation makes the fetched values visible to getAll, which
            // RemoteConfigActivateListener reads. Without it, the previously active values would
            // still be returned.
            parent.parent.manager.remoteConfig.activate().addOnCompleteListener(parent.parent.manager.getTaskExecutor().getExecutor(), new RemoteConfigActivateListener(this));
            return;
        }
        parent.parent.manager.logSkuFetchFailure("Remote config fetch failed.", task);
        RemoteConfigSettingsListener remoteConfigSettingsListener = parent.parent;
        remoteConfigSettingsListener.manager.fetchSkusWithRetry(remoteConfigSettingsListener.application, remoteConfigSettingsListener.configLock, remoteConfigSettingsListener.retryCount + 1, remoteConfigSettingsListener.onDone, remoteConfigSettingsListener.completion);
    }

    RemoteConfigFetchListener(RemoteConfigDefaultsListener remoteConfigDefaultsListener) {
        this.parent = remoteConfigDefaultsListener;
    }
}

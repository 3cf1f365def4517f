/*
 * First step of a four-step remote config chain: settings, defaults, fetch, activate. Each step is
 * handled by its own listener on the task executor. Later steps read these constructor arguments
 * back through their parent fields. Any failing step calls fetchSkusWithRetry with these same
 * arguments and retryCount plus one, so each new chain starts with a higher count.
 */
package com.syvano.purchases;

import android.app.Application;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import java.util.Map;

import app.util2.Logger;
import app.util2.ThrowableSource;

class RemoteConfigSettingsListener implements OnCompleteListener<Void> {
    final PurchaseManager2 manager;
    final Map settings;
    final Application application;
    final Object configLock;
    final int retryCount;
    final Runnable onDone;
    final ThrowableSource completion;

    @Override
    public void onComplete(@NonNull Task<Void> task) {
        if (task.isSuccessful()) {
            Logger.info("BGNPurchaseModule", "Remote config: Config settings async successful.");
            // The same settings map is passed as the defaults. The fetch step starts only after
            // these defaults have been set.
            manager.remoteConfig.setDefaultsAsync(settings).addOnCompleteListener(manager.getTaskExecutor().getExecutor(), new RemoteConfigDefaultsListener(this));
            return;
        }
        manager.logSkuFetchFailure("Firebase remote config settings failed initialization.", task);
        manager.fetchSkusWithRetry(application, configLock, retryCount + 1, onDone, completion);
    }

    RemoteConfigSettingsListener(PurchaseManager2 parent, Map settings, Application application, Object configLock, int retryCount, Runnable onDone, ThrowableSource completionTask) {
        this.manager = parent;
        this.settings = settings;
        this.application = application;
        this.configLock = configLock;
        this.retryCount = retryCount;
        this.onDone = onDone;
        this.completion = completionTask;
    }
}

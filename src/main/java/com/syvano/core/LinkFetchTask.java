/*
 * Fetches the dynamic link for an intent and publishes the outcome through DynamicLinkHandler's
 * shared static fields. execute hands fetchDeepLink to postDelayedBackground with a 1000 ms delay.
 * fetchDeepLink obtains the DynamicLinkClient and queries it through runOnMainThread, and
 * completion of the returned task calls onLinkFetched. onLinkFetched copies the pending callbacks,
 * empties the shared set, marks the link as queried and stores either the result or the exception.
 * It then notifies the copied callbacks through runOnMainThread with onSuccess or onFailure.
 */
package com.syvano.core;

import android.content.Intent;

import com.google.android.gms.tasks.Task;

import java.util.LinkedHashSet;
import java.util.Set;

import app.util2.DeferredTask;
import app.util2.Logger;
import app.util2.ResultCallback2;
import dynamiclink.DynamicLinkClient;
import dynamiclink.DynamicLinkData;

import static app.util2.CollectionUtils.forEachSafe;
import static app.util2.CollectionUtils.isDebuggable;
import static app.util2.CollectionUtils.postDelayedBackground;
import static app.util2.CollectionUtils.rethrowInBackground;
import static app.util2.CollectionUtils.runOnMainThread;
import static com.syvano.core.DynamicLinkHandler.deepLinkData;
import static com.syvano.core.DynamicLinkHandler.deepLinkError;
import static com.syvano.core.DynamicLinkHandler.deepLinkQueried;
import static com.syvano.core.DynamicLinkHandler.logBundle;
import static com.syvano.core.DynamicLinkHandler.pendingCallbacks;

class LinkFetchTask extends DeferredTask {
    final Intent intent;

    private static void onLinkFetched(Task<DynamicLinkData> fetchTask) {
        // Create a set of the pending callbacks and clear it.
        Set<ResultCallback2<DynamicLinkData>> callbackSet = new LinkedHashSet<>(pendingCallbacks);
        // Copying before clearing means a callback added after the copy waits for a later fetch,
        // and each copied callback is notified exactly once here.
        pendingCallbacks.clear();

        // Mark that the deep link has been queried.
        deepLinkQueried = true;

        if (fetchTask.isSuccessful()) {
            // Obtain the DynamicLink from the Task<TResult> object
            deepLinkData = fetchTask.getResult();

            // hasInfo is true only for a non-null result with a non-null link and a non-empty
            // extras bundle. It is only logged and does not decide which callbacks run.
            boolean hasInfo = deepLinkData != null && deepLinkData.getLink() != null && deepLinkData.getExtras() != null && deepLinkData.getExtras().size() > 0;
            Logger.log("AppDynamicLinkHandler", "Deep link queried. Has info: " + hasInfo);

            // Logging received data.
            if (deepLinkData != null) {
                // If bundle arrived, log its content.
                if (deepLinkData.getExtras() != null)
                    logBundle(deepLinkData.getExtras());

                // If link arrived. log its content.
                if (deepLinkData.getLink() != null)
                    Logger.log("AppDynamicLinkHandler", "Received link: " + deepLinkData.getLink().toString());
            }

            // Start all success callbacks.
            runOnMainThread(() -> notifyAllSuccess(callbackSet, fetchTask));
        } else {
            // The same task exception is logged, stored in deepLinkError and passed to every
            // failure callback.
            Logger.warnException("AppDynamicLinkHandler", "Failed to fetch the deep link. Check cause for details.", fetchTask.getException());
            deepLinkError = fetchTask.getException();

            // Start all failure callbacks.
            runOnMainThread(() -> notifyAllFailure(callbackSet, fetchTask));
        }
    }

    private static void fetchDeepLink(Intent intent) {
        // The try covers obtaining the client and scheduling the query. A null client ends the
        // fetch with no callback notified, leaving pendingCallbacks untouched.
        try {
            // Retrieve the dynamic link client.
            DynamicLinkClient dynamicLinkClient = DynamicLinkClient.getInstance();

            // If the client is null, cancel operation, otherwise query the link at the main thread.
            if (dynamicLinkClient != null)
                runOnMainThread(() -> queryLink(dynamicLinkClient, intent));
        } catch (Exception exception) {
            // Log exception for debugging purposes.
            Logger.logException("AppDynamicLinkHandler", "Error while trying to fetch the deep link.", exception);

            // Rethrow exception in background if in debug mode.
            if (isDebuggable()) {
                // In debuggable builds the logged exception is also passed to rethrowInBackground.
                rethrowInBackground(exception);
            }
        }
    }

    /**
     * The id goes to DeferredTask; the intent is kept for execute.
     */
    LinkFetchTask(int id, Intent intent) {
        super(id);
        this.intent = intent;
    }

    private static void notifySuccess(Task<DynamicLinkData> dynamicLinkTask, ResultCallback2<DynamicLinkData> receivedCallback) {
        // Every success callback receives the same getResult value, which may be null.
        receivedCallback.onSuccess(dynamicLinkTask.getResult());
    }

    private static void notifyAllSuccess(Set<ResultCallback2<DynamicLinkData>> callbackSet, Task<DynamicLinkData> dynamicLinkTask) {
        forEachSafe(callbackSet, receivedCallback -> notifySuccess(dynamicLinkTask, receivedCallback));
    }

    private static void notifyFailure(Task<DynamicLinkData> dynamicLinkTask, ResultCallback2<DynamicLinkData> receivedCallback) {
        receivedCallback.onFailure("Failed to fetch the deep link. Check cause for details.", dynamicLinkTask.getException());
    }

    private static void notifyAllFailure(Set<ResultCallback2<DynamicLinkData>> callbackSet, Task<DynamicLinkData> dynamicLinkTask) {
        forEachSafe(callbackSet, receivedCallback -> notifyFailure(dynamicLinkTask, receivedCallback));
    }

    private static void queryLink(DynamicLinkClient dynamicLinkClient, Intent intent) {
        // The completion listener is added without an executor, so the Tasks API runs
        // onLinkFetched on the main thread.
        dynamicLinkClient.getDynamicLink(intent)
                .addOnCompleteListener(LinkFetchTask::onLinkFetched);
    }

    @Override
    public void execute() {
        // The fetch does not start immediately; fetchDeepLink is scheduled through
        // postDelayedBackground with a 1000 ms argument.
        postDelayedBackground(1000, () -> fetchDeepLink(intent));
    }
}

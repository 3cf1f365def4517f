package com.syvano.core;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.syvano.analytics.BGNAnalytics;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import app.util2.Logger;
import app.util2.ResultCallback2;
import dynamiclink.DynamicLinkData;

import static app.util2.CollectionUtils.forEachSafe;
import static app.util2.CollectionUtils.runIfNonNull;

/**
 * Class used for handling deep links fetching and providing the result to registered callback listeners.
 *
 * @see DynamicLinkData
 */
public class DynamicLinkHandler {
    /**
     * If {@code true}, there was a query for a deep link.
     */
    static boolean deepLinkQueried = false;

    /**
     * Stores the fetched {@link DynamicLinkData deep link data}.
     * Can be {@code null} if the query has not finished yet, or no deep link data is present.
     * */
    static DynamicLinkData deepLinkData;

    /**
     * Stores the {@link Exception exception} resulting from the fetching of deep link data.
     * Can be {@code null} if there was no exception or the query has not finished yet.
     */
    static Exception deepLinkError;

    /**
     * The set of pending {@link ResultCallback2 callbacks}.
     */
    static final Set<ResultCallback2<DynamicLinkData>> pendingCallbacks = Collections.synchronizedSet(new LinkedHashSet<>());

    /**
     * Schedules fetching the deep link of the given intent.
     *
     * @param baseActivity The activity the link was delivered to.
     * @param intent       The intent containing the deep link.
     */
    static void handleDeepLink(BaseActivity baseActivity, Intent intent) {
        // If activity is null or the application is not available, don't continue.
        if (baseActivity == null || baseActivity.getApplication() == null)
            return;

        // Retrieve the application and fetch the dynamic link.
        Application application = baseActivity.getApplication();
        // Always true after the guard above; a null intent schedules nothing.
        if (application != null)
            runIfNonNull(intent, nonNullIntent -> scheduleLinkFetch(application, baseActivity, nonNullIntent));
    }

    /**
     * Method will execute the deep link retrieve task once the analytics library allows it.
     * @param application The application instance.
     * @param baseActivity The activity which retrieved the intent.
     * @param intent The intent to use for the dynamic link fetch.
     */
    private static void scheduleLinkFetch(Application application, BaseActivity baseActivity, Intent intent) {
        // Tasks are keyed by the activity class name hash, so links from the same activity class
        // share one id.
        BGNAnalytics.runAfterInit(application, new LinkFetchTask(baseActivity.getClass().getName().hashCode(), intent));
    }

    /**
     * Bundle.get returns null both for a missing key and a stored null, and both are logged as
     * null.
     */
    private static void logBundleEntry(Bundle bundle, String key) {
        Object value = bundle.get(key);
        if (value instanceof Bundle) {
            Logger.log("AppDynamicLinkHandler", "Logging inner bundle from key: " + key);
            logBundle((Bundle) value);
        } else if (value != null) {
            Logger.log("AppDynamicLinkHandler", "Key: " + key + ", value: " + value);
        } else {
            Logger.log("AppDynamicLinkHandler", "Key: " + key + ", value: null");
        }
    }

    /**
     * Method will log all the dynamic link bundle content, if present.
     * @param dynamicLinkBundle The bundle to log.
     */
    static void logBundle(Bundle dynamicLinkBundle) {
        // Nested bundles are logged by recursion through logBundleEntry.
        forEachSafe(dynamicLinkBundle.keySet(), k -> logBundleEntry(dynamicLinkBundle, k));
    }
}

/*
 * A Runnable switches the analytics components on or off as a group, depending on the enabled
 * flag. Enabling starts Facebook, Firebase, messaging, Crashlytics and Flurry, then runs the calls
 * queued in the shared INSTANCE while initializing is true. Afterwards it wakes any threads
 * waiting on initLock. Disabling tears down the same components. All shared state, meaning the
 * Flurry flag and key, the queues and the locks, lives in INSTANCE.
 */
package com.syvano.analytics;

import static com.syvano.analytics.AnalyticsComponentType.FLURRY_ANALYTICS;
import static com.syvano.analytics.BGNAnalytics.INSTANCE;
import static com.syvano.analytics.BGNAnalytics.disableCrashlytics;
import static com.syvano.analytics.BGNAnalytics.disableFacebook;
import static com.syvano.analytics.BGNAnalytics.disableFirebase;
import static com.syvano.analytics.BGNAnalytics.disableMessaging;
import static com.syvano.analytics.BGNAnalytics.enableCrashlytics;
import static com.syvano.analytics.BGNAnalytics.enableFacebook;
import static com.syvano.analytics.BGNAnalytics.enableFirebase;
import static com.syvano.analytics.BGNAnalytics.enableMessaging;
import static com.syvano.analytics.BGNAnalytics.setComponentState;

import android.app.Application;
import android.text.TextUtils;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.flurry.sdk.a_2;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

import app.util2.CollectionUtils;

class InitTask implements Runnable {
    final boolean enabled;
    final Application application;

    /**
     * This only acts if Flurry was started; any exception from the stop call is ignored. Resetting
     * flurryStarted lets enableFlurry start Flurry again later.
     */
    private static void disableFlurry() {
        if (INSTANCE.flurryStarted) {
            try {
                a_2.h();
            } catch (Exception ignored) {
            }
            INSTANCE.flurryStarted = false;
        }
    }

    @Override
    public void run() {
        if (enabled) {
            try {
                enableFacebook(application);
            } catch (Exception e) {
                // Each step has its own try, so one failure does not skip the rest; only a
                // Facebook failure is passed on rather than swallowed.
                CollectionUtils.rethrowInBackground(e);
            }

            try {
                enableFirebase(application);
            } catch (Exception ignored) {
            }

            try {
                enableMessaging(application);
            } catch (Exception ignored) {
            }

            try {
                enableCrashlytics(application);
            } catch (Exception ignored) {
            }

            setComponentState(FLURRY_ANALYTICS, true, () -> enableFlurry(application));
            synchronized (INSTANCE.initLock) {
                INSTANCE.initializing = true;
            }

            Queue<Runnable> runnables;
            synchronized (INSTANCE.initQueue) {
                // The queue is copied under its own monitor, so producers are blocked only for the
                // copy and not while the queued calls run.
                runnables = new LinkedBlockingQueue<>(INSTANCE.initQueue);
            }
            synchronized (INSTANCE.queueLock) {
                CollectionUtils.drainQueueSafe(runnables, Runnable::run);
            }
            // The shared queue is emptied only after the copied calls have run.
            INSTANCE.initQueue.clear();

            // Waiters on initLock are woken once initializing is false, so they can stop blocking.
            synchronized (INSTANCE.initLock) {
                INSTANCE.initializing = false;
                INSTANCE.initLock.notifyAll();
            }
        } else {
            disableFacebook(application);
            disableFirebase(application);
            disableMessaging(application);
            disableCrashlytics(application);
            setComponentState(FLURRY_ANALYTICS, false, InitTask::disableFlurry);
        }
    }

    private void enableFlurry(Application application) {
        // An already started Flurry makes this a no-op. With a null or empty key, Flurry's entry
        // in componentQueues is also removed, since Flurry cannot start.
        if (INSTANCE.flurryStarted || TextUtils.isEmpty(INSTANCE.flurryKey)) {
            if (TextUtils.isEmpty(INSTANCE.flurryKey))
                INSTANCE.componentQueues.remove(FLURRY_ANALYTICS);

            return;
        }

        // Logging is verbose only in debuggable builds; otherwise only ASSERT-level messages are
        // logged.
        new FlurryAgent.Builder()
                .withLogEnabled(CollectionUtils.isDebuggable())
                .withLogLevel(CollectionUtils.isDebuggable() ? Log.VERBOSE : Log.ASSERT)
                .withListener(new FlurryListener(this, application))
                .build(application, INSTANCE.flurryKey);

        // The flag is set after build, so later calls return early instead of building a second
        // agent.
        INSTANCE.flurryStarted = true;
    }

    InitTask(boolean enabled, Application application) {
        this.enabled = enabled;
        this.application = application;
    }
}

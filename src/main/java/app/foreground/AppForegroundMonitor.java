/*
 * Tracks whether the app is in the foreground by counting started activities through Application
 * lifecycle callbacks. An activity stopped or destroyed for a configuration change still counts
 * until it is created or started again. On each state change it notifies listeners and hands the
 * queued foreground or background tasks to a single-thread executor. After going to background it
 * posts a 500 ms idle check that calls onAppIdle if the app is still not foreground. The
 * constructor registers for callbacks and, 200 ms later, seeds the state from the process
 * importance reported by ActivityManager.
 */
package app.foreground;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.prefs.ActivityLifecycleListener;
import app.prefs.LifecycleDispatcher;
import app.util2.CollectionUtils;
import app.util2.BoundedQueue;
import app.util2.TrackingThreadPoolExecutor;

public class AppForegroundMonitor implements ForegroundMonitor, ActivityLifecycleListener {

    /**
     * Single-thread executor that runs the queued foreground and background tasks.
     */
    private final TrackingThreadPoolExecutor executor;

    private final List<ForegroundListener> listeners;
    private final Set<String> configChangingActivities;

    private final Application application;

    private final Queue<Runnable> foregroundTasks;
    private final Queue<Runnable> backgroundTasks;

    public AppForegroundMonitor(Application application) {
        // One core thread, one max thread and an unbounded queue run drained tasks one at a time
        // in submission order.
        executor = new TrackingThreadPoolExecutor(1, 1, 0,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        listeners = new ArrayList<>(3);
        configChangingActivities = new HashSet<>(0);

        // Each pending-task queue is created with a bound of 5.
        foregroundTasks = new BoundedQueue<>(5);
        backgroundTasks = new BoundedQueue<>(5);

        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
        // The seed dispatches even if the state matches, so listeners always get an initial
        // callback.
        CollectionUtils.postDelayedMain(200, () -> refreshForeground(application));
    }

    /**
     * Set by ForegroundMonitors on first init; package-visible so that class can reach it.
     */
    static AppForegroundMonitor instance = null;

    /**
     * A single instance, so cancelDelayed cancels the same runnable that was posted.
     */
    private final Runnable idleRunnable = this::notifyIdle;

    private boolean foreground = false;

    /**
     * Created minus destroyed activities, never below 0.
     */
    private int activityCount = 0;
    /**
     * Started minus stopped activities; together with configChangingActivities it decides the
     * foreground state.
     */
    private int startedCount = 0;


    private void updateForegroundState() {
        // A pending config change keeps the app foreground, so rotating the only activity (stop,
        // then start) does not flip to background in between.
        boolean configInProgress = configChangingActivities.size() > 0;
        boolean shouldBeForeground = configInProgress || startedCount > 0;
        // Dispatches only on a real change, unlike refreshForeground.
        if (foreground != shouldBeForeground) {
            foreground = shouldBeForeground;
            dispatchForegroundChange();
        }
    }

    private void notifyIdle() {
        // Rechecks when it fires, since the app may have returned within the 500 ms.
        if (!isForeground()) {
            CollectionUtils.forEachReverse(listeners, ForegroundListener::onAppIdle);
        }
    }

    private void refreshForeground(Application app) {
        foreground = AppForegroundChecker.isPackageVisible(app);
        dispatchForegroundChange();
    }

    private void dispatchForegroundChange() {
        if (foreground) {
            // Cancels a pending idle check left by a recent background transition.
            CollectionUtils.cancelDelayed(idleRunnable);
            CollectionUtils.forEachReverse(listeners, ForegroundListener::onForeground);
            CollectionUtils.drainQueueSafe(foregroundTasks, executor::execute);
        } else {
            CollectionUtils.forEachReverse(listeners, ForegroundListener::onBackground);
            CollectionUtils.drainQueueSafe(backgroundTasks, executor::execute);
            // The idle check runs 500 ms later and does nothing if the app has come back.
            CollectionUtils.postDelayedBackground(500, idleRunnable);
        }
    }

    @Override
    public void addListener(ForegroundListener checker) {
        // Remove-then-add keeps one entry per equal listener and moves it to the end.
        listeners.remove(checker);
        listeners.add(checker);
    }

    @Override
    public boolean isForeground() {
        // Also asks ActivityManager, so this can be true with no started activity even while the
        // tracked state is background.
        return hasActiveActivities()
                || configChangingActivities.size() > 0
                || AppForegroundChecker.isAppInForeground(application);
    }

    @Override
    protected void finalize() throws Throwable {
        application.unregisterActivityLifecycleCallbacks(this);
        super.finalize();
    }

    // Activity shenanigans

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        activityCount += 1;
        // A recreated activity clears its config-change marker; markers are keyed by class name,
        // so two instances of one class share one marker.
        configChangingActivities.remove(activity.getClass().getName());
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        if (activity.isChangingConfigurations()) {
            // Marks the class so that updateForegroundState keeps the app foreground until it is
            // recreated.
            configChangingActivities.add(activity.getClass().getName());
        }
        activityCount = Math.max(0, activityCount - 1);
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        startedCount += 1;
        configChangingActivities.remove(activity.getClass().getName());
        updateForegroundState();
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        // The guard keeps the count at 0 or more on a stop with no matching start.
        if (startedCount > 0) {
            startedCount -= 1;
        }
        if (activity.isChangingConfigurations()) {
            // Marked before updateForegroundState runs, so the stop of a config change does not
            // count as going to background.
            configChangingActivities.add(activity.getClass().getName());
        }
        updateForegroundState();
    }

    public boolean hasActiveActivities() {
        return startedCount > 0 || configChangingActivities.size() > 0;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Forwarded to LifecycleDispatcher with this monitor as the listener.
        LifecycleDispatcher.dispatchActivityPaused(this, activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        LifecycleDispatcher.dispatchActivityResumed(this, activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        LifecycleDispatcher.dispatchActivitySaveInstanceState(this, activity, outState);
    }
}

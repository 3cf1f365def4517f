package com.syvano.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.syvano.analytics.BGNAnalytics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import overlay.OverlayAware;

import app.license.LicenseCheckerProvider;
import app.util2.CollectionUtils;
import app.util2.BoundedQueue;
import app.util2.BuildFlags;
import app.util2.ViewUtils;

/**
 * Base activity class that dispatches its lifecycle events to registered
 * {@link Application.ActivityLifecycleCallbacks} and {@link LifecycleListener} instances.
 * <p>
 * Listeners can be registered using {@link BaseActivity#addLifecycleCallbacks(LifecycleListener)}.
 * Most of the events are dispatched through {@link BaseApplication} once it is ready, so they may
 * arrive after the matching activity method has returned.
 */
public abstract class BaseActivity extends AppCompatActivity implements ToggleListener, LifecycleHost<BaseActivity>, OverlayAware {
    private static final int UPDATE_REQ_CODE = 125;

    /*
      These are NOT thread-safe. They should not be changed from several threads at the same time.
     */
    private final List<Application.ActivityLifecycleCallbacks> lifecycleCallbacks = new ArrayList<>();
    private final List<WindowFocusListener> focusListeners = new ArrayList<>();
    private final List<LifecycleListener<BaseActivity>> lifecycleListeners = new ArrayList<>();
    private final List<IntentBlocker> activityInterceptors = new ArrayList<>();
    final Set<String> paddedViewKeys = new HashSet<>();
    private final Set<String> retainedKeys = new HashSet<>();

    /**
     * Holds at most 10 tasks; what happens on an eleventh offer depends on BoundedQueue. These are
     * drained by dispatchCreatedTasks once the first window insets arrive.
     */
    private final Queue<Runnable> deferredCreateTasks = new BoundedQueue<>(10);
    /**
     * Holds at most 10 tasks, filled by runWhenResumed while the activity is not resumed and
     * drained after each resume.
     */
    private final Queue<Runnable> deferredResumeTasks = new BoundedQueue<>(10);

    private boolean destroyed = false;
    private boolean created = false;
    private boolean started = false;
    private boolean resumed = false;
    /**
     * Set by recreate() and carried across the restart through the "mRecreating" key in the saved
     * state. While it is true, start and resume events are not dispatched to listeners.
     */
    private boolean recreating = false;
    /**
     * Lets isActivityResumed report true between onNewIntent and the next onResume, provided the
     * activity is started.
     */
    private boolean newIntentReceived = false;
    /**
     * Set before every non-intercepted startActivity variant and cleared on any resume except the
     * first. onUserLeaveHint reads it to tell a launch apart from the user leaving.
     */
    private boolean launchingActivity = false;
    private boolean insetsFitted = false;
    /**
     * Guards finishAndNotify, so the pre-finish notification runs once even though finish, onPause
     * and onStop can each call it.
     */
    private boolean finishRequested = false;
    private boolean leavingUser = false;
    private boolean firstResume = true;

    private int pauseCount = 0;
    private int stopCount = 0;
    int statusBarHeight = 0;

    private final Handler mainHandler = new LifecycleHandler(this);

    private Runnable pendingFinishCallback;

    /**
     * Dispatch save instance state to all registered listeners.
     * @param outState The state to save in.
     */
    private void dispatchSaveInstanceState(@NonNull Bundle outState) {
        // Callbacks and listeners are notified last-registered first, in every dispatch below.
        CollectionUtils.forEachReverse(lifecycleCallbacks, c -> notifyActivitySaveInstanceState(c, outState));
        CollectionUtils.forEachReverse(lifecycleListeners, l -> notifySaveInstanceStateListener(l, outState));
    }

    /**
     * Dispatches the on start events to all the registered listeners.
     */
    private void dispatchStart() {
        // A recreated instance keeps its own started flag but does not tell listeners again.
        if (!recreating) {
            CollectionUtils.forEachReverse(lifecycleCallbacks, c -> notifyActivityStarted(c));
            CollectionUtils.forEachReverse(lifecycleListeners, l -> notifyStartedListener(l));
        }
    }

    /**
     * Dispatches on stop events to all the registered listeners.
     */
    private void dispatchStop() {
        CollectionUtils.forEachReverse(lifecycleCallbacks, c -> notifyActivityStopped(c));
        CollectionUtils.forEachReverse(lifecycleListeners, l -> notifyStoppedListener(l));
    }

    /**
     * Dispatches the changed window focus to all the registered listeners.
     * @param hasFocus The new focus state.
     */
    private void dispatchWindowFocusChanged(boolean hasFocus) {
        CollectionUtils.forEachReverse(focusListeners, l -> notifyFocusChanged(hasFocus, l));
        CollectionUtils.forEachReverse(lifecycleListeners, l -> notifyFocusListener(hasFocus, l));
        if (BuildFlags.supportsFragmentFocus) {
            // Only fragments implementing DialogHost are told; other fragments in the list are
            // skipped.
            CollectionUtils.forEachInstanceSafe(getSupportFragmentManager().getFragments(), DialogHost.class,
                    d -> notifyFragmentFocusChanged(hasFocus, d));
        }
    }

    /**
     * Removes all the registered listeners and deregisters all the intent interceptors.
     */
    private void clearCallbacks() {
        lifecycleCallbacks.clear();
        lifecycleListeners.clear();
        // Each interceptor is unregistered from the application before the local list is cleared,
        // so none outlives this activity.
        CollectionUtils.forEachReverse(activityInterceptors, this::executeInterceptor);
        activityInterceptors.clear();
    }

    /**
     * Notifies all the registered observers right before the activity finishes.
     */
    private void dispatchFinishPrepare() {
        onFinishPrepare();
        CollectionUtils.forEachReverse(lifecycleListeners, l -> notifyPreFinish(l));
    }

    private void setContentViewWithInsets(@LayoutRes int layoutResId, boolean addStatusBarPadding) {
        // When edge-to-edge is off, this is a plain setContentView and onInsetsApplied and the
        // deferred create tasks are never triggered.
        if (BuildFlags.usesEdgeToEdge) {
            insetsFitted = true;
            View wrapper = getLayoutInflater().inflate(layoutResId, null, false);
            wrapper.setFitsSystemWindows(true);

            // Set the flags for the full screen edge-to-edge render.
            ViewUtils.setSystemUiFlag(wrapper, 1280);

            setContentView(wrapper);
            View rootView = wrapper.getRootView();
            // The listener pads for the status bar, runs onInsetsApplied and drains deferred
            // create tasks on the first insets only. requestApplyInsets forces that first pass.
            wrapper.setOnApplyWindowInsetsListener(new InsetsListener(this, addStatusBarPadding, wrapper, rootView));
            wrapper.requestApplyInsets();
            return;
        }

        setContentView(layoutResId);
    }

    private void setContentViewWithPaddedInsets(@LayoutRes int layoutResId, boolean addStatusBarPadding, int[] addStatusBarPaddingViewIds) {
        if (BuildFlags.usesEdgeToEdge) {
            insetsFitted = true;
            View wrapper = getLayoutInflater().inflate(layoutResId, null, false);
            wrapper.setFitsSystemWindows(true);

            // Set the flags for the full screen edge-to-edge render.
            ViewUtils.setSystemUiFlag(wrapper, 1280);

            setContentView(wrapper);
            View rootView = wrapper.getRootView();
            // Same as the plain variant, except the given view ids also get top padding equal to
            // the status bar height.
            wrapper.setOnApplyWindowInsetsListener(new PaddedInsetsListener(this, addStatusBarPadding, wrapper, addStatusBarPaddingViewIds, rootView));
            wrapper.requestApplyInsets();
            return;
        }

        setContentView(layoutResId);
    }

    private boolean isLauncherIntent() {
        Intent intent = getIntent();
        if (intent == null) return false;

        // Leanback launcher is checked too, so a TV launch counts as a launcher start.
        if (Intent.ACTION_MAIN.equals(intent.getAction())
                && (intent.hasCategory(Intent.CATEGORY_LAUNCHER) || intent.hasCategory("android.intent.category.LEANBACK_LAUNCHER"))) {
            return true;
        }

        try {
            Intent launcher = getPackageManager().getLaunchIntentForPackage(getPackageName());
            // The launch intent's component is compared against the incoming intent's component.
            boolean sameComponent = launcher != null && launcher.getComponent() != null
                    && launcher.getComponent().equals(intent.getComponent());
            return sameComponent || intent.hasCategory(Intent.CATEGORY_HOME);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Pending handler work is removed on every call, even when the pre-finish dispatch already
     * ran.
     */
    private void finishAndNotify() {
        if (!finishRequested) {
            finishRequested = true;
            getBGNApplication().runWhenReady(this::dispatchFinishPrepare);
        }
        removeAllMainThreadCallbacks(null);
    }

    private void handleInitialIntent(@NonNull Intent intent, @Nullable Bundle savedInstanceState) {
        if (isLauncherIntent()) {
            DynamicLinkHandler.handleDeepLink(this, intent);
        }

        // Update, analytics redirect and license checks run only on a fresh launch screen, not on
        // a restore after recreation.
        if (savedInstanceState == null && isLaunchScreen()) {
            BGNUpdateTracker.reset();
            BGNAnalytics.handleRedirection(this, intent);
            LicenseCheckerProvider.getInstance().checkLicense(true, null);

            if (shouldShowUpdateDialog()) {
                BGNUpdateTracker.postCheck(this, UPDATE_REQ_CODE, this);
            }
        }
    }

    private static boolean interceptForResult(Intent intent, int requestCode, IntentBlocker blocker) {
        return blocker.blocksIntentWithCode(intent, requestCode);
    }

    private static boolean interceptIntent(Intent intent, IntentBlocker blocker) {
        return blocker.blocksIntent(intent);
    }

    private static void notifyFocusChanged(boolean hasFocus, WindowFocusListener l) {
        l.onWindowFocusChanged(hasFocus);
    }

    /**
     * The stored callback is cleared when this activity is destroyed, so it is not kept past
     * destroy.
     */
    void setFinishCallback(Runnable pendingFinishCallback) {
        this.pendingFinishCallback = pendingFinishCallback;
        addLifecycleCallbacks(new LifecycleAdapter<BaseActivity>() {
            @Override
            public void onDestroy(@NonNull BaseActivity lifecycleStateHost) {
                lifecycleStateHost.pendingFinishCallback = null;
            }
        });
    }

    @Override
    public void onToggled(boolean status) { }

    /**
     * Invoked when the activity is finishing, right before the registered
     * {@link LifecycleListener} instances are notified.
     */
    protected void onFinishPrepare() {}

    /**
     * Invoked the first time the window insets are applied. Use this method for insets related operations.
     */
    protected void onInsetsApplied() { }

    @SuppressWarnings("unchecked")
    public <T extends BaseApplication> T getBGNApplication() {
        // Unchecked cast; a caller asking for the wrong subclass gets a ClassCastException at the
        // assignment.
        return (T) getApplication();
    }

    protected boolean isEdgeToEdgeEnabled() {
        return false;
    }

    /**
     * Tells you whether the creation events were dispatched and the activity is not destroyed yet.
     */
    public final boolean isActivityCreated() {
        return this.created;
    }

    /**
     * Tells you whether an activity was resumed without waiting for its onResume
     * invocation. For example, a click on a push notification may cause
     * {@link #onNewIntent(Intent)} to be invoked and making the activity
     * "appearing" to be resumed because its now visible to the user.
     *
     * @return {@code true} if the activity is currently resumed, {@code false} otherwise.
     */
    public final boolean isActivityResumed() {
        // True from onNewIntent until the next onResume, as long as the activity is started.
        return resumed || (newIntentReceived && started);
    }

    /**
     * Executes a runnable instance on the main thread as soon as possible.
     * <p>
     * Note that unlike {@link #runOnUiThread(Runnable)}, this method always
     * uses the internal {@link android.os.Handler} to redirect the call. Therefore,
     * if this method is used to invoke a {@link Runnable} from the main thread, it
     * will be executed on the next cycle of the main thread's message-processing loop.
     * If you wish to execute the {@link Runnable} as soon as possible, consider using
     * {@link #runOnUiThread(Runnable)}.
     *
     * @param r The runnable instance to execute.
     * @see #postOnMainThreadDelayed(Runnable, long).
     */
    public final void postOnMainThread(@NonNull Runnable r) {
        mainHandler.post(r);
    }

    /**
     * Tells you if the activity is in the started state.
     */
    public final boolean isActivityStarted() {
        return this.started;
    }

    /**
     * Executes a runnable instance on the main thread after at least {@code delay} milliseconds.
     *
     * @param r The runnable instance to execute.
     * @param delay The duration in milliseconds.
     */
    public final void postOnMainThreadDelayed(@NonNull Runnable r, long delay) {
        mainHandler.postDelayed(r, delay);
    }

    protected boolean isLaunchScreen() {
        return isLauncherIntent();
    }

    /**
     * Removes all the pending messages in this activity's main thread loop that match the specified
     * {@link Runnable} instance. When this method call takes place, all messages that match the
     * {@link Runnable} will be removed from the loop and will not be executed.
     *
     * @param r The runnable instance to remove.
     */
    public final void removeMainThreadCallbacks(@NonNull Runnable r) {
        mainHandler.removeCallbacks(r);
    }

    /**
     * Removes the pending messages in this activity's main thread loop whose object is the given
     * token, or all of them if the token is {@code null}.
     */
    public final void removeAllMainThreadCallbacks(@Nullable Object token) {
        mainHandler.removeCallbacksAndMessages(token);
    }

    protected final void setLayoutResource(@LayoutRes int resId, boolean addStatusBarPadding) {
        // Inflation is deferred until the application is ready, so the content view may not exist
        // yet when this returns.
        getBGNApplication().runWhenReady(() -> setContentViewWithInsets(resId, addStatusBarPadding));
    }

    public final void setLayoutResourceWithPadding(@LayoutRes int resId, boolean addStatusBarPadding, int... statusBarViewIds) {
        getBGNApplication().runWhenReady(() -> setContentViewWithPaddedInsets(resId, addStatusBarPadding, statusBarViewIds));
    }

    /**
     * Returns this activity as a {@link Context}.
     */
    @Override
    public Context asContext() {
        return this;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        newBase = LocaleHelper.applyLocaleFromSettings(newBase);
        super.attachBaseContext(newBase);
    }

    protected boolean shouldShowUpdateDialog() {
        return true;
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        return getApplication().getSharedPreferences(name, mode);
    }

    /**
     * Tells you whether the activity is created and is neither finishing nor destroyed.
     */
    @Override
    public boolean isAlive() {
        // finishRequested makes this false right after finish() is called, before the platform
        // reports isFinishing.
        return isActivityCreated() && !isFinishing() && !finishRequested && !isDestroyed();
    }

    @Override
    public boolean isDestroyed() {
        return super.isDestroyed();
    }

    /**
     * Dispatches the on create event to all the registered listeners.
     *
     * @param savedInstanceState The saved state.
     */
    private void dispatchCreate(Bundle savedInstanceState) {
        // Restores the recreating flag from the previous instance. It is cleared after the first
        // resume dispatch, so only the first start and resume events are suppressed.
        if (savedInstanceState != null) this.recreating = savedInstanceState.getBoolean("mRecreating");
        this.created = true;

        CollectionUtils.forEachReverse(lifecycleCallbacks, c -> notifyActivityCreated(savedInstanceState, c));
        CollectionUtils.forEachReverse(lifecycleListeners, l -> notifyCreatedListener(savedInstanceState, l));

        // Copy the intent for the background task.
        Intent intent = new Intent(getIntent());
        CollectionUtils.runAsync(() -> handleInitialIntent(intent, savedInstanceState));
    }

    /**
     * Notifies the listeners that the activity is destroyed.
     */
    private void dispatchDestroy() {
        CollectionUtils.forEachReverse(lifecycleCallbacks, c -> notifyActivityDestroyed(c));
        CollectionUtils.forEachReverse(lifecycleListeners, l -> notifyDestroyedListener(l));
        // Listeners are notified before the lists are cleared, so destroy is the last event they
        // see.
        clearCallbacks();
    }

    /**
     * Notifies all the registered listeners that the activity is paused.
     */
    private void dispatchPause() {
        CollectionUtils.forEachReverse(lifecycleCallbacks, c -> notifyActivityPaused(c));
        CollectionUtils.forEachReverse(lifecycleListeners, l -> notifyPausedListener(l));
    }

    /**
     * Notifies all the registered listeners that the activity is resumed.
     */
    private void dispatchResume() {
        scheduleResumeTasks();
        if (!recreating) {
            CollectionUtils.forEachReverse(lifecycleCallbacks, c -> notifyActivityResumed(c));
            CollectionUtils.forEachReverse(lifecycleListeners, l -> notifyResumedListener(l));
        }
        recreating = false;
    }

    public final void runWhenResumed(@NonNull Runnable r) {
        // While resumed, the task runs synchronously on the caller's thread. Otherwise it is
        // queued.
        if (resumed) {
            r.run();
        } else {
            synchronized (deferredResumeTasks) {
                while (deferredResumeTasks.remove(r)) ; // Remove all previous instances
                deferredResumeTasks.offer(r);
            }
        }
    }

    /**
     * Returns the application instance cast to the given type.
     *
     * @return An application instance whose type matches {@code cls} or {@code null}
     * if the activity's application is not an instance of {@code cls}.
     */
    public final <T extends Application> T getApplicationAs(@NonNull Class<T> cls) {
        if (cls.isInstance(getApplication())) {
            //noinspection unchecked
            return (T) getApplication();
        }

        return null;
    }

    @Override
    public final void addLifecycleCallbacks(@NonNull LifecycleListener<BaseActivity> listener) {
        // Re-adding an existing listener moves it to the end, so it becomes the first to be
        // notified.
        lifecycleListeners.remove(listener);
        lifecycleListeners.add(listener);
    }

    @Override
    public final void removeLifecycleCallbacks(LifecycleListener<BaseActivity> listener) {
        lifecycleListeners.remove(listener);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The first listener returning true consumes the event, in registration order rather than
        // reverse.
        for (LifecycleListener<BaseActivity> l : lifecycleListeners) {
            if (l.onKeyEvent(this, event)) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void finish() {
        // Listeners are told before super.finish(), and isAlive turns false immediately.
        finishAndNotify();
        super.finish();
    }

    @Override
    public void finishAffinity() {
        finishAndNotify();
        super.finishAffinity();
    }

    @Override
    public void finishAndRemoveTask() {
        finishAndNotify();
        super.finishAndRemoveTask();
    }

    @CallSuper
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK for UPDATE_REQ_CODE (125) reports the update as accepted; any other result
        // code reports it as not accepted.
        getBGNApplication().runWhenReady(() -> handleUpdateResult(requestCode, resultCode));

        CollectionUtils.forEachSafe(lifecycleListeners, l -> notifyActivityResult(requestCode, resultCode, data, l));
    }

    private void handleUpdateResult(int requestCode, int resultCode) {
        if (requestCode == UPDATE_REQ_CODE) {
            BGNUpdateTracker.onStatusChanged(this, resultCode == Activity.RESULT_OK);
        }
    }

    private void notifyActivityResult(int requestCode, int resultCode, Intent data, @NonNull LifecycleListener<BaseActivity> l) {
        l.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Any DialogHost fragment that blocks back press swallows it. Listeners are told only when
        // super handled the press.
        if (!CollectionUtils.anyInstance(getSupportFragmentManager().getFragments(), DialogHost.class, DialogHost::isBackPressBlocked)) {
            super.onBackPressed();

            getBGNApplication().runWhenReady(this::dispatchBackPressed);
        }
    }

    private void notifyBackPressedListener(LifecycleListener<BaseActivity> l) {
        l.onBackPressed(this);
    }

    private void dispatchBackPressed() {
        CollectionUtils.forEachReverse(lifecycleListeners, l -> notifyBackPressedListener(l));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // A null application is let through. Any non-BGNApplication fails fast, since every
        // dispatch depends on runWhenReady.
        if (getApplication() != null && !(getApplication() instanceof BaseApplication)) {
            throw new IllegalStateException("You MUST use BGNApplication class if you want to use base activity. " +
                    "Implementing BGNConsentInterface is not enough from now on.");
        }

        super.onCreate(savedInstanceState);

        getBGNApplication().runWhenReady(() -> dispatchCreate(savedInstanceState));
    }

    final void dispatchCreatedTasks() {
        getBGNApplication().runWhenReady(this::drainCreatedTasks);
    }

    private void notifyCreatedListener(Bundle savedInstanceState, LifecycleListener<BaseActivity> l) {
        l.onCreate(this, savedInstanceState);
    }

    private void notifyActivityCreated(Bundle savedInstanceState, Application.ActivityLifecycleCallbacks c) {
        c.onActivityCreated(this, savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        destroyed = true;
        created = false;
        launchingActivity = false;

        // Local state is wiped synchronously, while listener notification waits for the
        // application. Queued tasks are therefore dropped, not run.
        retainedKeys.clear();
        paddedViewKeys.clear();
        focusListeners.clear();
        deferredResumeTasks.clear();
        deferredCreateTasks.clear();

        // Remove instantly to avoid any further post calls.
        removeAllMainThreadCallbacks(null);
        getBGNApplication().runWhenReady(this::dispatchDestroy);
        super.onDestroy();
    }

    private void notifyDestroyedListener(LifecycleListener<BaseActivity> l) {
        l.onDestroy(this);
    }

    private void notifyActivityDestroyed(Application.ActivityLifecycleCallbacks c) {
        c.onActivityDestroyed(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        newIntentReceived = true;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        resumed = false;
        pauseCount++;

        getBGNApplication().runWhenReady(this::dispatchPause);

        // Catches finishes not started through finish(), such as a system finish, so the
        // pre-finish dispatch still happens.
        if (isFinishing()) finishAndNotify();

        super.onPause();
    }

    private void notifyPausedListener(LifecycleListener<BaseActivity> l) {
        l.onPause(this);
    }

    private void notifyActivityPaused(Application.ActivityLifecycleCallbacks c) {
        c.onActivityPaused(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        CollectionUtils.forEachSafe(lifecycleListeners, l -> notifyPermissionsResult(requestCode, permissions, grantResults, l));
    }

    private void notifyPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults, LifecycleListener<BaseActivity> l) {
        l.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        getBGNApplication().runWhenReady(() -> dispatchRestoreInstance(savedInstanceState));
    }

    private void notifyInstanceRestored(Bundle savedInstanceState, LifecycleListener<BaseActivity> l) {
        l.onViewStateRestored(this, savedInstanceState);
    }

    private void dispatchRestoreInstance(@NonNull Bundle savedInstanceState) {
        CollectionUtils.forEachReverse(lifecycleListeners, l -> notifyInstanceRestored(savedInstanceState, l));
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        // The first resume keeps launchingActivity, so a launch made from onCreate still counts on
        // the first leave hint.
        if (!firstResume) {
            launchingActivity = false;
        }
        firstResume = false;
        newIntentReceived = false;
        leavingUser = false;

        getBGNApplication().runWhenReady(this::dispatchResume);
    }

    private void notifyResumedListener(LifecycleListener<BaseActivity> l) {
        l.onResume(this);
    }

    private void notifyActivityResumed(Application.ActivityLifecycleCallbacks c) {
        c.onActivityResumed(this);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        // Listener saving is deferred and may run after super has used outState. Only the
        // recreating flag is written synchronously.
        getBGNApplication().runWhenReady(() -> dispatchSaveInstanceState(outState));
        outState.putBoolean("mRecreating", recreating);
        super.onSaveInstanceState(outState);
    }

    private void notifySaveInstanceStateListener(LifecycleListener<BaseActivity> l, Bundle outState) {
        l.onSaveInstanceState(this, outState);
    }

    private void notifyActivitySaveInstanceState(Application.ActivityLifecycleCallbacks c, Bundle outState) {
        c.onActivitySaveInstanceState(this, outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.started = true;

        getBGNApplication().runWhenReady(this::dispatchStart);
    }

    private void notifyStartedListener(LifecycleListener<BaseActivity> l) {
        l.onStart(this);
    }

    private void notifyActivityStarted(Application.ActivityLifecycleCallbacks c) {
        c.onActivityStarted(this);
    }

    @Override
    protected void onStop() {
        this.started = false;
        this.stopCount++;

        getBGNApplication().runWhenReady(this::dispatchStop);

        if (isFinishing()) finishAndNotify();

        super.onStop();
    }

    private void notifyStoppedListener(LifecycleListener<BaseActivity> l) {
        l.onStop(this);
    }

    private void notifyActivityStopped(Application.ActivityLifecycleCallbacks c) {
        c.onActivityStopped(this);
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // A leave hint caused by this activity starting another one is not treated as the user
        // leaving.
        leavingUser = !launchingActivity;
    }

    private void scheduleResumeTasks() {
        // Nested runWhenReady calls mean resume tasks run after the resume dispatch that queued
        // this.
        getBGNApplication().runWhenReady(new Runnable() {
            @Override
            public void run() {
                dispatchResumeTasks();
            }
        });
    }

    private void dispatchResumeTasks() {
        getBGNApplication().runWhenReady(this::drainResumeTasks);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        getBGNApplication().runWhenReady(() -> dispatchWindowFocusChanged(hasFocus));
    }

    @Override
    public void recreate() {
        recreating = true;
        super.recreate();
    }

    @Override
    public void startActivity(Intent intent) {
        // A blocked start returns silently, and launchingActivity is left unchanged.
        if (interceptStartActivity(intent)) return;

        launchingActivity = true;
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        if (interceptStartActivityForResult(intent, requestCode)) return;

        launchingActivity = true;
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void startActivityFromChild(@NonNull Activity child, Intent intent, int requestCode) {
        if (interceptStartActivityForResult(intent, requestCode)) return;

        launchingActivity = true;
        super.startActivityFromChild(child, intent, requestCode);
    }

    @Override
    public void startActivityFromFragment(@NonNull Fragment fragment, Intent intent, int requestCode) {
        if (interceptStartActivityForResult(intent, requestCode)) return;

        launchingActivity = true;
        super.startActivityFromFragment(fragment, intent, requestCode);
    }

    @Override
    public boolean startActivityIfNeeded(@NonNull Intent intent, int requestCode) {
        // A blocked start reports false, the same as "not needed".
        if (interceptStartActivityForResult(intent, requestCode)) return false;

        launchingActivity = true;
        return super.startActivityIfNeeded(intent, requestCode);
    }

    @Override
    public void startActivity(Intent intent, @Nullable Bundle options) {
        if (interceptStartActivity(intent)) return;

        launchingActivity = true;
        super.startActivity(intent, options);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, @Nullable Bundle options) {
        if (interceptStartActivityForResult(intent, requestCode)) return;

        launchingActivity = true;
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public void startActivityFromChild(@NonNull Activity child, Intent intent, int requestCode, @Nullable Bundle options) {
        if (interceptStartActivityForResult(intent, requestCode)) return;

        launchingActivity = true;
        super.startActivityFromChild(child, intent, requestCode, options);
    }

    @Override
    public void startActivityFromFragment(@NonNull Fragment fragment, Intent intent, int requestCode, @Nullable Bundle options) {
        if (interceptStartActivityForResult(intent, requestCode)) return;

        launchingActivity = true;
        super.startActivityFromFragment(fragment, intent, requestCode, options);
    }

    @Override
    public boolean startActivityIfNeeded(@NonNull Intent intent, int requestCode, @Nullable Bundle options) {
        if (interceptStartActivityForResult(intent, requestCode)) return false;

        launchingActivity = true;
        return super.startActivityIfNeeded(intent, requestCode, options);
    }

    private boolean interceptStartActivity(Intent intent) {
        // Interceptors are consulted newest first; the first one that blocks wins.
        return CollectionUtils.anyReverse(activityInterceptors, i -> interceptIntent(intent, i));
    }

    private boolean interceptStartActivityForResult(Intent intent, int requestCode) {
        return CollectionUtils.anyReverse(activityInterceptors, i -> interceptForResult(intent, requestCode, i));
    }

    /**
     * A callback that notifies a receiver about a change in the current window focus state.
     */
    public interface WindowFocusListener {
        /**
         * Method invoked when the focus state of the activity changes.
         *
         * @param hasFocus {@code true} when the activity is focused, {@code false} when the
         * activity is not focused.
         */
        void onWindowFocusChanged(boolean hasFocus);
    }

    private void executeInterceptor(IntentBlocker b) {
        getBGNApplication().removeInterceptor(b);
    }

    @Override
    public boolean shouldInitializeBillingClient() {
        return true;
    }

    private static void notifyFragmentFocusChanged(boolean hasFocus, DialogHost d) {
        d.onWindowFocusChanged(hasFocus);
    }

    private void notifyFocusListener(boolean hasFocus, LifecycleListener<BaseActivity> l) {
        l.onWindowFocusChanged(this, hasFocus);
    }

    private void notifyPreFinish(LifecycleListener<BaseActivity> l) {
        l.onDetach(this);
    }

    private void drainResumeTasks() {
        CollectionUtils.drainQueue(deferredResumeTasks, Runnable::run);
    }

    private void drainCreatedTasks() {
        CollectionUtils.drainQueue(deferredCreateTasks, Runnable::run);
    }
}

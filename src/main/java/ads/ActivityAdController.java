/*
 * Wraps another AdController so that ad calls wait for an approved license and, when the activity
 * passed in is already destroyed, for a live activity. Show, prepare and present calls go into an
 * unbounded license-only queue, and runWhenReady calls go into a general queue that keeps at most
 * ten. Both queues are handed to the main thread once handleLicenseResult sees an approved
 * license. After that, each call goes through withActivity, which gives a live activity straight
 * to the delegate. Otherwise it parks the call until a background executor finds another activity
 * through the application's ActivityProvider or its lifecycle callbacks.
 */
package ads;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.appcompat.app.AppCompatActivity;

import com.syvano.purchases.PurchaseManager;

import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import app.license.LicenseCheckerProvider;
import app.prefs.ActivityLifecycleListener;
import app.prefs.ActivityProvider;
import app.prefs.LifecycleDispatcher;
import app.util2.CollectionUtils;
import app.util2.BoundedQueue;
import app.util2.NamedThreadFactory;
import app.util2.ValueSource;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class ActivityAdController extends AdController {
    /**
     * The wrapped controller that receives each call once the license and activity checks pass;
     * unwrapDelegate follows chains of these wrappers.
     */
    final AdController delegate;
    /**
     * One worker thread runs all flushes in order, so the blocking wait in findActivity stays off
     * the main thread and flushes never overlap.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("BGNAds-activityWaitExecutor"));
    /**
     * Actions from runWhenReady; enqueue keeps at most ten and drops the oldest.
     */
    private final Queue<Runnable> pendingActions;
    /**
     * Show, prepare and present actions; this queue is unbounded and is not cleared when the key
     * is invalid.
     */
    private final Queue<Runnable> pendingLicenseActions;
    /**
     * Consumers parked because the activity they were given was already destroyed.
     */
    private final Queue<CollectionUtils.Consumer<Activity>> pendingActivityCallbacks;
    private final Application application;
    /**
     * Guards waitingForActivity so that only one flush chain is pending at a time.
     */
    private final Object lock = new Object();
    /**
     * Set only by handleLicenseResult; while it is false, calls are queued instead of run.
     */
    private boolean licensed = false;
    private boolean waitingForActivity = false;
    private final String placementId;

    /**
     * The application must implement ActivityProvider, because destroyed activities are later
     * replaced with its current activity.
     */
    public ActivityAdController(Application application, String placementId, AdController controller) {
        if (!(application instanceof ActivityProvider)) {
            throw new IllegalArgumentException("The passed application class to the AdRequestHandler must implement interface " +
                    "BGNActivityTracker, or extend from BGNApplication (or BGNPurchaseApplication if purchases are implemented).");
        }

        pendingActions = new BoundedQueue<>(10);
        pendingLicenseActions = new LinkedBlockingQueue<>();
        pendingActivityCallbacks = new BoundedQueue<>(10);
        this.delegate = controller;
        this.application = application;
        this.placementId = placementId;
        // Makes this wrapper the instance that AdController.getInstance returns.
        AdControllerHolder.controller = this;

        // Starts the first license check without queuing any task.
        enqueue(null, true, false);
    }

    /**
     * Queues the task, if there is one, then asks for a license result unless already licensed;
     * force starts a check even when licensed.
     */
    private void enqueue(@Nullable Runnable task, boolean force, boolean licenseOnly) {
        if (task != null) {
            if (licenseOnly) {
                pendingLicenseActions.offer(task);
            } else {
                // With ten tasks queued, the oldest is polled before the eleventh is offered, so
                // the queue stays at ten.
                while (pendingActions.size() >= 10) {
                    pendingActions.poll();
                }
                pendingActions.offer(task);
            }
        }

        // While unlicensed, every queued call starts another license check, and each check reports
        // to handleLicenseResult.
        if (force || !licensed) {
            LicenseCheckerProvider.initialize(application, placementId)
                    .checkLicense(true, this::handleLicenseResult);
        }
    }

    /**
     * Runs on the caller's thread when licensed; otherwise the action is queued and later handed
     * to CollectionUtils.runOnMainThread.
     */
    private void runOrQueue(boolean licenseOnly, @NonNull Runnable runnable) {
        if (licensed) {
            runnable.run();
        } else {
            enqueue(runnable, false, licenseOnly);
        }
    }

    /**
     * A null activity drops the call. A live activity goes to the consumer on the current thread.
     * A destroyed one parks the consumer and schedules a flush unless one is already pending.
     */
    private void withActivity(Activity fallback, CollectionUtils.Consumer<Activity> consumer) {
        if (fallback == null) {
            return;
        }
        if (!fallback.isDestroyed()) {
            consumer.accept(resolveActivity(fallback));
            return;
        }

        synchronized (lock) {
            // The wrapper passes the activity found later through resolveActivity once more before
            // the consumer sees it.
            pendingActivityCallbacks.offer(resolved -> deliverPending(consumer, resolved));
            if (!waitingForActivity) {
                waitingForActivity = true;
                scheduleFlush();
            }
        }
    }

    /**
     * On approval, license-only actions drain before general ones, so show, prepare and present
     * calls run first.
     */
    private void handleLicenseResult(boolean success, boolean isMainAppID, boolean invalidApp) {
        if (success && LicenseCheckerProvider.getInstance().isApproved()) {
            licensed = true;
            CollectionUtils.drainQueueSafe(pendingLicenseActions, CollectionUtils::runOnMainThread);
            CollectionUtils.drainQueueSafe(pendingActions, CollectionUtils::runOnMainThread);
        } else {
            // In a debuggable app an invalid key surfaces as a background exception, and this
            // branch leaves licensed and both queues unchanged.
            if (invalidApp && CollectionUtils.checkDebuggable(application)) {
                CollectionUtils.rethrowInBackground(new IllegalStateException("License key verification failed, either wrong key is entered " +
                        "or don't allow was called from the licensing SDK."));
            } else {
                Log.w("BGNAdLoader", "onLicenseResult: License verification failed. Is invalid key: " + invalidApp);
                licensed = false;
                if (invalidApp) {
                    // An invalid key discards general actions only; license-only actions stay
                    // queued for a later approved check.
                    pendingActions.clear();
                }
            }
        }
    }

    /**
     * Drops the action when premium is unlocked; otherwise the delegate decides when it runs.
     */
    private void runIfLicensed(Runnable action) {
        if (!PurchaseManager.isPremiumUnlocked()) {
            delegate.runWhenReady(action);
        }
    }

    /**
     * Clears the waiting flag only after an activity is found; a failed lookup schedules another
     * flush.
     */
    private void flushActivityCallbacks() {
        // Runs on the executor thread and can block for up to five minutes inside findActivity.
        Activity activity = findActivity();
        if (activity == null) {
            // With no activity yet, this retries on the executor and leaves waitingForActivity
            // set, so withActivity does not start a second chain.
            scheduleFlush();
            return;
        }
        synchronized (lock) {
            // Cleared before draining, so consumers parked after this point schedule a new flush.
            waitingForActivity = false;
        }
        CollectionUtils.drainQueueSafe(pendingActivityCallbacks, consumer -> CollectionUtils.runOnMainThread(() -> deliverActivity(activity, consumer)));
    }

    @Nullable
    private Activity resolveActivity(@Nullable Activity fallback) {
        if (fallback == null) {
            return null;
        }
        if (!fallback.isDestroyed()) {
            return fallback;
        }
        if (application instanceof ActivityProvider) {
            AppCompatActivity active = ((ActivityProvider) application).getActivity();
            if (active != null) {
                return active;
            }
        }
        return fallback;
    }

    @Nullable
    private Activity findActivity() {
        if (application instanceof ActivityProvider) {
            AppCompatActivity top = ((ActivityProvider) application).getActivity();
            if (top != null) {
                return top;
            }
        }
        if (!CollectionUtils.isMainThread()) {
            final Object waitLocking = new Object();
            final ValueSource<Activity> available = new ValueSource<>();
            ActivityLifecycleListener listener = new ActivityLifecycleListener() {
                @Override public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) { callback(activity); }
                @Override public void onActivityResumed(@NonNull Activity activity) { callback(activity); }
                // Pause and stop events count only for activities that are not finishing.
                @Override public void onActivityPaused(@NonNull Activity activity) { if (!activity.isFinishing()) callback(activity); }
                @Override public void onActivityStopped(@NonNull Activity activity) { if (!activity.isFinishing()) callback(activity); }
                @Override public void onActivityStarted(@NonNull Activity activity) { callback(activity); }

                // Destroy and save-state events are forwarded to LifecycleDispatcher and are not
                // used as a result.
                @Override public void onActivityDestroyed(Activity activity) { LifecycleDispatcher.dispatchActivityDestroyed(this, activity); }
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { LifecycleDispatcher.dispatchActivitySaveInstanceState(this, activity, outState); }

                // Stores the reported activity and wakes the waiter under the shared lock, then
                // unregisters this listener.
                private void callback(Activity activity) {
                    synchronized (waitLocking) {
                        available.set(activity);
                        waitLocking.notify();
                    }
                    application.unregisterActivityLifecycleCallbacks(this);
                }
            };
            application.registerActivityLifecycleCallbacks(listener);
            synchronized (waitLocking) {
                // Checking isSet first keeps a callback that fired before this block from being
                // missed.
                if (!available.isSet()) {
                    try {
                        // Waits at most 300000 ms, which is five minutes; an interrupt is
                        // swallowed and ends the wait early.
                        waitLocking.wait(300000L);
                    } catch (InterruptedException ignored) {
                    }
                }
            }
            return available.get();
        }
        return null;
    }

    // Ad controller implementation

    @Override
    public boolean isReady() {
        return licensed && !PurchaseManager.isPremiumUnlocked() && delegate.isReady();
    }

    /**
     * Follows nested wrappers down to the first controller that is not an ActivityAdController.
     */
    public AdController unwrapDelegate() {
        AdController unwrapped = delegate;
        while (unwrapped instanceof ActivityAdController) {
            unwrapped = ((ActivityAdController) unwrapped).delegate;
        }
        return unwrapped;
    }

    @Override
    public void showAd(Activity activity) {
        // Premium users skip the call at once, before it can be queued.
        if (PurchaseManager.isPremiumUnlocked()) {
            return;
        }
        runOrQueue(true, () -> showAdOnActivity(activity));
    }

    private void deliverPending(CollectionUtils.Consumer consumer, Activity activity) {
        consumer.accept(resolveActivity(activity));
    }

    /**
     * Gives each drained consumer another resolveActivity pass, in case the found activity was
     * destroyed before the consumer ran.
     */
    private void deliverActivity(Activity activity, CollectionUtils.Consumer consumer) {
        consumer.accept(resolveActivity(activity));
    }

    private void showAdOnActivity(Activity activity) {
        withActivity(activity, delegate::showAd);
    }

    private void prepareAdOnActivity(Activity activity) {
        withActivity(activity, delegate::prepareAd);
    }

    private void presentOnDelegate(boolean reshow, Activity activity) {
        delegate.presentAd(activity, reshow);
    }

    private void presentAdOnActivity(Activity activity, boolean reshow) {
        withActivity(activity, resolved -> presentOnDelegate(reshow, resolved));
    }

    private void scheduleFlush() {
        executor.execute(this::flushActivityCallbacks);
    }

    // Other methods pass through

    @Override
    public boolean hasPendingAd() {
        // These pass-through queries skip the license and premium checks.
        return delegate.hasPendingAd();
    }

    @Override
    public boolean isShowingAd() {
        return delegate.isShowingAd();
    }

    @Override
    public void runWhenReady(Runnable runnable) {
        // runWhenReady uses the capped general queue, and its premium check happens only when the
        // action runs.
        runOrQueue(false, () -> runIfLicensed(runnable));
    }

    @Override
    public boolean isBlocked() {
        return delegate.isBlocked();
    }

    @Override
    public void prepareAd(Activity activity) {
        runOrQueue(true, () -> prepareAdOnActivity(activity));
    }

    @Override
    public void presentAd(Activity activity, boolean reshow) {
        runOrQueue(true, () -> presentAdOnActivity(activity, reshow));
    }
}

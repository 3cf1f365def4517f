/*
 * Tracks the pushed activity holders and hands them to callbacks that need an activity. Holders
 * sit on a static stack, and the top holder counts as the foreground. Callbacks that find no
 * attached holder wait in a static bounded queue. They are flushed on the main thread to the top
 * holder at the next push. Callers ask through runWhenActivityReady, which may defer to
 * SavedStateWaiter while the fragment state is saved.
 */
package app.premium;

import android.os.Handler;
import android.os.SystemClock;

import com.syvano.core.BaseActivity;
import com.syvano.core.BaseApplication;

import java.util.Queue;
import java.util.Stack;

import app.util2.CollectionUtils;
import app.util2.BoundedQueue;
import app.util2.Logger;

public class ForegroundActivityTracker {
    private final static Object lock = new Object();

    /**
     * Capacity 100; filled by runWhenReady and drained only by a later push.
     */
    private final static Queue<ActivityCallback> pendingCallbacks = new BoundedQueue<>(100);

    private final static Stack<app.billing.ActivityHolder> activityStack = new Stack<>();

    public static void push(app.billing.ActivityHolder holder) {
        // A holder already on the stack keeps its place, but the push still flushes pending
        // callbacks to whichever holder is on top.
        if (!activityStack.contains(holder)) {
            activityStack.push(holder);
        }
        dispatchForeground();
    }

    private static void dispatchForeground() {
        app.billing.ActivityHolder holder = activityStack.empty() ? null : activityStack.peek();
        if (holder != null) {
            CollectionUtils.runOnMainThread(() -> flushCallbacks(holder));
        }
    }

    public static app.billing.ActivityHolder getForegroundActivity(long timeoutMs) {
        app.billing.ActivityHolder holder = waitForActivity(timeoutMs);
        if (holder == null && BaseApplication.getInstance() != null) {
            BaseActivity baseActivity = BaseApplication.getInstance().currentActivity();
            if (baseActivity instanceof app.billing.ActivityHolder) {
                return (app.billing.ActivityHolder) baseActivity;
            }
        }
        return holder;
    }

    private static app.billing.ActivityHolder waitForActivity(long timeout) {
        // On the main thread, or for timeouts under 100 ms, the stack is read once without
        // waiting, so the main thread is never held up by the sleeps below.
        if (CollectionUtils.isMainThread() || timeout < 100) {
            return activityStack.empty() ? null : activityStack.peek();
        }
        // The lock makes concurrent waiters poll one at a time; each checks the top every 100 ms
        // until the timeout elapses.
        synchronized (lock) {
            long startTime = SystemClock.elapsedRealtime();
            while ((SystemClock.elapsedRealtime() - startTime) < timeout) {
                app.billing.ActivityHolder holder = activityStack.empty() ? null : activityStack.peek();
                if (holder != null) {
                    return holder;
                }
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    // An interrupt is only logged; the loop keeps polling until the timeout.
                    Logger.logErrorWithThrowable("BGNActivityHolder", "Thread interrupted while getting foreground base activity.", CollectionUtils.toException(e));
                }
            }

            return null;
        }
    }

    private static void runWhenReady(boolean waitUntilSaveFinished, ActivityCallback callback) {
        // Waits up to 2000 ms off the main thread, then falls back to the application's current
        // activity if that activity is a holder.
        app.billing.ActivityHolder holder = getForegroundActivity(2000);
        if (holder != null) {
            // A holder that is not attached cannot serve the callback, so the callback is queued
            // for the next push.
            if (!holder.isAttached()) {
                pendingCallbacks.add(callback);
                return;
            }

            if (waitUntilSaveFinished && holder.getActivity().getSupportFragmentManager().isStateSaved()) {
                Logger.logDebug("BGNActivityHolder", "State is saved, waiting for it to be non-saved for 1 seconds. Class: " + holder);
                // The Handler binds to the calling thread's looper, so SavedStateWaiter's retries
                // run on that thread too.
                Handler handler = new Handler();
                handler.post(new SavedStateWaiter(holder, callback, handler));
                return;
            }

            callback.onActivityReady(holder);
            return;
        }

        pendingCallbacks.add(callback);
    }

    private static void runCallback(app.billing.ActivityHolder holder, ActivityCallback callback) {
        callback.onActivityReady(holder);
    }

    private static void flushCallbacks(app.billing.ActivityHolder holder) {
        CollectionUtils.drainQueueSafe(pendingCallbacks, callback -> runCallback(holder, callback));
    }

    /**
     * Runs action on each pushed holder, the top one first when topFirst is set.
     */
    public static void forEachHost(boolean topFirst, CollectionUtils.Consumer<app.billing.ActivityHolder> action) {
        java.util.List<app.billing.ActivityHolder> holders = new java.util.ArrayList<>(activityStack);
        if (topFirst) {
            // A Stack iterates bottom to top; reversing gives top first, so pushing A then B
            // yields B, A.
            java.util.Collections.reverse(holders);
        }
        CollectionUtils.forEachSafe(holders, action);
    }

    public static void remove(app.billing.ActivityHolder holder) {
        // Removing does not flush or reorder anything; the next holder down simply becomes the
        // top.
        activityStack.remove(holder);
    }

    public static void runWhenActivityReady(boolean waitUntilSaveFinished, ActivityCallback callback) {
        CollectionUtils.runOnMainThread(() -> runWhenReady(waitUntilSaveFinished, callback));
    }
}

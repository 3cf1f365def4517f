/*
 * Implements every TaskExecutor method as an empty body or a fixed answer of false or null, so
 * tasks handed to it are dropped without running. A single shared instance lives in a static field
 * and is rebuilt by getInstance only when absent or holding a null application. The interface's
 * default methods still route into these members, so flush and every alias also do nothing, and
 * getExecutor yields null.
 */
package app.executor;

import android.app.Application;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.concurrent.ScheduledExecutorService;

import app.util2.ThrowableSource;

/**
 * Implementation of {@link TaskExecutor} which does nothing.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class NoOpTaskExecutor implements TaskExecutor {

    /**
     * Cached instance handed out by getInstance; the constructor is public, so other instances can
     * still exist beside it.
     */
    private static NoOpTaskExecutor instance;

    private final Application application;

    public NoOpTaskExecutor(Application application) {
        this.application = application;
    }

    public static NoOpTaskExecutor getInstance(Application application) {
        // Rebuilds only when nothing is cached or the cached one holds a null application;
        // otherwise the argument is ignored, so a later call with another Application still gets
        // the first instance.
        if (instance == null || instance.application == null) {
            instance = new NoOpTaskExecutor(application);
        }
        return instance;
    }

    @Override public void enqueueManager(boolean foreground, boolean main, ThrowableSource executable) {}

    @Override public void executeFailedManagerQueue() {}

    @Override public void cancelTask(Runnable runnable) {}

    @Override public void destroy() {}

    @Override public void retryFailed(boolean foreground, ThrowableSource executable) {}

    @Override public void executeManagerQueue() {}

    /**
     * Reports false for any input, null included, so no task ever counts as active here.
     */
    @Override public boolean isTaskActive(Runnable runnable) {
        return false;
    }

    @Override public void executeOnBackground(Runnable command) {}

    /**
     * Returns null, so callers of getScheduledExecutor or getExecutor must check before scheduling
     * on it.
     */
    @Override public ScheduledExecutorService getScheduledExecutor() {
        return null;
    }

    @Override public void postToMainThread(Runnable runnable) {}

    @Override public void executeFetchSkusQueue() {}

    @Override public void enqueueManagerTask(boolean foreground, ThrowableSource executable) {}

    @Override public void enqueueSkuDetails(boolean foreground, ThrowableSource executable) {}

    @Nullable @Override public ThrowableSource getTaskById(int id) {return null;}

    @Override public void executeSkuDetailsQueue() {}

    @Override public boolean isTaskExecuting(ThrowableSource executable) {return false;}

    @Override public void enqueueFailed(boolean foreground, boolean main, ThrowableSource executable) {}

    @Override public void executeOnBackgroundFlagged(boolean always, Runnable command) {}

    @Override public void cancelAll() {}
}

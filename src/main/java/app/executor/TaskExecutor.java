package app.executor;

import androidx.annotation.Nullable;

import java.util.concurrent.ScheduledExecutorService;

import app.util2.ThrowableSource;

/**
 * The executor that handles both scheduled and immediate billing client tasks.
 */
public interface TaskExecutor {

    /**
     * Every task-taking method below accepts a ThrowableSource, whose stage, queued mark and retry
     * count the implementation may change.
     */
    void enqueueFailed(boolean foreground, boolean main, ThrowableSource executable);
    void enqueueManager(boolean foreground, boolean main, ThrowableSource executable);
    void executeFailedManagerQueue();
    void cancelTask(Runnable runnable);
    void destroy();
    void retryFailed(boolean foreground, ThrowableSource executable);
    void executeManagerQueue();
    boolean isTaskActive(@Nullable Runnable runnable);
    void executeOnBackground(Runnable command);
    /**
     * May throw or return null depending on the implementation, so callers should not cache it
     * past destroy.
     */
    ScheduledExecutorService getScheduledExecutor();
    void postToMainThread(Runnable runnable);
    void executeFetchSkusQueue();
    void enqueueManagerTask(boolean foreground, ThrowableSource executable);
    void enqueueSkuDetails(boolean foreground, ThrowableSource executable);
    @Nullable ThrowableSource getTaskById(int id);
    void executeSkuDetailsQueue();
    boolean isTaskExecuting(@Nullable ThrowableSource executable);
    void executeOnBackgroundFlagged(boolean always, Runnable command);
}

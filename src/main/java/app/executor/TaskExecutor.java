/*
 * Declares the contract for running billing tasks: enqueue methods that hold a task until the
 * client state lets it run, drain methods that run held tasks, direct dispatch to the main or a
 * worker thread, and lookup or cancellation of a task. The default flush drains the manager, fetch
 * skus and sku details queues in that order. Every other default forwards to exactly one abstract
 * member, so an implementation supplies only the abstract methods.
 */
package app.executor;

import androidx.annotation.Nullable;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import app.util2.ThrowableSource;

/**
 * The executor that handles both scheduled and immediate billing client tasks.
 */
public interface TaskExecutor {

    /**
     * In BackgroundTaskExecutor this second flag is its force parameter, which enqueueFailed does
     * not read.
     */
    void enqueueFailed(boolean foreground, boolean main, ThrowableSource executable);
    void enqueueManager(boolean foreground, boolean main, ThrowableSource executable);
    void executeFailedManagerQueue();
    void cancelTask(Runnable runnable);
    void destroy();
    void retryFailed(boolean foreground, ThrowableSource executable);
    void executeManagerQueue();
    /**
     * A null runnable yields false in both shown implementations.
     */
    boolean isTaskActive(@Nullable Runnable runnable);
    void executeOnBackground(Runnable command);
    /**
     * May return null, as the no-op implementation does, or throw IllegalStateException once
     * BackgroundTaskExecutor is destroyed.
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

    /** Drops every queued task: none of them can run without a billing client. */
    void cancelAll();

    /** Runs the tasks that were queued while the billing client was not connected. */
    default void flush() { executeManagerQueue(); executeFetchSkusQueue(); executeSkuDetailsQueue(); }

    // The names the purchase module calls these members by.
    default void post(Runnable runnable) { executeOnBackground(runnable); }
    default void execute(Runnable runnable) { executeOnBackground(runnable); }
    default void postRetry(Runnable runnable) { executeOnBackground(runnable); }
    default void scheduleTask(boolean always, Runnable runnable) { executeOnBackgroundFlagged(always, runnable); }
    default void submit(boolean always, Runnable runnable) { executeOnBackgroundFlagged(always, runnable); }
    default void executeAsync(boolean always, Runnable runnable) { executeOnBackgroundFlagged(always, runnable); }
    default void runOnMainThread(Runnable runnable) { postToMainThread(runnable); }
    default void executeOnMain(Runnable runnable) { postToMainThread(runnable); }
    /**
     * Goes through enqueueManagerTask, which in BackgroundTaskExecutor calls enqueueManager with
     * force set, so a background task is always submitted to a worker thread.
     */
    default void schedule(boolean foreground, ThrowableSource executable) { enqueueManagerTask(foreground, executable); }
    /**
     * Ends in retryFailed; the foreground flag is passed on, though BackgroundTaskExecutor's
     * enqueueFailed ignores it.
     */
    default void reschedule(boolean foreground, ThrowableSource executable) { retryFailed(foreground, executable); }
    default void enqueueFailedTask(boolean foreground, ThrowableSource executable) { retryFailed(foreground, executable); }
    /**
     * The foreground flag is dropped; only cancelTask runs on the executable.
     */
    default void cancel(boolean foreground, ThrowableSource executable) { cancelTask(executable); }
    @Nullable default ThrowableSource findTask(int id) { return getTaskById(id); }
    /**
     * Asks whether the task is running or active, not whether it sits in a queue.
     */
    default boolean isScheduled(@Nullable ThrowableSource executable) { return isTaskExecuting(executable); }
    /**
     * Widens the scheduled executor to Executor, so it can be null or throw exactly as
     * getScheduledExecutor does.
     */
    default Executor getExecutor() { return getScheduledExecutor(); }
}

package app.executor;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import java.util.Queue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.connection.ConnectionManager;
import app.util2.CollectionUtils;
import app.util2.BoundedQueue;
import app.util2.Logger;
import app.util2.NamedThreadFactory;
import app.util2.ThrowableSource;
import app.util2.TrackingThreadPoolExecutor;

/**
 * Our own implementation of an executor which handles main thread or background thread task
 * execution.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public class BackgroundTaskExecutor implements TaskExecutor {

    /**
     * Used both as the log tag and as the name given to the scheduled executor's thread.
     */
    private final String logTag = "BGNTaskExecutor";
    /**
     * Doubles as the core and maximum pool size of the worker pool, so worker concurrency is tied
     * to this retry count.
     */
    private final short maxRetries = 3;
    /**
     * Each queue is bounded to 10 entries; what happens to an offer beyond that depends on
     * BoundedQueue, and replaceAndEnqueue ignores the offer result.
     */
    private final Queue<Runnable> managerBackgroundQueue = new BoundedQueue<>(10),
            managerForegroundQueue = new BoundedQueue<>(10),
            managerBackgroundFailQueue = new BoundedQueue<>(10),
            skuDetailsForegroundQueue = new BoundedQueue<>(10),
            skuDetailsBackgroundQueue = new BoundedQueue<>(10),
            fetchSkusForegroundQueue = new BoundedQueue<>(10),
            fetchSkusBackgroundQueue = new BoundedQueue<>(10);
    /**
     * Order matters for getTaskById and findQueueNameOf, which return the first match, and destroy
     * must see every queue here to clear it.
     */
    private final Queue<Runnable>[] allQueues = new Queue[]{
            fetchSkusForegroundQueue,
            fetchSkusBackgroundQueue,
            managerBackgroundFailQueue,
            managerBackgroundQueue,
            managerForegroundQueue,
            skuDetailsForegroundQueue,
            skuDetailsBackgroundQueue};
    /**
     * Zero keep-alive and an unbounded LinkedBlockingQueue mean submissions are never rejected for
     * capacity; they wait until one of the fixed workers is free.
     */
    private final TrackingThreadPoolExecutor
            backgroundExecutor = new TrackingThreadPoolExecutor(maxRetries,
            maxRetries, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<Runnable>());
    private final ConnectionManager executorState;
    private final Handler mainHandler;
    private final ScheduledExecutorService scheduledExecutor;
    /**
     * Only dispatchManagerTask takes this lock, so other paths can touch the queues concurrently.
     */
    private final Object lock = new Object();
    private volatile short state = 0;
    /**
     * Not volatile, unlike state, so a destroy on one thread may not be seen at once by another.
     */
    private boolean destroyed = false;

    public BackgroundTaskExecutor(ConnectionManager executorState) {
        this.executorState = executorState;
        mainHandler = new Handler(Looper.getMainLooper());
        scheduledExecutor = Executors.newSingleThreadScheduledExecutor(
                new NamedThreadFactory(logTag));
    }

    /**
     * Returns the name of the given queue. This is primarily meant to be used for debugging
     * purposes only.
     *
     * @param queue that is to be identified by name.
     * @return String containing the name of the given queue, or "unknown" if no matching name
     * was found.
     */
    private String getQueueName(Queue<Runnable> queue) {
        if (queue == fetchSkusForegroundQueue) {
            return "fetchSkusForegroundQueue";
        } else if (queue == fetchSkusBackgroundQueue) {
            return "fetchSkusBackgroundQueue";
        } else if (queue == managerBackgroundFailQueue) {
            return "managerBackgroundFailQueue";
        } else if (queue == managerBackgroundQueue) {
            return "managerBackgroundQueue";
        } else if (queue == managerForegroundQueue) {
            return "managerForegroundQueue";
        } else if (queue == skuDetailsForegroundQueue) {
            return "skuDetailsForegroundQueue";
        } else if (queue == skuDetailsBackgroundQueue) {
            return "skuDetailsBackgroundQueue";
        } else {
            return "unknown";
        }
    }

    /**
     * Takes a {@link Runnable} from the fetch sku on foreground queue and runs it.
     */
    private void runFetchSkusForegroundTask(Runnable runnable) {
        // Stage numbers tag which queue a task came from: 6 fetch-skus foreground, 7 fetch-skus
        // background, 3 fail queue, 1 manager background, 2 manager foreground, 4 and 5
        // sku-details foreground and background.
        if (runnable instanceof ThrowableSource) ((ThrowableSource) runnable).setPriority(6);
        executeOnMainThread(true, true, runnable);
    }

    /**
     * Takes a {@link Runnable} from the fetch sku on background queue and runs it.
     */
    private void runFetchSkusBackgroundTask(Runnable runnable) {
        if (runnable instanceof ThrowableSource) ((ThrowableSource) runnable).setPriority(7);
        executeOnBackgroundThread(true, true, runnable);
    }

    /**
     * Takes a {@link Runnable} from the manager background fail queue and runs it.
     */
    private void runManagerFailedTask(Runnable runnable) {
        // Fail-queue tasks run only while not in foreground, the inverse of the manager queues; a
        // skipped task has already been drained and is dropped.
        if (executorState.isForeground()) return;
        if (runnable instanceof ThrowableSource) ((ThrowableSource) runnable).setPriority(3);
        executeOnBackgroundThread(true, true, runnable);
    }

    /**
     * Takes a {@link Runnable} from the manager background queue and runs it.
     */
    private void runManagerBackgroundTask(Runnable runnable) {
        // A task drained while not in foreground is discarded, not re-queued.
        if (!executorState.isForeground()) return;
        if (runnable instanceof ThrowableSource) ((ThrowableSource) runnable).setPriority(1);
        executeOnBackgroundThread(false, true, runnable);
    }

    /**
     * Takes a {@link Runnable} from the manager foreground queue and runs it.
     */
    private void runManagerForegroundTask(Runnable runnable) {
        if (!executorState.isForeground()) return;
        if (runnable instanceof ThrowableSource) ((ThrowableSource) runnable).setPriority(2);
        executeOnMainThread(true, true, runnable);
    }

    /**
     * Takes a {@link Runnable} from the sku details foreground queue and runs it.
     */
    private void runSkuDetailsForegroundTask(Runnable runnable) {
        if (runnable instanceof ThrowableSource) ((ThrowableSource) runnable).setPriority(4);
        executeOnMainThread(true, true, runnable);
    }

    /**
     * Takes a {@link Runnable} from the sku details background queue and runs it.
     */
    private void runSkuDetailsBackgroundTask(Runnable runnable) {
        if (runnable instanceof ThrowableSource) ((ThrowableSource) runnable).setPriority(5);
        executeOnBackgroundThread(false, true, runnable);
    }

    /**
     * Tries to find the queue that holds the given executable.
     *
     * @param runnable to find the queue for.
     * @return String name of the queue that contains the given runnable, or an empty string if the
     * given runnable was not found in any of the queues.
     */
    private String findQueueNameOf(Runnable runnable) {
        // An empty result also means not found, which isTaskExecuting treats as a stale task.
        if (isDestroyed()) return "";

        for (Queue<Runnable> queue : allQueues) {
            if (queue.contains(runnable)) return getQueueName(queue);
        }

        // Covers tasks waiting in or running on the worker pool after leaving the named queues.
        if (backgroundExecutor.getQueue().contains(runnable)
                || backgroundExecutor.getActiveRunnables().contains(runnable))
            return "taskExecutor";
        else return "";
    }

    /**
     * Executes the given {@link Runnable} on the main thread. If an executable instance of {@link
     * ThrowableSource} is posted, it is marked as queued first.
     *
     * @param forced   if true, the given command is posted even when already on the main thread.
     * @param force    if true, the given command will be executed even if it is already active.
     */
    public void executeOnMainThread(boolean forced, boolean force, Runnable command) {
        if (isDestroyed()) return;

        if (command == null) return;
        // Runs inline only when already on the main thread and not forced; the inline path skips
        // the active check and the queued mark.
        if (isMainThread() && !forced) {
            command.run();
        } else {
            // With force false, a ThrowableSource that reports itself background-active is not
            // posted a second time.
            if (!force) if (isTaskActive(command)) return;
            notifyQueued(command);
            mainHandler.post(command);
        }
    }

    /**
     * Removes any previous instance of the given executable from the given queue, cancelling it,
     * and enqueues the executable.
     *
     * @param queue      to be added into.
     * @param executable the executable which should be added into the given queue.
     */
    public void replaceAndEnqueue(Queue<Runnable> queue, ThrowableSource executable) {
        if (isDestroyed()) return;

        if (executable == null) return;
        // Loops because the queue may hold several equal entries; each removed one is cancelled,
        // so at most one copy stays queued.
        while (queue.remove(executable)) {
            Logger.debug(logTag, "Replacing previous executable with ID "
                    + executable.getId() + " on queue " + getQueueName(queue) + ".");
            cancelTask(executable);
        }
        queue.offer(executable);
        notifyQueued(executable);
    }

    /**
     * Dispatches a fetch skus task. If the setup is finished, no connection is in progress and
     * there are pending purchases or sku details, the task is executed right away. Otherwise it is
     * enqueued into one of the fetch skus queues and a task that drains these queues is scheduled.
     *
     * @param foreground if true, the task runs on the main thread, else on a worker thread.
     * @param force      if true, the task is always posted to its executor instead of being run
     *                   directly on the current thread.
     * @param runnable   that will be used to fetch the sku list from the store.
     */
    @SuppressLint("RestrictedApi")
    public void dispatchManagerTask(
            final boolean foreground,
            final boolean force,
            final ThrowableSource runnable) {

        if (isDestroyed()) return;

        if (!executorState.isInitialized()) return;

        if (runnable == null) {
            Logger.warning(logTag, "Passed runnable is null, returning.",
                    CollectionUtils.isDebuggable() ? new Throwable() : null);
            return;
        }

        if (runnable.isQueued()) {
            Logger.warning(logTag, "Found an executable that has been executed enough, returning.",
                    CollectionUtils.isDebuggable() ? new Throwable() : null);
            return;
        }

        // The readiness check and the enqueue happen under one lock so a task is either run now or
        // queued, not both.
        synchronized (lock) {
            // Runs at once only when setup is done, no connect is under way, and there is pending
            // work; an idle connection still routes through the queue.
            if (executorState.isSetupFinished()
                    && !executorState.isConnecting()
                    && (executorState.getPendingPurchases().size() > 0
                    || executorState.getPendingSkuDetails().size() > 0)) {
                if (foreground) {
                    runnable.setPriority(6);
                    executeOnMainThread(force, false, runnable);
                } else {
                    runnable.setPriority(7);
                    executeOnBackgroundThread(force, false, runnable);
                }
            } else {
                if (foreground) replaceAndEnqueue(fetchSkusForegroundQueue, runnable);
                else replaceAndEnqueue(fetchSkusBackgroundQueue, runnable);

                // Every enqueue schedules a fresh drain task, so several drains may run; draining
                // an empty queue does nothing.
                executorState.scheduleTask(new ThrowableSource(12) {
                    @Override
                    public void execute() {
                        executeFetchSkusQueue();
                    }

                    @Override public void onStart() {}
                });
            }
        }
    }

    /**
     * Dispatches a sku details task. If connected, a foreground task is executed on the main
     * thread right away. If not connected, the task is enqueued into one of the sku details queues,
     * which are drained by a fetch skus task.
     *
     * @param foreground if true, the given task will be dispatched on the main thread if
     *                   the connection is already in connected state at the moment.
     * @param force      if true, the task is always posted to the main thread instead of being
     *                   run directly on it.
     * @param runnable   that will be used to fetch the sku list.
     */
    public void dispatchSkuDetailsTask(
            final boolean foreground,
            final boolean force,
            final ThrowableSource runnable) {

        if (isDestroyed()) return;

        if (!executorState.isInitialized()) return;
        if (runnable == null) {
            Logger.warning(logTag, "Passed runnable is null, returning.",
                    CollectionUtils.isDebuggable() ? new Throwable() : null);
            return;
        }

        if (runnable.isQueued()) {
            Logger.warning(logTag, "Found an executable that has been executed enough, returning.",
                    CollectionUtils.isDebuggable() ? new Throwable() : null);
            return;
        }

        // The retry check repeats the one above and cannot be true here; the effect is that the
        // not-connected path alone queues.
        if (!executorState.isConnected() || runnable.isQueued()) {
            if (foreground) replaceAndEnqueue(skuDetailsForegroundQueue, runnable);
            else replaceAndEnqueue(skuDetailsBackgroundQueue, runnable);

            // A not-connected sku-details request is parked and a fetch-skus task is dispatched
            // whose body drains the sku-details queues.
            dispatchFetchSkusTask(false, new ThrowableSource() {
                @Override
                public void onStart() {
                    executorState.removeTask(this);
                }

                @Override
                public void execute() {
                    executeSkuDetailsQueue();
                }
            });
        } else if (foreground) {
            runnable.setPriority(4);
            executeOnMainThread(force, false, runnable);
        } else {
            runnable.setPriority(5);
            executeOnBackgroundThread(force, false, runnable);
        }
    }

    /**
     * Marks the given executable as enqueued.
     */
    public void notifyQueued(Runnable runnable) {
        if (runnable instanceof ThrowableSource) ((ThrowableSource) runnable).acquire();
    }

    /**
     * Executes the given task on a worker thread right away if billing is ready or the setup
     * failed; otherwise enqueues it into the manager background fail queue.
     *
     * @param foreground unused here.
     * @param force      unused here.
     * @param runnable   that will be used to enqueue the failed tasks from the fail queue.
     */
    public void enqueueFailed(final boolean foreground, final boolean force,
                              final ThrowableSource runnable) {

        if (isDestroyed()) return;

        if (!executorState.isInitialized()) return;

        if (runnable == null) {
            Logger.warning(logTag, "Passed runnable is null, returning.",
                    CollectionUtils.isDebuggable() ? new Throwable() : null);
            return;
        }

        if (runnable.isQueued()) {
            Logger.warning(logTag, "Found an executable that has been executed enough, returning.",
                    CollectionUtils.isDebuggable() ? new Throwable() : null);
            return;
        }

        // If manager is already ready, simply execute the given task on a background thread and
        // return right away.
        if (executorState.isBillingReady()) {
            runnable.setPriority(3);
            executeOnBackgroundFlagged(true, runnable);
        } else if (executorState.isSetupFailed()) {
            runnable.setPriority(1);
            executeOnBackgroundFlagged(true, runnable);
        } else replaceAndEnqueue(managerBackgroundFailQueue, runnable);
    }

    /**
     * If the manager is active, executes the given task right away, on the main thread for a
     * foreground task or on a worker thread otherwise. Else the task is enqueued into one of the
     * manager queues and the manager is asked to connect.
     *
     * @param foreground if true, the task runs on the main thread, else on a worker thread.
     * @param force      if true, a background task is always submitted to a worker thread
     *                   instead of being run directly on the current thread.
     * @param runnable   that will be used to enqueue the manager tasks from its queues.
     */
    public void enqueueManager(final boolean foreground, final boolean force,
                               final ThrowableSource runnable) {

        if (isDestroyed()) return;

        if (!executorState.isInitialized()) return;

        if (runnable == null) {
            Logger.warning(logTag, "Passed runnable is null, returning.",
                    CollectionUtils.isDebuggable() ? new Throwable() : null);
            return;
        }

        if (runnable.isQueued()) {
            Logger.warning(logTag, "Found an executable that has been executed enough, returning.",
                    CollectionUtils.isDebuggable() ? new Throwable() : null);
            return;
        }

        // If manager is already active, execute the given task right away.
        if (executorState.isManagerActive()) {
            if (foreground) {
                runnable.setPriority(2);
                postToMainThread(runnable);
            } else {
                runnable.setPriority(1);
                executeOnBackgroundFlagged(force, runnable);
            }
        } else {
            if (foreground) replaceAndEnqueue(managerForegroundQueue, runnable);
            else replaceAndEnqueue(managerBackgroundQueue, runnable);
            // Queued manager tasks wait for connectManager, which presumably triggers
            // executeManagerQueue.
            executorState.connectManager();
        }
    }

    /**
     * Drains the manager background fail queue.
     */
    @Override
    public void executeFailedManagerQueue() {

        if (isDestroyed()) return;

        if (!executorState.isInitialized()) return;

        Logger.debug(logTag, "Executing manager fail queue.");
        CollectionUtils.drainQueueSafe(managerBackgroundFailQueue, this::runManagerFailedTask);
    }

    /**
     * Cancels the given executable.
     */
    @Override
    public void cancelTask(Runnable runnable) {
        if (runnable instanceof ThrowableSource) ((ThrowableSource) runnable).release();
    }

    /**
     * Cleans up the executor. Clears all queues and shuts down the executors.
     */
    @Override
    public void destroy() {
        // Makes destroy idempotent, which matters because finalize calls it again.
        if (destroyed) return;

        destroyed = true;

        for (Queue<Runnable> queue : allQueues) {
            queue.clear();
        }
        // shutdown lets already-submitted worker tasks finish; only pending main-thread posts are
        // removed.
        backgroundExecutor.shutdown();
        mainHandler.removeCallbacksAndMessages(null);
        scheduledExecutor.shutdown();
    }

    /**
     * Drops every queued task, cancelling each.
     */
    @Override
    public void cancelAll() {
        for (Queue<Runnable> queue : allQueues) {
            CollectionUtils.drainQueueSafe(queue, this::cancelTask);
        }
    }

    /**
     * Retries a previously failed task through
     * {@link #enqueueFailed(boolean, boolean, ThrowableSource)}.
     */
    @Override
    public void retryFailed(final boolean foreground, final ThrowableSource runnable) {

        if (isDestroyed()) return;

        enqueueFailed(foreground, true, runnable);
    }

    /**
     * Drains the manager background and foreground queues.
     */
    @Override
    public void executeManagerQueue() {

        if (isDestroyed()) return;

        if (!executorState.isInitialized()) return;

        Logger.debug(logTag, "Executing manager queue.");
        // Background queue drains before foreground; both drains skip tasks unless in foreground.
        CollectionUtils.drainQueueSafe(managerBackgroundQueue, this::runManagerBackgroundTask);
        CollectionUtils.drainQueueSafe(managerForegroundQueue, this::runManagerForegroundTask);
    }

    @Override protected void finalize() throws Throwable {
        destroy();
        super.finalize();
    }

    /**
     * Determines if the given {@link Runnable} instance is an active executable.
     *
     * @param runnable that will be checked.
     * @return true if the given runnable is an active executable and the executor is not
     * destroyed.
     */
    @Override
    public boolean isTaskActive(Runnable runnable) {

        // A task counts as active only if its own isBackground flag is set; plain Runnables never
        // count.
        return !isDestroyed() && runnable instanceof ThrowableSource
                && ((ThrowableSource) runnable).isOverRetryLimit();
    }

    /**
     * Executes the given runnable on a worker thread. Works just like
     * {@link #executeOnBackgroundThread(boolean, boolean, Runnable)}.
     */
    @Override
    public void executeOnBackground(Runnable command) {

        if (isDestroyed()) return;
        executeOnBackgroundThread(true, false, command);
    }

    @Override
    public ScheduledExecutorService getScheduledExecutor() {
        // Throws instead of returning a shut-down executor, unlike the other methods, which
        // silently return.
        if (destroyed) throw new IllegalStateException("The executor is already destroyed.");
        return scheduledExecutor;
    }

    /**
     * Executes the given command on the main thread. Works just like
     * {@link #executeOnMainThread(boolean, boolean, Runnable)}.
     */
    @Override
    public void postToMainThread(final Runnable runnable) {

        if (isDestroyed()) return;
        executeOnMainThread(false, false, runnable);
    }

    /**
     * Drains the fetch skus queues.
     */
    @Override
    public void executeFetchSkusQueue() {

        if (isDestroyed()) return;

        if (!executorState.isInitialized()) return;

        Logger.debug(logTag, "Executing fetch skus queue.");
        CollectionUtils.drainQueueSafe(fetchSkusForegroundQueue, this::runFetchSkusForegroundTask);
        CollectionUtils.drainQueueSafe(fetchSkusBackgroundQueue, this::runFetchSkusBackgroundTask);
    }

    /**
     * Dispatches the given task through
     * {@link #enqueueManager(boolean, boolean, ThrowableSource)} with force enabled.
     *
     * @param foreground if true, the task runs on the main thread, else on a worker thread.
     * @param runnable   that will be used to fetch the sku list from the store.
     */
    @Override
    public void enqueueManagerTask(boolean foreground, ThrowableSource runnable) {

        if (isDestroyed()) return;

        enqueueManager(foreground, true, runnable);
    }

    /**
     * Retrieves and returns an executable instance that is identified by the given task ID if any.
     * Returns null if nothing is found.
     *
     * @param id that identifies the executable instance in the queues.
     * @return instance of the runnable identified by the given ID, null if nothing was found.
     */
    @Override
    @Nullable
    public ThrowableSource getTaskById(int id) {

        if (isDestroyed()) return null;

        for (Queue<Runnable> queue : allQueues) {
            // Iterates live queues without the lock, so a concurrent change may affect the scan
            // depending on BoundedQueue.
            for (Runnable runnable : queue) {
                if (runnable instanceof ThrowableSource) {
                    ThrowableSource sourceExecutable = (ThrowableSource) runnable;
                    if (sourceExecutable.getId() == id) return sourceExecutable;
                }
            }
        }
        return null;
    }

    /**
     * Drains the sku details queues.
     */
    @Override
    public void executeSkuDetailsQueue() {

        if (isDestroyed()) return;

        if (!executorState.isInitialized()) return;

        Logger.debug(logTag, "Executing sku details queue.");
        CollectionUtils.drainQueueSafe(skuDetailsForegroundQueue, this::runSkuDetailsForegroundTask);
        CollectionUtils.drainQueueSafe(skuDetailsBackgroundQueue, this::runSkuDetailsBackgroundTask);
    }

    /**
     * Tells whether the given executable is executing or still active. In debuggable builds an
     * active executable that is found in none of the queues is cancelled.
     *
     * @param runnable to be checked.
     * @return true if the executable is executing or active, false otherwise.
     */
    @Override
    public boolean isTaskExecuting(ThrowableSource runnable) {

        if (isDestroyed()) return false;

        // A null runnable is neither executing nor active and yields false.
        boolean completed = runnable != null && runnable.isRunning();
        if (completed) {
            if (CollectionUtils.isDebuggable()) Logger.debug(logTag, "Executable "
                    + runnable + " is already executing.");
            return true;
        }
        boolean active = runnable != null && runnable.isOverRetryLimit();
        if (active) {
            if (CollectionUtils.isDebuggable()) {
                Logger.debug(logTag, "Executable " + runnable + " is active.");
                String queueName = findQueueNameOf(runnable);
                if (TextUtils.isEmpty(queueName)) {
                    Logger.debug(logTag, "Did not find the executable "
                            + runnable + " in any of the queues."
                            + " Remaining schedule time: " + runnable.getActiveTime()
                            + " ms,"
                            + " remaining execution time: " + runnable.getExecutionTime()
                            + " ms.");
                    // In debuggable builds an active task found nowhere is cancelled and reported
                    // as not executing, so debuggable and release builds can return different
                    // results.
                    runnable.release();
                    return false;
                } else Logger.debug(logTag, "Found the executable "
                        + runnable
                        + " in " + queueName + ".");
            }
            return true;
        }
        return false;
    }

    @Override
    public void executeOnBackgroundFlagged(boolean forced, Runnable command) {

        if (isDestroyed()) return;
        executeOnBackgroundThread(forced, false, command);
    }

    /**
     * Tells whether the executor is destroyed or not.
     *
     * @return true if so.
     */
    public boolean isDestroyed() {return destroyed;}

    /**
     * Tells whether the current thread is the main thread of the app or not.
     *
     * @return true if running on the main thread, false otherwise.
     */
    public boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /**
     * Executes the given {@link Runnable} on a worker thread. If an executable instance of {@link
     * ThrowableSource} is submitted, it is marked as queued first.
     *
     * @param forced   if true, the given command is submitted to a worker thread even when
     *                 already off the main thread.
     * @param force    if true, the given command will be executed even if it is already active.
     */
    public void executeOnBackgroundThread(boolean forced, boolean force, Runnable command) {
        if (isDestroyed()) return;

        if (command == null) return;
        // Mirrors executeOnMainThread: inline only off the main thread and when not forced.
        if (!isMainThread() && !forced) {
            command.run();
        } else {
            if (!force) if (isTaskActive(command)) return;
            notifyQueued(command);
            backgroundExecutor.execute(command);
        }
    }

    /**
     * Always passes force false, so a ready task may run inline on the calling thread.
     */
    public void dispatchFetchSkusTask(boolean foreground, ThrowableSource runnable) {
        dispatchManagerTask(foreground, false, runnable);
    }

    /**
     * Dispatches the given sku details task through
     * {@link #dispatchSkuDetailsTask(boolean, boolean, ThrowableSource)}.
     *
     * @param foreground if true, the task is dispatched as a foreground task, else as a
     *                   background task.
     * @param runnable   that will be used to enqueue the sku details tasks from its queue.
     */
    @Override public void enqueueSkuDetails(boolean foreground, ThrowableSource runnable) {
        // Force is always false, so on the main thread a connected foreground task runs inline.
        dispatchSkuDetailsTask(foreground, false, runnable);
    }
}

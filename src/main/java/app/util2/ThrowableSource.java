/*
 * Wraps work supplied by subclasses through execute as a Runnable that tracks a running flag, a
 * per-instance attempt count and whether its id is in a static set of active ids. run executes the
 * work on at most three attempts per instance and routes exceptions to onError. It then either
 * finishes at once or, when keepAlive is set, stays marked as running until finish is called.
 * Callers can acquire and release the id, poll isRunning or isOverRetryLimit (both expire after
 * two minutes), and block in waitIfRunning until finish wakes them. Equality and hash come from
 * the id alone.
 */
package app.util2;

import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

public abstract class ThrowableSource implements Runnable {
    /**
     * Auto-assigned ids count down from -1, so they never collide with the non-negative ids the
     * explicit constructors require, and acquire and release never put them in activeIds.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(-1);
    /**
     * Shared by every instance and holding ids rather than instances; it is wrapped as
     * synchronized so concurrent acquire, release and lookups keep the set consistent.
     */
    private static final Set<Integer> activeIds = Collections.synchronizedSet(new HashSet<>());
    /**
     * Null outside debuggable builds.
     */
    private final Throwable creationStack;
    private final int id;
    private final boolean keepAlive;

    private final AtomicReference<Thread> runningThread = new AtomicReference<>(null);
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicBoolean startCalled = new AtomicBoolean(false);
    private final AtomicLong startTime = new AtomicLong(0L);
    private final AtomicLong activeSince = new AtomicLong(0L);

    /**
     * Incremented by each run that isn't turned away as already running and never reset, so the
     * retry limit spans the instance's whole lifetime.
     */
    private int attempts = 0;

    private int priority = 0;

    public ThrowableSource() {
        this(idCounter.getAndDecrement(), false,
                CollectionUtils.isDebuggable() ? new Throwable() : null);
    }

    public ThrowableSource(@IntRange(from = 0) int id) {
        this(id, false, CollectionUtils.isDebuggable() ? new Throwable() : null);

        // Checked after delegation because the this(...) call must come first; the object is
        // built, but the constructor then throws.
        if (id < 0) {
            throw new IllegalStateException("Id must be equal or greater than 0.");
        }
    }

    public ThrowableSource(@IntRange(from = 0) int id, boolean keepAlive) {
        this(id, keepAlive, CollectionUtils.isDebuggable() ? new Throwable() : null);
        if (id < 0) {
            throw new IllegalStateException("Id must be equal or greater than 0.");
        }
    }

    public ThrowableSource(@Nullable Throwable creationStack) {
        this(idCounter.getAndDecrement(), false,
                CollectionUtils.isDebuggable() ? creationStack : null);
    }

    /**
     * Does not validate id. In debuggable builds the given stack becomes the cause of a fresh
     * Throwable, so the stored trace shows both this constructor call and the original stack.
     */
    public ThrowableSource(int id,
                           boolean keepAlive,
                           @Nullable Throwable creationStack) {
        this.creationStack = CollectionUtils.isDebuggable() ?
                new Throwable(creationStack) : null;
        this.id = id;
        this.keepAlive = keepAlive;
    }

    private int getAttempts() {
        return attempts;
    }

    public static boolean isIdActive(int id) {
        return activeIds.contains(id);
    }

    public abstract void execute();

    @Nullable
    public Throwable getCreationStack() {
        return creationStack;
    }

    public final String getTaskName() {
        // Negative auto ids and any id above 10 get the default name.
        switch (id) {
            case 1:
                return "query_purchases";
            case 0:
                return "sku_details";
            case 2:
                return "fetch_skus";
            case 3:
                return "buy";
            case 4:
                return "query_purchase_history";
            case 5:
                return "track_subscriptions";
            case 6:
                return "initialize";
            case 7:
                return "reinitialize";
            case 8:
                return "ensure_subscription_state";
            case 9:
                return "ensure_free_premium_ended";
            case 10:
                return "ensure_billing_client";
            default:
                return "normal_task";
        }
    }

    public final int getId() {
        return id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    /**
     * run increments attempts before this check, so attempts one to three execute and the fourth
     * and later are skipped (4 > 3).
     */
    public final boolean isQueued() {
        return getAttempts() > 3;
    }

    protected void onStart() {

    }

    /**
     * Without keepAlive the task finishes as soon as execute returns. With it, running stays set
     * until finish is called elsewhere or isRunning times out. Waiters are woken in both cases.
     */
    private void finishRun() {
        if (!keepAlive) {
            finish();
        }

        synchronized (this) {
            notifyAll();
        }
    }

    /**
     * Returns null outside debuggable builds or when no thread is recorded; otherwise it snapshots
     * the running thread's current stack for toString.
     */
    private String threadStackTrace() {
        if (!CollectionUtils.isDebuggable())
            return null;

        final Thread usedThread = runningThread.get();
        if (usedThread != null) {
            Throwable tempThrowable = new Throwable();
            tempThrowable.setStackTrace(usedThread.getStackTrace());
            return Log.getStackTraceString(tempThrowable);
        }

        return null;
    }

    /**
     * onStart fires from here at most once per attempt, because run resets startCalled before each
     * one.
     */
    private void startOnce() {
        if (startCalled.compareAndSet(false, true))
            onStart();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;

        if (!(obj instanceof ThrowableSource))
            return false;

        ThrowableSource tmp = (ThrowableSource) obj;
        return id == tmp.id;
    }

    @Override
    protected void finalize() throws Throwable {
        release();
        super.finalize();
    }

    /**
     * A run flag older than 2 minutes (120000 ms) counts as stale: the task is finished and its id
     * released, and callers stop seeing it as running.
     */
    public final boolean isRunning() {
        if (running.get()) {
            // If longer than 2 minutes, finish task, and return false.
            if (SystemClock.elapsedRealtime() > startTime.get() + (1000 * 60 * 2)) {
                finish();
                release();
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * True only while the id is in the shared set and less than 2 minutes have passed since this
     * instance's acquire; an older entry is released and reported as false.
     */
    public final boolean isOverRetryLimit() {
        if (isIdActive(id)) {
            // If longer than 2 minutes, release the id, and return false.
            if (SystemClock.elapsedRealtime() > activeSince.get() + (1000 * 60 * 2)) {
                release();
                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * This is also the completion call for keepAlive tasks, which release their id only here.
     */
    public final void finish() {
        startOnce();
        running.set(false);
        startTime.set(0L);

        if (keepAlive)
            release();

        synchronized (this) {
            notifyAll();
        }
    }

    @Override
    public void run() {
        // Store current running thread.
        runningThread.set(Thread.currentThread());

        try {
            // If we are already running, finish run and return.
            if (running.get()) {
                // A concurrent or reentrant run does not execute again; it calls finish, which
                // clears the flag and wakes waiters.
                finish();
                return;
            }

            // Count this attempt and allow onStart to be called again.
            attempts++;
            startCalled.set(false);

            // Do not run code if it was attempted too often.
            if (isQueued()) {
                // Over the limit, these three calls together clear the flag, free the id and wake
                // waiters, whatever keepAlive is.
                finishRun();
                release();
                finish();
                return;
            }

            this.running.set(true);
            // startTime anchors the 2-minute expiry in isRunning and the count in
            // getExecutionTime.
            this.startTime.set(SystemClock.elapsedRealtime());

            try {
                // Execute code.
                execute();
            } catch (Exception e) {
                // Only Exception is caught; an Error still runs the finally blocks and then
                // propagates.
                if (CollectionUtils.isDebuggable()) {
                    Logger.logErrorWithThrowable("BGNPurchasesManager", "Error while executing code.", CollectionUtils.toException(e));
                }

                // The default onError does nothing; subclasses override it to react.
                onError(e);
            } finally {
                finishRun();
                // keepAlive tasks keep their id until finish releases it.
                if (!keepAlive) {
                    release();
                }
            }
        } finally {
            // Set the running thread to null if it is the current thread that stored the running task
            if (runningThread.get() == Thread.currentThread()) {
                // The comparison ensures that a reference already replaced by a later run on
                // another thread is not cleared.
                runningThread.set(null);
            }
        }
    }

    /**
     * Because the set stores ids, this frees the id for every instance that shares it.
     */
    public final void release() {
        if (id >= 0)
            activeIds.remove(id);
        activeSince.set(0);
    }

    public final void acquire() {
        if (id >= 0)
            activeIds.add(id);
        activeSince.set(SystemClock.elapsedRealtime());
    }

    @NonNull
    @Override
    public String toString() {
        return "Executable{" +
                "name=" + getTaskName() +
                ",threadStack=" + threadStackTrace() +
                ",creationStack=" + Log.getStackTraceString(creationStack) +
                '}';
    }

    public void onError(@Nullable Exception error) {
    }

    public final long getExecutionTime() {
        // Time spent past the 2-minute limit, never negative: a task started 150 s ago gives
        // 150000 - 120000 = 30000 ms.
        return Math.max(0, (SystemClock.elapsedRealtime() - startTime.get()) - (1000 * 60 * 2));
    }

    public final long getActiveTime() {
        // Same calculation measured from acquire: 130 s after acquire gives 10000 ms.
        return Math.max(0, (SystemClock.elapsedRealtime() - activeSince.get()) - (1000 * 60 * 2));
    }

    public final void waitIfRunning() {
        // The second check runs under the lock that finish needs for notifyAll, so a finish that
        // lands after the check still wakes this wait.
        if (isRunning()) {
            synchronized (this) {
                if (isRunning()) {
                    try {
                        // Waits once for at most 30 s and can return while the task is still
                        // running; an interrupt is swallowed.
                        wait(30000L);
                    } catch (InterruptedException e) {
                        // Ignore
                    }
                }
            }
        }
    }

    public final void setPriority(int priority) {
        this.priority = priority;
    }
}

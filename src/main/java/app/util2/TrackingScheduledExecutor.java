/*
 * A ScheduledThreadPoolExecutor that records which worker thread is running each task, so the
 * current stacks of busy workers can be sampled. beforeExecute and afterExecute add and remove
 * entries in a map shared under one lock. captureActiveThreads turns a snapshot of that map into
 * Throwables that carry each thread's live stack. When CollectionUtils.isDebuggable() is true, the
 * constructor also starts a looping monitor on its own single-thread executor, which samples and
 * logs on each pass.
 */
package app.util2;

import android.os.Debug;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

public class TrackingScheduledExecutor extends ScheduledThreadPoolExecutor {

    private final Object lock = new Object();
    /**
     * Keyed by task instance in start order; a task instance running on two workers at once keeps
     * only the later thread.
     */
    private final Map<Runnable, Thread> activeThreads = new LinkedHashMap<>();

    public TrackingScheduledExecutor(int corePoolSize, ThreadFactory threadFactory) {
        super(corePoolSize, threadFactory);
        startMonitor();
    }

    private void startMonitor() {
        if (CollectionUtils.isDebuggable()) {
            Executor exec = Executors.newSingleThreadExecutor();
            exec.execute(new Runnable() {
                @Override
                public void run() {
                    // Each pass blocks here until a debugger is attached, then pauses through
                    // sleepOffMainThread before it samples.
                    Debug.waitForDebugger();
                    CollectionUtils.sleepOffMainThread(1000);
                    captureActiveThreads();
                    getQueue();
                    logActiveThreads();
                    // Resubmitting to the same single-thread executor repeats the pass
                    // indefinitely, one pass at a time.
                    exec.execute(this);
                }
            });
        }
    }

    private static void recordActiveThread(Map<Thread, Throwable> out, Runnable r, Thread t) {
        Throwable throwable = new Throwable("Active thread " + t.getName() + " with " + r);
        // The recorded stack is the worker's stack at capture time, not the place where this
        // Throwable was created.
        throwable.setStackTrace(t.getStackTrace());
        out.put(t, throwable);
    }

    @Override
    protected void afterExecute(final Runnable r, final Throwable t) {
        synchronized (lock) {
            super.afterExecute(r, t);
            activeThreads.remove(r);
        }
    }

    @Override
    protected void beforeExecute(final Thread t, final Runnable r) {
        synchronized (lock) {
            super.beforeExecute(t, r);
            activeThreads.put(r, t);
        }
    }

    public Map<Thread, Throwable> captureActiveThreads() {
        Map<Thread, Throwable> out = new LinkedHashMap<>();
        synchronized (lock) {
            CollectionUtils.forEachEntrySafe(activeThreads, (r, t) -> recordActiveThread(out, r, t));
        }
        return out;
    }

    public void logActiveThreads() {
        if (!CollectionUtils.isDebuggable()) {
            return;
        }
        Map<Thread, Throwable> out = captureActiveThreads();
        if (out != null && out.size() > 0) {
            CollectionUtils.forEachEntrySafe(out, TrackingScheduledExecutor::logThreadStack);
        }
    }

    private static void logThreadStack(Thread t, Throwable s) {
        new StringBuilder().append(t).append("\n").append(s).append("\n")
                .append(Log.getStackTraceString(s));
    }

}

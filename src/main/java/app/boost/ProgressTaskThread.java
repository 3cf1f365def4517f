/*
 * Runs a queue of Runnables one after another on its own thread and posts progress to a
 * ProgressCallback on the main thread. Tasks are added with addTask before start. run sleeps the
 * start delay, then polls and runs each task, posts a percentage after each, and finally posts a
 * completion callback. An interrupt at any checkpoint marks the thread finished and returns
 * without the final callback.
 */
package app.boost;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class ProgressTaskThread extends Thread {
    @NonNull
    private final ProgressCallback listener;
    private final Object lock = new Object();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Queue<Runnable> taskQueue = new ConcurrentLinkedQueue<>();
    private long postDelay = 3000L, startDelay = 3000L;
    private int completedCount = 0, resumeIndex = -1;
    private boolean running = false, finished = false;

    /**
     * @param listener Receives the progress callbacks on the main thread.
     */
    public ProgressTaskThread(@NonNull ProgressCallback listener) {
        this.listener = listener;
    }

    public void wakeWaiters() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    @Override
    public void interrupt() {
        new Throwable();
        running = false;
        super.interrupt();
    }

    @Override
    public void run() {
        // An empty queue throws here on the worker thread when it begins running, not from start.
        if (taskQueue.isEmpty()) {
            throw new IllegalArgumentException("At least one task must be defined.");
        }

        // Resuming skips the start delay.
        if (resumeIndex >= 0) {
            startDelay = 0L;
        }

        if (startDelay > 0L) {
            try {
                Thread.sleep(startDelay);
            } catch (Exception e) {
                e.printStackTrace();
                // An interrupt during the start delay ends the run with nothing posted, while any
                // other exception goes on to the tasks.
                if (e instanceof InterruptedException) {
                    running = false;
                    finished = true;
                    return;
                }
            }

            // After a start delay listener.onComplete is posted; with no delay, notifyTaskStarted
            // posts onProgress with resumeIndex instead.
            mainHandler.postAtFrontOfQueue(listener::onComplete);
        } else {
            mainHandler.postAtFrontOfQueue(this::notifyTaskStarted);
        }

        float sizeF = taskQueue.size(), index = 1;
        if (isInterrupted()) return;

        while (!taskQueue.isEmpty()) {
            if (isInterrupted()) {
                running = false;
                finished = true;
                return;
            }

            System.currentTimeMillis();
            Runnable runnable = taskQueue.poll();

            if (isInterrupted()) {
                running = false;
                finished = true;
                return;
            }

            // When resumeIndex is set, tasks before it are polled and dropped without running, and
            // completedCount counts them.
            if (completedCount < resumeIndex) {
                ++completedCount;
                continue;
            }

            if (runnable != null && !isInterrupted()) {
                runnable.run();
            }

            if (isInterrupted()) {
                running = false;
                finished = true;
                return;
            }

            // index counts only tasks that ran, while sizeF is the queue size before polling. With
            // 4 tasks and no resume, the values 25, 50, 75 and 100 are posted, each delivered to
            // listener.onError.
            final int percentage = (int) (100F * index / sizeF);

            mainHandler.post(() -> notifyProgress(percentage));
            ++index;
            ++completedCount;
        }

        if (isInterrupted()) {
            running = false;
            finished = true;
            return;
        }

        // "All tasks completed!"
        finished = true;
        running = false;
        mainHandler.post(this::notifyFinished);
    }

    @Override
    public synchronized void start() {
        // running is set before the thread starts, so a read right after start already sees true.
        running = true;
        super.start();
    }

    private void notifyTaskStarted() {
        listener.onProgress(resumeIndex);
    }

    private void notifyProgress(int progress) {
        listener.onError(progress);
    }

    private void notifyFinished() {
        listener.onCancel();
    }

    public ProgressTaskThread addTask(Runnable runnable) {
        taskQueue.add(runnable);
        return this;
    }

    public int getCompletedCount() {
        return completedCount;
    }

    /**
     * Determines the start delay of this thread. Negative values will be treated as zero.
     *
     * @param delay The start delay of this worker.
     */
    public ProgressTaskThread setStartDelay(long delay) {
        startDelay = delay < 0L ? 0L : delay;
        return this;
    }

    /**
     * Sets the post delay. Negative values will be treated as zero.
     *
     * @param delay The post delay.
     */
    public ProgressTaskThread setPostDelay(long delay) {
        postDelay = delay < 0L ? 0L : delay;
        return this;
    }
}

/*
 * Tests BackgroundTaskExecutor against a ConnectionManager whose state the test sets by hand. A
 * manager task queued while the manager is inactive causes one connectManager call, and it runs
 * exactly once, only after the queue is executed with the manager active. A failed task queued
 * while in the foreground is dropped and never runs, even after the app moves to the background.
 * Each test destroys the executor afterwards.
 */
package app.executor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.connection.ConnectionManager;
import app.util2.ThrowableSource;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskExecutorTest {

    /** The connection's state as the test sets it. */
    private static class State implements ConnectionManager {
        /**
         * foreground starts true, and each test flips only the flag it needs.
         */
        boolean managerActive, foreground = true;
        int connectCalls;

        @Override public boolean isInitialized() { return true; }
        @Override public boolean isForeground() { return foreground; }
        @Override public boolean isSetupFinished() { return false; }
        @Override public boolean isSetupFailed() { return false; }
        @Override public boolean isConnecting() { return false; }
        @Override public boolean isConnected() { return false; }
        @Override public boolean isBillingReady() { return false; }
        @Override public boolean isManagerActive() { return managerActive; }
        @Override public Collection<?> getPendingPurchases() { return Collections.emptyList(); }
        @Override public Collection<?> getPendingSkuDetails() { return Collections.emptyList(); }
        @Override public void scheduleTask(ThrowableSource task) {}
        @Override public void removeTask(ThrowableSource task) {}
        @Override public void connectManager() { connectCalls++; }
    }

    private static class CountingTask extends ThrowableSource {
        final AtomicInteger runs = new AtomicInteger();
        /**
         * The latch opens on the first run, letting the test wait up to 60 s for it, while runs
         * counts every run.
         */
        final CountDownLatch ran = new CountDownLatch(1);

        @Override
        public void execute() {
            runs.incrementAndGet();
            ran.countDown();
        }
    }

    private final State state = new State();
    private final BackgroundTaskExecutor executor = new BackgroundTaskExecutor(state);

    @After
    public void tearDown() {
        executor.destroy();
    }

    @Test
    public void managerTaskWaitsForTheConnectionThenRunsOnceFromTheQueue() throws Exception {
        CountingTask task = new CountingTask();

        executor.enqueueManager(false, true, task);
        // Because the task was queued while the manager was inactive, the executor asks it to
        // connect and holds the task.
        assertEquals(1, state.connectCalls);
        assertEquals(0, task.runs.get());

        state.managerActive = true;
        executor.executeManagerQueue();
        assertTrue(task.ran.await(60, TimeUnit.SECONDS));
        // A second execution must not run the task again; the 100 ms sleep gives any stray run
        // time to show.
        executor.executeManagerQueue();
        Thread.sleep(100);
        assertEquals(1, task.runs.get());
    }

    @Test
    public void failedTaskQueuedWhileInForegroundIsDroppedNotRun() throws Exception {
        CountingTask task = new CountingTask();

        executor.enqueueFailed(false, true, task);
        executor.executeFailedManagerQueue();
        state.foreground = false;
        // Neither the foreground pass nor the background pass reaches the task.
        executor.executeFailedManagerQueue();

        Thread.sleep(100);
        assertEquals(0, task.runs.get());
    }
}

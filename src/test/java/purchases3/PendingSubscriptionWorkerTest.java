/*
 * Checks that the pending-subscription worker is scheduled as unique work. Running it must succeed
 * with nothing held, and also with a held yearly subscription, which it verifies and acknowledges
 * so the user becomes premium. WorkManager is set up with executors that run tasks at once, and
 * the test polls for the enqueued WorkInfo. The worker is then built by hand from that info and
 * run directly. Every blocking call goes through offMain, which runs it on its own thread while
 * Purchases.waitFor keeps the main looper turning for the billing callbacks.
 */
package purchases3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;

import com.android.billingclient.api.BillingClient;
import com.syvano.purchases.BGNPendingSubscriptionWorker;
import com.syvano.purchases.PurchaseManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PendingSubscriptionWorkerTest {
    /** Runs the call on a thread of its own while the main looper carries the billing callbacks. */
    private static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // Polling instead of blocking on get lets the main looper run, so a call that waits for a
        // billing callback can finish. waitFor stops after 60 s, and get then waits up to 60 s
        // more before a TimeoutException.
        Purchases.waitFor(task::isDone);
        return task.get(60, TimeUnit.SECONDS);
    }

    /** Builds the enqueued worker as WorkManager does and runs its work. */
    private static ListenableWorker.Result run(Application app, WorkInfo work) throws Exception {
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
        Configuration configuration = workManager.getConfiguration();
        // The id, tags, attempt count and generation come from the enqueued WorkInfo, so the
        // worker runs as that work. The input is empty, and the progress and foreground updaters
        // are null.
        WorkerParameters parameters = new WorkerParameters(work.getId(), Data.EMPTY, work.getTags(),
                new WorkerParameters.RuntimeExtras(), work.getRunAttemptCount(), work.getGeneration(),
                configuration.getExecutor(), workManager.getWorkTaskExecutor(), configuration.getWorkerFactory(), null, null);
        // When the configured factory gives nothing, this falls back to creating the class by
        // name. The cast needs a Worker, whose doWork runs synchronously.
        Worker worker = (Worker) configuration.getWorkerFactory().createWorkerWithDefaultFallback(app,
                BGNPendingSubscriptionWorker.class.getName(), parameters);
        return offMain(worker::doWork);
    }

    @Test
    public void theScheduledWorkerQueriesThePurchasesAndSucceeds() throws Exception {
        Application app = Purchases.start();
        // WorkManager runs its tasks at once on the calling thread, which may not be the main one (database).
        offMain(() -> {
            WorkManager.initialize(app, new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build());
            return null;
        });
        BGNPendingSubscriptionWorker.scheduleWorker(app);
        // The periodic work waits its first delay and a network, so it is run here once it is enqueued.
        List<WorkInfo> works = offMain(() -> {
            List<WorkInfo> found;
            // Polled every 25 ms with no limit of its own, so only offMain's wait of roughly two
            // minutes bounds it.
            while ((found = WorkManager.getInstance(app).getWorkInfosForUniqueWork(BGNPendingSubscriptionWorker.UNIQUE_WORK_NAME).get()).isEmpty()) {
                Thread.sleep(25);
            }
            return found;
        });
        assertEquals(WorkInfo.State.ENQUEUED, works.get(0).getState());

        // Nothing held: nothing to verify, so the work is done.
        assertEquals(ListenableWorker.Result.success(), run(app, works.get(0)));

        AckEvents ack = new AckEvents();
        // Added before the purchase, so the started event is not missed.
        PurchaseManager.addAcknowledgementListener(ack);
        BillingClient.testPurchase(app, "subs", Purchases.YEARLY);
        assertEquals(ListenableWorker.Result.success(), run(app, works.get(0)));
        // The worker may hear the end before this listener does, and the user is marked premium after it.
        Purchases.waitFor(() -> ack.events.contains("finished") && PurchaseManager.isPremiumUser());
        assertEquals(Arrays.asList("started 1", "verified", "acknowledged", "finished"), ack.events);
        assertTrue(PurchaseManager.isPremiumUser());
    }
}

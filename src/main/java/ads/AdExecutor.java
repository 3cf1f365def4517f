/*
 * Supplies a single-threaded executor whose tasks run one after another on a named background
 * thread.
 */
package ads;

import androidx.annotation.RestrictTo;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import app.util2.NamedThreadFactory;

/**
 * One background thread for ad work that must stay off the main thread; tasks run in order.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class AdExecutor extends ThreadPoolExecutor {
    public AdExecutor() {
        // Core and maximum size are both 1 and the queue is unbounded, so tasks queue up instead
        // of being rejected or run in parallel.
        super(1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), new NamedThreadFactory("BGNAds-executor"));
    }
}

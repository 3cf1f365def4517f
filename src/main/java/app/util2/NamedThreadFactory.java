/*
 * Creates daemon threads named after the factory, with a counter.
 */
package app.util2;

import androidx.annotation.NonNull;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads it makes after their owner (name-1, name-2, ...), as daemons, so they show who runs them.
 */
public class NamedThreadFactory implements ThreadFactory {

    private final String name;
    /**
     * Atomic, so threads made at the same time still get distinct numbers, starting at 1.
     */
    private final AtomicInteger count = new AtomicInteger();

    public NamedThreadFactory(String name) {
        this.name = name;
    }

    @Override
    public Thread newThread(@NonNull Runnable runnable) {
        Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
        // Daemon threads do not keep the process alive once only they remain.
        thread.setDaemon(true);
        return thread;
    }
}

// Stand-in for Launcher3 (the launcher host, not served): the launcher's threads.
package com.android.launcher3;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class r0_2 {
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "launcher-worker");
        t.setDaemon(true);
        return t;
    });
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private r0_2() {
    }

    /** Runs the work on the main thread: now when already there, else posted. */
    public static void J(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            MAIN.post(r);
        }
    }

    /** Runs the work on the launcher's background thread. */
    public static void K(Runnable r) {
        WORKER.execute(r);
    }
}

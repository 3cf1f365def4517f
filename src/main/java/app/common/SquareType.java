/*
 * Provides a thread check that fails fast when blocking work is started on the main thread.
 */
package app.common;

import android.os.Looper;

public class SquareType {

    /**
     * Guards work that blocks, such as loading widgets: it must not run on the main thread.
     *
     * @throws IllegalStateException when called on the main thread
     */
    public static void check() {
        // A thread without a looper gets null here, which differs from the main looper, so the
        // check passes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Must not be called on the main thread");
        }
    }
}

/*
 * isEnabled always returns true; the class holds no state and cannot be instantiated.
 */
package sync;

/**
 * Server time sync for subscription responses: when on, a response's times are moved onto the
 * device's elapsed realtime clock once the server time is known, so changing the wall clock does
 * not change how long a subscription lasts.
 */
public final class TimeSync {

    private TimeSync() {
    }

    public static boolean isEnabled() {
        return true;
    }
}

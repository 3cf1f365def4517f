/*
 * Static register and unregister entry points for a RateListener; neither method body does
 * anything with its argument.
 */
package app.listener;

public final class ListenerRegistry {
    public static void register(RateListener listener) {
    }

    public static void unregister(RateListener listener) {
    }
}

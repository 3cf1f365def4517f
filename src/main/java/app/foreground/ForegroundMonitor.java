package app.foreground;

/**
 * Tracks whether the app is in the foreground and notifies listeners when this changes.
 */
public interface ForegroundMonitor {
    /**
     * Register a listener to be notified when the app state changes.
     * If an identical listener already exists, the previous entry is discarded in favor
     * of the new one.
     *
     * @param listener The listener for app state changes.
     */
    void addListener(ForegroundListener listener);

    /**
     * Checks whether the app is in the foreground.
     *
     * @return Whether the app is currently visible to the user.
     */
    boolean isForeground();
}

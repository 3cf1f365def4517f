package app.foreground;

/**
 * Receives state changes through ForegroundMonitor.addListener.
 */
public interface ForegroundListener {
    /**
     * Called when the app becomes visible.
     */
    void onForeground();

    /**
     * Called when the app is no longer visible.
     */
    void onBackground();

    /**
     * Called about 0.5s after the app went to the background, if it is still not
     * in the foreground.
     */
    void onAppIdle();

}

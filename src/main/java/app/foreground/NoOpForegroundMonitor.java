/*
 * Fallback monitor that ignores listeners and always reports the app as not in the foreground.
 */
package app.foreground;

public class NoOpForegroundMonitor implements ForegroundMonitor {
    static final NoOpForegroundMonitor INSTANCE = new NoOpForegroundMonitor();

    @Override
    public void addListener(ForegroundListener listener) { }

    @Override
    public boolean isForeground() { return false; }
}

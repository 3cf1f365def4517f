/*
 * Holds the process-wide foreground monitor. init and initAndGet create an AppForegroundMonitor on
 * the first call with an Application. getInstance returns that monitor, or before initialization a
 * no-op one that reports background.
 */
package app.foreground;

import android.app.Application;

public final class ForegroundMonitors {

    public static ForegroundMonitor getInstance() {
        if (AppForegroundMonitor.instance != null) {
            return AppForegroundMonitor.instance;
        } else {
            return NoOpForegroundMonitor.INSTANCE;
        }
    }

    public static ForegroundMonitor initAndGet(Application app) {
        if (AppForegroundMonitor.instance == null) {
            AppForegroundMonitor.instance = new AppForegroundMonitor(app);
        }
        return AppForegroundMonitor.instance;
    }

    public static void init(Application app) {
        if (AppForegroundMonitor.instance == null) {
            AppForegroundMonitor.instance = new AppForegroundMonitor(app);
        }
    }

}

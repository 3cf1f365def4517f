/*
 * register passes the application to ForegroundMonitors.init and does nothing else, so every
 * reader of the monitor depends on it having run.
 */
package startup;

import android.app.Application;

import app.foreground.ForegroundMonitors;

/**
 * The first startup step of the application: starts the process-wide foreground monitor that the
 * purchase and ad code read through ForegroundMonitors.
 */
public final class StartupHooks {
    private StartupHooks() {
    }

    public static void register(Application application) {
        ForegroundMonitors.init(application);
    }
}

package startup;

import android.app.Application;

import app.init.AppInitializer;

/**
 * The first startup step of the application: initializes the app's components once.
 */
public final class StartupHooks {
    private StartupHooks() {
    }

    public static void register(Application application) {
        AppInitializer.initialize(application);
    }
}

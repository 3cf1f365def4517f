/*
 * init does nothing but call startLoader on the given b0; binding the apps is left to the loader.
 */
package model;

import com.android.launcher3.b0;

/**
 * Sets up the launcher's model for a home screen: it starts the loader, which binds the apps to the
 * home screen's registered model callbacks.
 */
public final class ModelSetup {
    private ModelSetup() {
    }

    public static void init(b0 launcher) {
        launcher.startLoader();
    }
}

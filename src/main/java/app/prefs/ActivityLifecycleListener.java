package app.prefs;

import android.app.Application;

/**
 * Adds no members. Implementers supply the standard Application activity lifecycle callbacks.
 */
public interface ActivityLifecycleListener extends Application.ActivityLifecycleCallbacks {
}

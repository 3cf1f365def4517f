/*
 * Receives every lifecycle event that ActivityLifecycleListener's default methods forward, one
 * static method per callback, along with the listener that was invoked and the original arguments.
 * Each method body is empty, so a listener that overrides nothing gets no behaviour from any
 * event.
 */
package app.prefs;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class LifecycleDispatcher {
    /**
     * savedInstanceState is nullable, as in the platform callback; the other arguments arrive
     * non-null.
     */
    public static void dispatchActivityCreated(ActivityLifecycleListener listener, @NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    public static void dispatchActivityStarted(ActivityLifecycleListener listener, @NonNull Activity activity) {
    }

    public static void dispatchActivityResumed(ActivityLifecycleListener listener, @NonNull Activity activity) {
    }

    public static void dispatchActivityPaused(ActivityLifecycleListener listener, @NonNull Activity activity) {
    }

    public static void dispatchActivitySaveInstanceState(ActivityLifecycleListener listener, @NonNull Activity activity, @NonNull Bundle outState) {
    }

    public static void dispatchActivityStopped(ActivityLifecycleListener listener, @NonNull Activity activity) {
    }

    public static void dispatchActivityDestroyed(ActivityLifecycleListener listener, @NonNull Activity activity) {
    }
}

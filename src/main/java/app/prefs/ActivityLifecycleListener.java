/*
 * Turns the Application activity lifecycle callbacks into forwards. Each default method hands this
 * listener and the callback's arguments to the matching static method in LifecycleDispatcher, one
 * method per event. An implementer registered with Application receives every event through these
 * defaults. Overriding a method replaces its forward, so the dispatcher no longer sees that event
 * from this listener.
 */
package app.prefs;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The standard Application activity lifecycle callbacks with no-op defaults (see
 * {@link LifecycleDispatcher}); implementers override the events they need.
 */
public interface ActivityLifecycleListener extends Application.ActivityLifecycleCallbacks {
    @Override
    default void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        // savedInstanceState is null when the activity starts fresh and is forwarded as it is.
        LifecycleDispatcher.dispatchActivityCreated(this, activity, savedInstanceState);
    }

    @Override
    default void onActivityStarted(@NonNull Activity activity) {
        LifecycleDispatcher.dispatchActivityStarted(this, activity);
    }

    @Override
    default void onActivityResumed(@NonNull Activity activity) {
        LifecycleDispatcher.dispatchActivityResumed(this, activity);
    }

    @Override
    default void onActivityPaused(@NonNull Activity activity) {
        LifecycleDispatcher.dispatchActivityPaused(this, activity);
    }

    @Override
    default void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        LifecycleDispatcher.dispatchActivitySaveInstanceState(this, activity, outState);
    }

    @Override
    default void onActivityStopped(@NonNull Activity activity) {
        LifecycleDispatcher.dispatchActivityStopped(this, activity);
    }

    @Override
    default void onActivityDestroyed(@NonNull Activity activity) {
        LifecycleDispatcher.dispatchActivityDestroyed(this, activity);
    }
}

/*
 * Tracks screen views: one shared instance, registered once with the Application, reports each
 * resumed activity to BGNAnalytics and, for AppCompat activities, attaches a shared fragment
 * callback so resumed fragments are reported too; the callback is detached when the activity is
 * destroyed.
 */
package com.syvano.analytics;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.prefs.ActivityLifecycleListener;

class ActivityLifecycleTracker implements ActivityLifecycleListener {
  private boolean registered = false;
  private static final ActivityLifecycleTracker instance = new ActivityLifecycleTracker();
  private static final FragmentManager.FragmentLifecycleCallbacks fragmentCallbacks = new FragmentManager.FragmentLifecycleCallbacks() {
    @Override
    public void onFragmentResumed(@NonNull FragmentManager fm, @NonNull Fragment f) {
      super.onFragmentResumed(fm, f);
      BGNAnalytics.trackFragment(f);
    }

    @Override
    public void onFragmentDestroyed(@NonNull FragmentManager fm, @NonNull Fragment f) {
      super.onFragmentDestroyed(fm, f);
    }
  };

  public static void register(Application application) {
    // The flag makes repeated calls harmless; without it the application would deliver each
    // activity event twice.
    if (!instance.registered) {
      application.registerActivityLifecycleCallbacks(instance);
      instance.registered = true;
    }
  }

  @Override
  public void onActivityDestroyed(@NonNull Activity activity) {
    if (activity instanceof AppCompatActivity) {
      ((AppCompatActivity) activity).getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(fragmentCallbacks);
    }
  }

  @Override
  public void onActivityResumed(@NonNull Activity activity) {
    if (activity instanceof AppCompatActivity) {
      ((AppCompatActivity) activity).getSupportFragmentManager().unregisterFragmentLifecycleCallbacks(fragmentCallbacks);
      ((AppCompatActivity) activity).getSupportFragmentManager().registerFragmentLifecycleCallbacks(fragmentCallbacks, false);
    }

    BGNAnalytics.trackActivity(activity);
  }
}

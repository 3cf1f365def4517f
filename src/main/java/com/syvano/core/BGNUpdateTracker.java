package com.syvano.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.SystemClock;

import androidx.activity.ComponentActivity;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.syvano.analytics.BGNAnalytics;
import com.syvano.analytics.CrashlyticsLogger;

import app.util2.CollectionUtils;

import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * An internal class used for checking for app updates and showing the in-app update popup.
 */
public class BGNUpdateTracker {
  /**
   * Volatile because these flags are written from async result callbacks and read on the caller's
   * thread.
   */
  private static volatile boolean updateCheckActive = false;
  private static volatile long lastCheckTime = -1L;

  static void checkUpdateInternal(Activity activity, int updateTriggerSrc,
                                  @Nullable ToggleListener resultListener) {
    // Prevent the update dialog from opening more than once within 6 hours.
    if (isCheckedRecently()) {
      if (resultListener != null)
        CollectionUtils.deliverResultAsync(() -> resultListener.onToggled(false));
      return;
    }

    try {
      Context context = activity.getApplicationContext();
      PackageManager packageManager = context.getPackageManager();
      String currentVersion;
      try {
        currentVersion = packageManager.getPackageInfo(context.getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException nnf) {
        nnf.printStackTrace();
        // If version not returned.
        currentVersion = "Unknown-01";
      }

      final String applicationVersion = currentVersion;

      AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);
      appUpdateManager.getAppUpdateInfo().addOnSuccessListener(appUpdateInfo ->
        handleUpdateInfo(appUpdateManager, activity, updateTriggerSrc, applicationVersion,
          resultListener, appUpdateInfo)
      ).addOnFailureListener(e -> notifyResult(resultListener, false));
    } catch (Exception e) {
      // This listener is called synchronously and without marking the check as done, unlike the
      // failure path, which reports asynchronously.
      if (resultListener != null)
        resultListener.onToggled(false);
    }
  }

  /**
   * Returns whether an update check result has been delivered within the last 6 hours.
   *
   * @return true if the update check was called recently.
   */
  public static boolean isCheckedRecently() {
    // The window is 21600000 ms, which is 6 hours, on the boot clock; it needs a prior result and
    // is cleared by reset().
    return updateCheckActive && lastCheckTime > 0 &&
      SystemClock.elapsedRealtime() < lastCheckTime + 21600000L;
  }

  private static void startUpdateFlow(AppUpdateManager manager, AppUpdateInfo info, Activity activity,
                                      int updateTriggerSrc, String version) {
    try {
      // The popup event is sent only if startUpdate does not throw; errors go to Crashlytics and
      // the listener is not told.
      manager.startUpdateFlowForResult(info, AppUpdateType.FLEXIBLE, activity, updateTriggerSrc);
      BGNAnalytics.event(activity, "update_popup_view")
        .addParameter("app_version", version).send();
    } catch (Exception e) {
      CrashlyticsLogger.logException(new Exception("Exception while calling update " +
        "popup. Check cause for details.", e));
    }
  }

  private static void handleUpdateInfo(AppUpdateManager manager, Activity activity,
                                       int updateTriggerSrc, final String version,
                                       @Nullable ToggleListener listener,
                                       @NonNull AppUpdateInfo info) {
    // Only an available update that allows the flexible flow opens the popup.
    final boolean updateAvailable = info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE;
    final boolean updateTypeAllowed = info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE);

    if (updateAvailable && updateTypeAllowed) {
      final Runnable callback = () -> startUpdateFlow(manager, info, activity,
        updateTriggerSrc, version);

      if (activity instanceof BaseActivity) {
        BaseActivity baseActivity = (BaseActivity) activity;
        // With edge-to-edge, the popup waits for the activity's finish callback, and the listener
        // is told true right away.
        if (baseActivity.isEdgeToEdgeEnabled()) {
          baseActivity.setFinishCallback(callback);
          notifyResult(listener, true);
        } else {
          // The listener is told true first, and the popup is queued for when the activity
          // resumes.
          dispatchResult(true, () -> runOnResume(baseActivity, callback), listener);
        }
      } else if (activity instanceof ComponentActivity) {
        ((ComponentActivity) activity).getLifecycle().addObserver(new DefaultLifecycleObserver() {
          @Override
          public void onResume(@NonNull LifecycleOwner owner) {
            callback.run();
            owner.getLifecycle().removeObserver(this);
          }
        });
      }
    } else {
      notifyResult(listener, false);
    }
  }

  static void reset() {
    updateCheckActive = false;
    lastCheckTime = -1L;
  }

  private static void dispatchResult(boolean result, Runnable postProcess,
                                     @Nullable ToggleListener listener) {
    // The timestamp is set on every result, including false ones, so even a failed check
    // suppresses rechecks for 6 hours.
    markChecked();

    if (listener != null) {
      // The listener is called before postProcess; if there is no listener, postProcess still runs.
      CollectionUtils.deliverResultAsync(() -> {
        listener.onToggled(result);
        if (postProcess != null)
          postProcess.run();
      });
    } else if (postProcess != null) {
      CollectionUtils.deliverResultAsync(postProcess);
    }
  }

  private static void markChecked() {
    updateCheckActive = true;
    lastCheckTime = SystemClock.elapsedRealtime();
  }

  @SuppressLint("ApplySharedPref")
  static void postCheck(BaseActivity activity, int updateTriggerSrc,
                        @Nullable ToggleListener resultListener) {
    CollectionUtils.deliverResultAsync(() -> runCheck(activity, updateTriggerSrc, resultListener));
  }

  static void onStatusChanged(Context c, boolean hasInternet) {
  }

  /**
   * A method that asynchronously checks for in-app updates if there are any. If there is one,
   * the update in-app popup is shown (restrictions may apply).
   * <p>
   * Callback on whether the check started successfully or not can be
   * attached to this method, but it is not mandatory.
   *
   * @param activity       - the activity to show the update on.
   * @param resultListener - the callback to be notified about the result.
   * @see ToggleListener
   */
  public static void checkForUpdate(BaseActivity activity, @Nullable ToggleListener resultListener) {
    // 125 is passed as the update trigger source, which startUpdate receives as its last argument.
    postCheck(activity, 125, resultListener);
  }

  private static void notifyResult(ToggleListener toCall, boolean state) {
    dispatchResult(state, null, toCall);
  }

  private static void runCheck(BaseActivity activity, int updateSrc, ToggleListener resultListener) {
    checkUpdateInternal(activity, updateSrc, resultListener);
  }

  private static void runOnResume(BaseActivity activity, Runnable callback) {
    activity.runWhenResumed(callback);
  }
}

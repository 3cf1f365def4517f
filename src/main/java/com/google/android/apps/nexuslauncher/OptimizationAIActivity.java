/*
 * Shows the optimization opt-in screen during onboarding and routes the user onward from it. Both
 * buttons log an analytics event and end in completeOnboarding, and the accept button first
 * creates an "activateoptimizationai" marker file in the app's files directory. completeOnboarding
 * either restarts the launcher for premium users or opens the VIP screen, then marks the intro
 * preferences as done. A local broadcast with action "OptimizationAI.FINISH" can close the
 * activity from elsewhere, and Back sends the task to the background instead of closing it.
 */
package com.google.android.apps.nexuslauncher;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.launcher3.DeviceUtils;
import com.syvano.analytics.BGNAnalytics;
import com.syvano.core.BaseActivity;
import com.syvano.purchases.PurchaseManager;
import com.valsalor.vip.VIPActivityInitialProcess;

import java.io.File;
import java.io.IOException;

import com.valsalor.toast.ToastHelper;

import mobi.bgn.launcher.R;

import overlay.OverlayAware;

import app.util2.CollectionUtils;

public class OptimizationAIActivity extends BaseActivity {
    /**
     * Unregisters itself before finishing. A null context skips that step, which leaves the
     * unregister to onDestroy.
     */
    private final BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
            }
            finish();
        }
    };

    private void completeOnboarding(SharedPreferences sharedPreferences) {
        // The "newuser" marker is created inside a Runnable handed to CollectionUtils.runAsync. A
        // failed create is ignored, so the file may simply be absent.
        CollectionUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                File file = new File(getFilesDir(), "newuser");
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                    }
                }
            }
        });
        // Premium users go straight to the launcher with the loading toast. Everyone else gets a
        // tracking list reset to only First_open and then the VIP screen, flagged as coming from
        // onboarding.
        if (PurchaseManager.isPremiumUser()) {
            launchLauncher(true);
        } else {
            VIPActivityInitialProcess.launchedFromOnboarding = true;
            PurchaseManager.clearTrackingEvents();
            PurchaseManager.addTrackingEvent("First_open");
            startActivity(new Intent(this, VIPActivityInitialProcess.class));
        }
        // Runs after both branches, so the intro is marked complete whether or not the launcher or
        // VIP screen actually started.
        sharedPreferences.edit().putBoolean("com.martianmode.discoverylauncher.PREF_NOTIFICATIONS_COMPLETE", true).apply();
    }

    /**
     * z is true only for the first attempt. Only then is the toast shown, and only then is
     * DeviceUtils.handleLaunchFailure called on failure.
     */
    private void launchLauncher(boolean z) {
        if (z) {
            ToastHelper.makeText(this, R.string.all_apps_loading_message, Toast.LENGTH_SHORT).show();
        }
        try {
            // Starts the launcher in a new, cleared task, passes this process's pid as
            // oldProcessPid, and then removes this activity's task.
            getApplicationContext().startActivity(new Intent(this, NexusLauncherActivity.class).putExtra("oldProcessPid", android.os.Process.myPid()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finishAndRemoveTask();
        } catch (ActivityNotFoundException e) {
            if (z) {
                DeviceUtils.handleLaunchFailure(getApplicationContext());
            }
            // Every failed attempt, the first or a retry, schedules another attempt 150 ms later
            // on the main thread, so retries repeat until the start succeeds.
            new Handler(Looper.getMainLooper()).postDelayed(() -> launchLauncherDelayed(), 150L);
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.finishReceiver, new IntentFilter("OptimizationAIActivity.FINISH"));
        setContentView(R.layout.activity_optimize_permission);
        BGNAnalytics.event(this, "OptimizationAI_view")
                .send();
        final SharedPreferences prefs = getSharedPreferences("com.android.launcher3.introprefs", Context.MODE_PRIVATE);
        findViewById(R.id.later_optimizePermission_Button).setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("ApplySharedPref")
            public void onClick(View l) {
                BGNAnalytics.event(l.getContext(), "OptimizationAI_later_click")
                        .send();
                completeOnboarding(prefs);
            }
        });
        findViewById(R.id.accept_optimizePermission_Button).setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("ApplySharedPref")
            public void onClick(View l) {
                BGNAnalytics.event(l.getContext(), "OptimizationAI_enable_click")
                        .addParam("user_choice", 1)
                        .send();
                // The marker is created on the click thread before onboarding completes. If
                // creation fails, the IOException is dropped and onboarding still proceeds.
                File file = new File(OptimizationAIActivity.this.getFilesDir(), "activateoptimizationai");
                if (!file.exists()) {
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                    }
                }
                completeOnboarding(prefs);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // This may repeat the unregister already done in finishReceiver. Any exception is
        // swallowed so that super.onDestroy is always reached.
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(this.finishReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    private void launchLauncherDelayed() {
        launchLauncher(false);
    }

    @Override
    public void onBackPressed() {
        // Back keeps the activity alive in the background rather than finishing it, so onboarding
        // is not ended by Back.
        moveTaskToBack(true);
    }
}

/*
 * Receives broadcasts that switch two debug-only purchase overrides, manual premium and ignore
 * purchases, each kept as a marker file in the app's external files directory so it survives
 * restarts. All work runs through CollectionUtils.runAsync; the intent's data string is matched
 * against fixed markers to choose enabling or disabling a flag, DebugFlags is updated, and the
 * result goes through applyPurchaseOverride. On a device that is neither debuggable nor exempt,
 * any broadcast clears both flags and deletes both files instead. notifyPremiumChanged sends a
 * premium state from other code through the same override path.
 */
package com.valsalor.analyticsmodule;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.widget.Toast;

import com.valsalor.toast.ToastHelper;

import app.util2.CollectionUtils;
import app.util2.DeviceChecks;
import app.util2.Logger;

import java.io.File;
import java.io.IOException;

public class BGNBroadcastProcessor extends BroadcastReceiver {
    private static final BGNBroadcastProcessor instance = new BGNBroadcastProcessor();

    public static BGNBroadcastProcessor getInstance() {
        return instance;
    }

    public void notifyPremiumChanged(Context context, boolean isActive) {
        applyPurchaseOverride(isActive);
    }

    /**
     * The first override argument is always false here; only the premium state varies.
     */
    private void applyPurchaseOverride(boolean applyState) {
        DebugFlags.setOverrides(false, applyState);
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        CollectionUtils.runAsync(new Runnable() {
            @Override
            public void run() {
                // Intents without a data string are ignored, since the data string alone selects
                // the action.
                if (context == null || intent == null || intent.getDataString() == null) return;
                // Debug actions are allowed on exempt devices or in debuggable builds.
                final boolean debugMode = DeviceChecks.isExemptDevice() || (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;

                if (debugMode) {
                    final String dataStr = intent.getDataString();

                    // Matching uses contains, so a data string holding more than one marker is
                    // handled by the first branch that matches.
                    if (dataStr.contains("246362253")) {
                        File premiumFile = new File(context.getExternalFilesDir(null), "activatepurchasesforbgnapps");

                        try {
                            // An existing file counts as enabled; otherwise the file is created,
                            // and createNewFile returning false leaves the flag off.
                            DebugFlags.manualPremium = premiumFile.exists() || premiumFile.createNewFile();
                            if (DebugFlags.manualPremium)
                                CollectionUtils.runOnMainThread(() -> ToastHelper.makeText(context, "Manual premium is enabled for debug mode.", Toast.LENGTH_SHORT).show());
                            // Premium is applied only while ignore purchases is off.
                            applyPurchaseOverride(!DebugFlags.ignorePurchases);
                        } catch (IOException e) {
                            Logger.warn("BGNBroadcastProcessor", "Manual premium is not enabled for debug mode, exception.", CollectionUtils.cleanThrowable(e));
                            CollectionUtils.runOnMainThread(() -> ToastHelper.makeText(context, "Manual premium is not enabled for debug mode, check logs.", Toast.LENGTH_SHORT).show());
                        }
                    } else if (dataStr.contains("2463472253")) {
                        File premiumFile = new File(context.getExternalFilesDir(null), "activatepurchasesforbgnapps");
                        if (premiumFile.exists() && premiumFile.delete()) {
                            CollectionUtils.runOnMainThread(() -> ToastHelper.makeText(context, "Manual premium is disabled for debug mode.", Toast.LENGTH_SHORT).show());
                        }
                        // The flag is cleared whether or not the file could be deleted.
                        DebugFlags.manualPremium = false;
                        applyPurchaseOverride(false);
                    } else if (dataStr.contains("246446673")) {
                        File ignoreFile = new File(context.getExternalFilesDir(null), "ignorepurchases");
                        try {
                            DebugFlags.ignorePurchases = ignoreFile.exists() || ignoreFile.createNewFile();
                            if (DebugFlags.ignorePurchases) {
                                CollectionUtils.runOnMainThread(() -> ToastHelper.makeText(context, "Ignore purchases is enabled.", Toast.LENGTH_SHORT).show());
                            }
                            // Enabling ignore purchases forces the premium override off.
                            applyPurchaseOverride(false);
                        } catch (IOException e) {
                            Logger.warn("BGNBroadcastProcessor", "Manual premium is not enabled for debug mode, exception.", CollectionUtils.cleanThrowable(e));
                            CollectionUtils.runOnMainThread(() -> ToastHelper.makeText(context, "Ignore purchases is not enabled, check logs.", Toast.LENGTH_SHORT).show());
                        }
                    } else if (dataStr.contains("24686446673")) {
                        DebugFlags.ignorePurchases = false;
                        File ignoreFile = new File(context.getExternalFilesDir(null), "ignorepurchases");
                        if (ignoreFile.exists() && ignoreFile.delete()) {
                            CollectionUtils.runOnMainThread(() -> ToastHelper.makeText(context, "Ignore purchases is disabled.", Toast.LENGTH_SHORT).show());
                        }

                        // Turning ignore purchases off restores whatever manual premium state is
                        // set.
                        applyPurchaseOverride(DebugFlags.manualPremium);
                    }
                } else {
                    // Any broadcast on a release build removes both overrides and their files.
                    Logger.info("BGNBroadcastProcessor", "Broadcast received on release build. Removing files.");
                    DebugFlags.ignorePurchases = false;
                    DebugFlags.manualPremium = false;

                    File premiumFile = new File(context.getExternalFilesDir(null), "activatepurchasesforbgnapps");
                    if (premiumFile.exists()) premiumFile.delete();

                    File ignoreFile = new File(context.getExternalFilesDir(null), "ignorepurchases");
                    if (ignoreFile.exists()) ignoreFile.delete();
                }
            }
        });
    }
}

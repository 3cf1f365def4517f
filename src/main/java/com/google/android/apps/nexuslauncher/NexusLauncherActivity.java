/*
 * Runs a home-screen activity on top of b0 and wires it to several broadcast sources: local
 * network-change and popup broadcasts, system package and user-present broadcasts, and animation
 * broadcasts from a separate booster app. onCreate kills an old process whose pid came in the
 * launch intent, applies one-time preferences, calls the base class, and then hands
 * runStartupTasks to CollectionUtils.runAsync, which logs stats, sets up the app-locker listener,
 * the game library and the receivers. onResume checks for updates at most hourly, shows the
 * privacy note, and decides through r1_2 whether to poll the default-launcher state on
 * mainHandler. Package add and remove events rescan through O, re-register receivers and may post
 * a game notification. Receivers are paired by lifecycle: the popup receiver between onStart and
 * onStop, the rest until onDestroy.
 */
package com.google.android.apps.nexuslauncher;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.launcher3.b0;
import com.android.launcher3.e_2;
import com.android.launcher3.r0_2;
import com.android.launcher3.r1_2;
import com.syvano.analytics.BGNAnalytics;
import com.syvano.core.BGNUpdateTracker;
import com.syvano.purchases.PurchaseManager;
import com.valsalor.BrowserActivity;
import com.valsalor.NetworkChangeDialogActivity;
import com.valsalor.gamelibrary.GameLibraryManager;
import com.valsalor.gamelibrary.GameListAdapter;
import com.valsalor.utils.alertdialog.YesNoDialogs;
import com.valsalor.vip.VIPActivityMainProcess;
import com.hdeva.launcher.LeanSettings;

import ads.AdController;

import applocker.AppLockerLibrary;

import app.prefs.PendingIntentCompat;

import data.ModelState;

import helpers.LaunchState;
import bootstrap.LibraryBootstrap;
import helpers.NetworkOptimizer;
import helpers.PackageChangeReceiver;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mobi.bgn.launcher.R;

import model.ItemWrapper;
import model.ModelCallbacks;
import model.ModelSetup;

import receivers.UserPresentReceiverFactory;

import theme.ThemeState;

import tools.PopupHelper;
import tools.StatsLogger;

import com.valsalor.toast.ToastHelper;

import app.util2.CollectionUtils;
import app.util2.DialogWindowHelper;

public class NexusLauncherActivity extends b0 {
    /**
     * Runs the default-launcher poll on the main thread; onPause removes every pending callback,
     * so a poll in progress stops when the activity pauses.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Registered at most once, on the application context, by registerPackageReceiver and
     * unregistered in onDestroy.
     */
    private final PackageChangeReceiver packageReceiver = new PackageChangeReceiver();

    /**
     * Registered only through LocalBroadcastManager, so only in-process broadcasts reach it; each
     * broadcast first hands a boost refresh to T1, but only while O is set.
     */
    private final BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (O != null)
                T1(this::refreshBoost);

            // Defaulting to an empty string keeps equals from failing on a null intent or action;
            // such a broadcast falls into the else branch.
            String action = "";
            if (intent != null && intent.getAction() != null)
                action = intent.getAction();
            if (action.equals("mobi.bgn.launcher.NETWORK_CHANGE_ACTION")) {
                // The dialog is gated by a preference that defaults to false, so until it is
                // turned on a network-change broadcast is dropped here.
                if (!getSharedPreferences("com.android.launcher3.prefs", Context.MODE_PRIVATE)
                        .getBoolean("pref_optimization_network", false))
                    return;
                // Copying the intent keeps its action and extras for the dialog activity; only the
                // target component is replaced.
                Intent dialogIntent = new Intent(intent);
                dialogIntent.setComponent(new ComponentName(NexusLauncherActivity.this, NetworkChangeDialogActivity.class));
                startActivity(dialogIntent);
            } else {
                // The optimizer installed and removed actions rerun the whole setup, which
                // re-prepares NetworkOptimizer and re-registers this same receiver.
                registerNetworkReceiver();
            }
        }

        private void refreshBoost() {
            O.refreshBoostLayouts();
        }
    };
    /**
     * Turns the two booster broadcasts into the launcher's local start and stop animation
     * broadcasts; any other action or missing input is ignored.
     */
    private final BroadcastReceiver boosterAnimationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (context == null || intent == null || intent.getAction() == null) {
                return;
            }
            switch (intent.getAction()) {
                case "com.valsalor.boostercleaner.USER_PRESENT":
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("mobi.bgn.launcher.START_ANIMATION_ACTION"));
                    break;
                case "com.valsalor.boostercleaner.REMOVE_ANIMATION":
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("mobi.bgn.launcher.STOP_ANIMATION_ACTION"));
                    break;
            }
        }
    };
    /**
     * Active only while started, since onStart registers it and onStop unregisters it, so popups
     * appear only on a visible launcher.
     */
    private final BroadcastReceiver popupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || context == null) {
                return;
            }
            // sendBroadcastSync delivers POPUP_RECEIVED to local receivers before returning, so
            // they have run before the popup is shown.
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcastSync(new Intent("com.valsalor.gamelibrary.POPUP_RECEIVED"));

            String popupJson = intent.getStringExtra("mobi.bgn.launcher.POPUP_EXTRA");
            String from = intent.getStringExtra("mobi.bgn.launcher.BROWSER_FROM");
            String urlPrefix = intent.getStringExtra("urlPrefix");
            // A popup is shown only when the JSON extra is present; the source and URL prefix
            // extras may be null and are passed on as they are.
            if (popupJson != null) {
                PopupHelper.showPopup(NexusLauncherActivity.this, popupJson, from, urlPrefix, R.id.popupContainer);
            }
        }
    };
    private final BroadcastReceiver userPresentReceiver = new UserPresentReceiverFactory().create(this);
    private final DataManager dataManager = new DataManager(this);
    /**
     * Set in onCreate from pref_reload_workspace and cleared in U2 after one extra Z4(false) call.
     */
    private boolean reloadWorkspace;
    private boolean isAndroidPOrLater;
    private int savedPid = -1;
    private boolean pendingFlag = false;
    private boolean skipNextResume = false;
    private boolean packageReceiverRegistered = false;
    /**
     * Guards against stacking privacy dialogs; set after show and cleared by the dismiss listener.
     */
    private boolean privacyNoteShowing = false;
    /**
     * Static, so it outlives activity recreation within one process: the first onCreate in a
     * process applies the marker file, and later fresh launches reset the LaunchState session
     * flags.
     */
    private static boolean launchedOnce = false;

    public NexusLauncherActivity() {
        super();
        // isAndroidPOrLater is true only when the named class can be loaded and the device runs
        // API 28 or higher; a missing class forces it to false.
        try {
            Class.forName("com.android.launcher3.FirstTest");
            isAndroidPOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
        } catch (ClassNotFoundException e) {
            isAndroidPOrLater = false;
        }
    }

    public ModelState getPrimaryModel() {
        return dataManager.primaryModel;
    }

    private void checkForUpdates() {
        // A stored time of 0 means no check has run yet, so the throttle below is skipped; a check
        // at 10:00 blocks resumes until 11:00, when the times are equal and the check runs again.
        long lastCheck = r1_2.u(this).getLong("lastUpdateCheckTime", 0);
        long currentTime = System.currentTimeMillis();
        // Checks for updates at most once an hour.
        if (lastCheck != 0 && currentTime < lastCheck + TimeUnit.HOURS.toMillis(1)) {
            return;
        }
        BGNUpdateTracker.checkForUpdate(this, this);

        // The timestamp is written after checkForUpdate returns, whatever that call reports, so a
        // failed check still waits an hour.
        r1_2.u(this).edit()
                .putLong("lastUpdateCheckTime", System.currentTimeMillis())
                .apply();
    }

    @Override
    protected boolean b2() {
        return false;
    }

    /**
     * Delegates to the item source held by dataManager; the list comes straight from getItems.
     */
    public List<ItemWrapper<e_2>> getAllItems() {
        return dataManager.itemSource.getItems();
    }

    public void onLockAnimFinished() {
        // Acts only when both O and P exist; otherwise the call does nothing and is not retried.
        if (O != null && P != null) {
            O.tryStartBoost();
            P.setStartBumpLoopAfterLockAnim(true);
            N4(false, false, true);
            P.s();
        }
    }

    public void onDefaultLauncherChecked() {
    }

    public void checkDefaultLauncher() {
        // onDefaultLauncherChecked runs only when neither skipNextResume nor r1_2.U holds; either
        // way skipNextResume is cleared, so a pending skip is used up once.
        if (!skipNextResume && !r1_2.U(this)) {
            onDefaultLauncherChecked();
        } else {
            skipNextResume = false;
        }
    }

    @Override
    public void U2(ModelCallbacks callbacks) {
        super.U2(callbacks);
        // Runs Z4(false) once after the base callback when a reload is pending; clearing the flag
        // first keeps later U2 calls from repeating it.
        if (reloadWorkspace) {
            reloadWorkspace = false;
            Z4(false);
        }
    }

    public void registerNetworkReceiver() {
        NetworkOptimizer.prepare(this);
        // Turns the optimizer on whenever it is off, so each call, including the re-run from
        // networkChangeReceiver, leaves it enabled.
        if (!NetworkOptimizer.isEnabled(this))
            NetworkOptimizer.setEnabled(this, true);
        try {
            // Unregistering before registering keeps this receiver to a single local registration
            // when the method runs again; any exception here is swallowed so the registration
            // below still happens.
            LocalBroadcastManager.getInstance(this).unregisterReceiver(networkChangeReceiver);
        } catch (Exception e) {
            // Ignored
        }
        IntentFilter filter = new IntentFilter("com.martianmode.discoverylauncher.NET_OPTIMIZER_INSTALLED");
        filter.addAction("com.martianmode.discoverylauncher.NET_OPTIMIZER_REMOVED");
        filter.addAction("mobi.bgn.launcher.NETWORK_CHANGE_ACTION");
        LocalBroadcastManager.getInstance(this).registerReceiver(networkChangeReceiver,
                filter);
    }

    protected boolean showPrivacyNoteIfNeeded() {
        // Returns true only when this call actually shows the dialog; it returns false when r1_2.V
        // is false or a privacy dialog is already up.
        if (!r1_2.V(this) || privacyNoteShowing) {
            return false;
        }
        // The dialog is cancelable with the back key but not by touching outside it; either way of
        // closing runs onPrivacyDialogDismissed.
        YesNoDialogs.forActivity(this)
                .setLayout(R.layout.dialog_privacy_note_link_buttons)
                .setTitle(R.string.privacy_note_title)
                .setMessage(R.string.privacy_note_message)
                .setGravity(Gravity.BOTTOM)
                .setCornerStyle(YesNoDialogs.CornerStyle.NO_CORNERS)
                .setCornerRadius(0)
                .setFullWidth()
                .setPositiveButton(R.string.continue_as_free, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Records that the note was shown, turns on third-party SDKs, prepares an
                        // ad only if an AdController instance is present, then dismisses and logs
                        // the click.
                        r1_2.p(getApplicationContext()).edit().putBoolean("privacy_note_shown", true).apply();
                        BGNAnalytics.setThirdPartySdksEnabled(getApplication(), true);
                        AdController.getInstanceHolder().ifPresent(this::prepareAdForActivity);
                        dialog.dismiss();
                        BGNAnalytics.event(getActivity(), "Home_privacy_note_popup_CFF_click").log();
                    }

                    private void prepareAdForActivity(AdController adController) {
                        adController.prepareAd(NexusLauncherActivity.this);
                    }
                })
                .setNegativeButton(R.string.get_premium, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Resets the purchase tracking events to the single privacy_note source
                        // before opening the VIP screen; this button does not dismiss the dialog
                        // itself.
                        PurchaseManager.clearTrackingEvents();
                        PurchaseManager.addTrackingEvent("privacy_note");
                        BGNAnalytics.event(getActivity(), "Home_privacy_note_popup_upgrade_click").log();
                        startActivity(new Intent(NexusLauncherActivity.this, VIPActivityMainProcess.class));
                    }
                })
                .setOnDismissListener(this::onPrivacyDialogDismissed)
                .setIcon(R.drawable.ic_crown_icon_active, Color.parseColor("#ffb300"))
                .setButtonLayout(YesNoDialogs.ButtonLayout.VERTICAL_BUTTONS)
                .setBackgroundColor(Color.parseColor("#994c4c4c"))
                .setCancelable(true)
                .setCanceledOnTouchOutside(false)
                .show();
        // Set after show so a second call during the same display returns false at the guard
        // above.
        this.privacyNoteShowing = true;
        BGNAnalytics.event(getActivity(), "Home_privacy_note_popup_view").log();
        return true;
    }

    public androidx.fragment.app.FragmentActivity getActivity() {
        return this;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // O gets the result first; the base class sees it only when O is null or reports that it
        // did not handle it.
        if (O == null || !O.onActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, using the launch intent, so an old process pid passed in is
        // scheduled for killing as early as possible.
        killOldProcess();

        // A restored activity skips the first default-launcher callback on its next resume;
        // onResume clears the flag.
        skipNextResume = savedInstanceState != null;

        boolean currentTheme = getThemeKey();
        // Records the theme key this instance was created with so onStart can detect a change and
        // restart.
        ThemeState.themeKey = currentTheme;
        Log.w("NexusLauncher", "Window flags value: " + getWindow().getAttributes().flags);

        ModelSetup.init(this);

        LibraryBootstrap.initialize(getApplicationContext());

        // Only a fresh start in a process that has already launched resets the session flags;
        // recreation with saved state keeps them.
        if (launchedOnce && savedInstanceState == null) {
            LaunchState.shownThisSession = false;
            LaunchState.checkedThisSession = false;
        }
        if (!launchedOnce) {
            // A marker file left behind turns on all optimization preferences once.
            try {
                // A marker file in the app's files directory switches the optimization preferences
                // on; deleting it after applying makes this happen once, and any exception is
                // swallowed.
                File file = new File(getFilesDir(), "activateoptimizationai");
                if (file.exists()) {
                    r1_2.u(this).edit()
                            .putBoolean("pref_optimization_network", true)
                            .putBoolean("pref_optimization_ai_all_switch", true)
                            .putBoolean("pref_optimization_games", true)
                            .putBoolean("pref_optimization_battery", true)
                            .putBoolean("pref_optimization_cache", true)
                            .putBoolean("pref_optimization_security", true)
                            .putBoolean("pref_optimization_network", true)
                            .apply();
                    file.delete();
                }
            } catch (Exception e) {
            }
        }
        launchedOnce = true;

        super.onCreate(savedInstanceState);
        // Startup tasks are handed off only after the base class is created.
        CollectionUtils.runAsync(this::runStartupTasks);

        SharedPreferences sharedPreferences = r1_2.u(this);
        // onStart sets this preference before restarting for a theme change; here it is removed,
        // the workspace goes back to page 0 and Z4 runs, and reloadWorkspace stays true so U2 runs
        // Z4 once more.
        reloadWorkspace = sharedPreferences.getBoolean("pref_reload_workspace", false);
        if (reloadWorkspace) {
            sharedPreferences.edit().remove("pref_reload_workspace").apply();
            M3().setCurrentPage(0);
            Z4(false);
        }
    }

    private void runStartupTasks() {
        // Order matters here: stats are sent first, then the app-locker listener and game library
        // are set up, and the two receiver registrations come last.
        SharedPreferences sharedPreferences = r1_2.r(this);
        StatsLogger.forContext(this)
                .log("BL_OptimizationAI_Stat", sharedPreferences.getBoolean("pref_optimization_ai", false))
                .log("BL_DefaultLauncher_Stat", r1_2.I(this))
                .send();
        refreshAfterInstall(false);
        initGameLibrary();
        registerBoosterReceivers();
        registerNetworkReceiver();
    }

    /**
     * Always false, so the check in onStart restarts the activity only when ThemeState.themeKey
     * holds a different value.
     */
    private boolean getThemeKey() {
        return false;
    }

    private void registerBoosterReceivers() {
        // Whether the booster is installed is judged by whether it has a launch intent; without
        // one, its animation receiver is removed, with the exception for a receiver that is not
        // registered swallowed.
        boolean boostExists = getPackageManager().getLaunchIntentForPackage("com.valsalor.boostercleaner") != null;
        if (!boostExists) {
            try {
                getApplicationContext().unregisterReceiver(boosterAnimationReceiver);
            } catch (Exception e) {
                // Ignored
            }
        } else {
            IntentFilter filter = new IntentFilter("com.valsalor.boostercleaner.USER_PRESENT");
            filter.addAction("com.valsalor.boostercleaner.REMOVE_ANIMATION");
            // This registration does not unregister first. A second call while the booster is
            // installed registers the same receiver again, and the same applies to the
            // user-present receiver below. The booster, another app, sends these, so the receiver is
            // exported; from Android 14 a registration without the flag throws.
            ContextCompat.registerReceiver(getApplicationContext(), boosterAnimationReceiver, filter, ContextCompat.RECEIVER_EXPORTED);
        }
        // Runs in both branches, so each call registers the user-present receiver on the
        // application context.
        getApplicationContext().registerReceiver(userPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
    }

    @Override
    public void onDestroy() {
        // Each unregister is wrapped separately because any of these receivers may not be
        // registered, for example when startup tasks have not run.
        try {
            getApplicationContext().unregisterReceiver(packageReceiver);
        } catch (Exception e) {
            // Ignored
        }
        // Reset so that the next activity instance registers the package receiver again.
        packageReceiverRegistered = false;
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(networkChangeReceiver);
        } catch (Exception e) {
            // Ignored
        }
        try {
            getApplicationContext().unregisterReceiver(boosterAnimationReceiver);
        } catch (Exception e) {
            // Ignored
        }
        try {
            getApplicationContext().unregisterReceiver(userPresentReceiver);
        } catch (Exception e) {
            // Ignored
        }
        // Balances registerNetworkReceiver, which turns the optimizer on.
        NetworkOptimizer.setEnabled(this, false);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Passing null removes every callback and message on this handler, which ends any running
        // default-launcher poll.
        mainHandler.removeCallbacksAndMessages(null);
        super.onPause();
    }

    @Override
    public void onPurchasesUpdated() {
        super.onPurchasesUpdated();
        // The toast appears only when T0 holds and this call really showed the privacy note, not
        // when the note was already up.
        if (T0() && showPrivacyNoteIfNeeded()) {
            ToastHelper.makeText(this, R.string.premium_features_ended, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // O is told about permission results before the base class handles them.
        if (O != null)
            O.onPermissionResult(requestCode, permissions, grantResults);
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // O restores its layouts after the base class has restored its own state.
        if (O != null)
            O.restoreLayouts(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The branches are tried in order: while r1_2.B holds, the state is polled for up to 1000
        // ms every 250 ms; otherwise r1_2.O runs when r1_2.U holds; otherwise the callback runs
        // unless this is the first resume after a restore.
        if (!isFinishing()) {
            checkForUpdates();
            showPrivacyNoteIfNeeded();
            if (r1_2.B(this)) {
                pollDefaultLauncher(1000, 250);
            } else if (r1_2.U(this)) {
                r1_2.O(this);
            } else if (!skipNextResume) {
                onDefaultLauncherChecked();
            }
        }
        // Cleared on every resume, even a finishing one, so only one resume is skipped.
        skipNextResume = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (O != null) {
            O.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        boolean currentTheme = getThemeKey();
        // On a theme mismatch the reload preference is stored first so the next onCreate returns
        // to page 0 and reloads; the activity restarts either through recreate or through finish
        // followed by a new start.
        if (ThemeState.themeKey != currentTheme) {
            r1_2.u(this).edit().putBoolean("pref_reload_workspace", true).apply();
            if (r1_2.k) {
                recreate();
            } else {
                finish();
                startActivity(getIntent());
            }
        }
        // Paired with the unregister in onStop, so the popup receiver is registered once per
        // start.
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(popupReceiver, new IntentFilter("com.valsalor.gamelibrary.POPUP_ACTION"));
    }

    @Override
    protected void onStop() {
        super.onStop();
        try {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(popupReceiver);
        } catch (Exception e) {
            // Ignored
        }
    }

    @Override
    public void z4(boolean theme, boolean secondaryTheme) {
        // theme is first passed through LeanSettings.isDark, and secondaryTheme is kept only when
        // r1_2.k is true.
        theme = LeanSettings.isDark(this, theme);
        SharedPreferences sharedPreferences = r1_2.r(this);
        int persistentFlags = sharedPreferences.getInt("pref_persistent_flags", 0);
        // Bit 16 is tested in landscape and bit 8 otherwise; with flags 24 either orientation
        // matches, while flags 8 in landscape gives 8 & 16 = 0 and falls through to the base
        // class.
        boolean isPersistentLandscape = (persistentFlags &
                (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 16 : 8)) != 0;
        secondaryTheme &= r1_2.k;
        // With the bit set, a dark theme wins over the dark-text one, which wins over the plain
        // theme; the base class chooses only when the bit is clear.
        if (isPersistentLandscape && theme) {
            if (LeanSettings.shouldUseBlackColors(this)) {
                setTheme(R.style.GoogleSearchLauncherThemeBlack);
            } else {
                setTheme(R.style.GoogleSearchLauncherThemeDark);
            }
        } else if (isPersistentLandscape && secondaryTheme) {
            setTheme(R.style.GoogleSearchLauncherThemeDarkText);
        } else if (isPersistentLandscape) {
            setTheme(R.style.GoogleSearchLauncherTheme);
        } else {
            super.z4(theme, secondaryTheme);
        }
    }

    private void pollDefaultLauncher(final long timeout, final long interval) {
        // elapsed belongs to this one Runnable, so each poll counts from zero; with 1000 and 250
        // it checks at 0, 250, 500, 750 and 1000 ms and gives up on the fifth run, when elapsed
        // equals the timeout.
        mainHandler.post(new Runnable() {
            long elapsed = 0;

            @Override
            public void run() {
                if (r1_2.B(NexusLauncherActivity.this)) {
                    if (elapsed < timeout) {
                        mainHandler.postDelayed(this, interval);
                        elapsed += interval;
                    } else {
                        Log.i("NexusLauncher", "Failed to check default launcher for " + timeout + " ms.");

                        if (r1_2.U(NexusLauncherActivity.this)) {
                            r1_2.O(NexusLauncherActivity.this);
                        }
                    }
                } else if (r1_2.U(NexusLauncherActivity.this)) {
                    r1_2.O(NexusLauncherActivity.this);
                } else {
                    Log.i("NexusLauncher", "Acme Home is currently the default launcher. Detected after " + elapsed + " ms.");
                }
            }
        });
    }

    private static Integer getOldProcessPid(Intent intent) {
        // Returns 0 when the extra is absent, which killOldProcess treats as nothing to kill.
        return intent.getIntExtra("oldProcessPid", 0);
    }

    private static void killProcess(int processPid) {
        android.os.Process.killProcess(processPid);
    }

    private void killOldProcess() {
        Intent intent = getIntent();
        // A null launch intent also gives 0 through the Optional-style chain.
        int savedPid = DialogWindowHelper.ofNullable(intent)
                .map(NexusLauncherActivity::getOldProcessPid)
                .orElse(0);
        if (savedPid == 0) return;
        // Removing the extra keeps a later read of the same intent from killing the pid again.
        intent.removeExtra("oldProcessPid");
        // The kill waits 1500 ms and is posted through CollectionUtils.postDelayedBackground.
        CollectionUtils.postDelayedBackground(1500, () -> killProcess(savedPid));
    }

    private void onPrivacyDialogDismissed(DialogInterface dialog) {
        // Lets a later resume show the note again while r1_2.V still holds.
        privacyNoteShowing = false;
    }

    private void initGameLibrary() {
        GameLibraryManager.ensureInitialized(this);
        // Registering the package receiver here ties it to startup; the guard inside keeps
        // repeated calls to one registration.
        registerPackageReceiver();
    }

    private void refreshAfterInstall(boolean uninstall) {
        // Called with false at startup and with true when the applock package is added or removed.
        AppLockerLibrary.init(this, new AppLockerLibrary.LockedAppsListener() {
            @Override
            public void onLockedAppsChanged(List<String> uriList) {
                new Throwable();
                // An empty list means no locked apps, so nothing is posted; otherwise x3().p() is
                // handed to r0_2.J.
                if (uriList.size() <= 0) {
                    return;
                }
                r0_2.J(new Runnable() {
                    @Override
                    public void run() {
                        x3().p();
                    }
                });
            }
        }, uninstall);
    }

    private void registerPackageReceiver() {
        // The flag is set before the listener and registration so a repeated call returns at once;
        // onDestroy clears it.
        if (this.packageReceiverRegistered) {
            return;
        }
        this.packageReceiverRegistered = true;

        packageReceiver.setListener(new PackageChangeReceiver.Listener() {

            @Override
            public void onPackageChanged(Context context, Intent intent) {
                String action = "";
                // A null action becomes an empty string and matches no case;
                // ACTION_PACKAGE_CHANGED passes the filter but also matches no case here.
                if (intent.getAction() == null) {
                    action = "";
                } else {
                    action = intent.getAction();
                }
                switch (action) {
                    case Intent.ACTION_PACKAGE_FULLY_REMOVED:
                        if (O != null)
                            O.scanAndRefresh();
                        String removedPackage = "";
                        if (intent.getData() == null) {
                            removedPackage = "";
                        } else {
                            // Package broadcasts carry a package: URI, so the scheme-specific part
                            // is the package name, such as com.example for package:com.example.
                            removedPackage = intent.getData().getEncodedSchemeSpecificPart();
                        }
                        // After the booster is removed its launch intent is gone, so re-running
                        // registration unregisters its animation receiver; the applock name is
                        // matched case-insensitively.
                        if ("com.valsalor.boostercleaner".equals(removedPackage)) {
                            registerBoosterReceivers();
                        }

                        if ("com.martianmode.applock".equalsIgnoreCase(removedPackage)) {
                            refreshAfterInstall(true);
                        }
                        break;
                    case Intent.ACTION_PACKAGE_INSTALL:
                    case Intent.ACTION_PACKAGE_ADDED:
                        if (O != null)
                            O.scanAndRefresh();
                        if (intent.getData() != null) {
                            String packageNameUri = intent.getData().getEncodedSchemeSpecificPart();
                            // A non-empty source recorded for this package is logged as an install
                            // attribution.
                            String packageSource = GameListAdapter.consumePackageSource(packageNameUri);
                            if (!TextUtils.isEmpty(packageSource)) {
                                BGNAnalytics.event(context, "DirectAds_App_Installed")
                                        .addParam("UTM", packageSource)
                                        .log();
                            }
                            if ("com.valsalor.boostercleaner".equals(packageNameUri)) {
                                registerBoosterReceivers();
                            }

                            if ("com.martianmode.applock".equalsIgnoreCase(packageNameUri)) {
                                refreshAfterInstall(true);
                            }
                            // The game lookup and the notification happen only when checkConsent
                            // returns false.
                            if (!GameLibraryManager.checkConsent(NexusLauncherActivity.this)) {
                                GameLibraryManager.queryPackageAsync(packageNameUri,
                                        result -> showInstallNotification(packageNameUri, context, result));
                            }
                        }
                        break;
                }
            }

            private void showInstallNotification(String installedPackage, Context context, boolean result) {
                // The notification is posted only for a true result delivered on the main thread;
                // otherwise it is dropped with no retry.
                if (result && Looper.myLooper() == Looper.getMainLooper()) {
                    // If the label lookup fails, appName stays empty and the text is still
                    // formatted with it.
                    String appName = "";
                    try {
                        appName = getPackageManager().getApplicationLabel(
                                getPackageManager().getApplicationInfo(installedPackage, 0))
                                .toString();
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }
                    // On API 26 and higher the channel must exist before notify, so it is created
                    // on every call; both branches use notification id 124, so a newer
                    // notification replaces the older one.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        final String CHANNEL_ID = "my_channel_05";
                        Intent intent = new Intent(context, BrowserActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction("com.valsalor.gamebooster3");
                        intent.putExtra("fromNotification", true);
                        intent.putExtra("urlPrefix", "https://links.example/bl_game_install_notification");
                        // Passes request code 0 with FLAG_UPDATE_CURRENT, so repeated
                        // notifications share one PendingIntent whose extras are updated.
                        PendingIntent contentIntent = PendingIntentCompat.getActivityCompat(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        final String CHANNEL_NAME = "Game Booster";
                        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
                        Notification notification = new Notification.Builder(context, CHANNEL_ID)
                                .setContentTitle(context.getString(R.string.game_booster_app_name))
                                .setContentText(context.getString(R.string.with_Game_Booster3_times_faster, appName))
                                .setSmallIcon(R.drawable.ic_stat_whatshot)
                                .setContentIntent(contentIntent)
                                .setAutoCancel(true)
                                .build();
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            notificationManager.createNotificationChannel(mChannel);
                            notificationManager.notify(124, notification);
                            BGNAnalytics.event(context, "ServiceEvents_BoostGameNotif_show").log();
                        }
                    } else {
                        final String CHANNEL_ID = "my_channel_05";
                        Intent intent = new Intent(context, BrowserActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction("com.valsalor.gamebooster3");
                        intent.putExtra("fromNotification", true);
                        intent.putExtra("urlPrefix", "https://links.example/bl_game_install_notification");
                        PendingIntent contentIntent = PendingIntentCompat.getActivityCompat(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                        int importance;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            importance = NotificationManager.IMPORTANCE_HIGH;
                        } else {
                            importance = NotificationManager.IMPORTANCE_MIN;
                        }
                        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                                .setContentTitle(context.getString(R.string.game_booster_app_name))
                                .setContentText(context.getString(R.string.with_Game_Booster3_times_faster, appName))
                                .setSmallIcon(R.drawable.ic_stat_whatshot)
                                .setContentIntent(contentIntent)
                                .setAutoCancel(true)
                                .setPriority(importance)
                                .build();
                        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            notificationManager.notify(124, notification);
                            BGNAnalytics.event(context, "ServiceEvents_BoostGameNotif_show").log();
                        }
                    }
                }
            }

        });
        // The receiver gets G before it is registered, so the first broadcast already finds it
        // attached.
        packageReceiver.attach(G);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        intentFilter.addAction(Intent.ACTION_PACKAGE_INSTALL);
        intentFilter.addAction(Intent.ACTION_PACKAGE_FULLY_REMOVED);
        // Without the package data scheme the filter would not match package broadcasts, whose
        // data is a package: URI.
        intentFilter.addDataScheme("package");
        // Registered on the application context, which is also the context onDestroy uses to
        // unregister it.
        getApplicationContext().registerReceiver(packageReceiver, intentFilter);
    }
}

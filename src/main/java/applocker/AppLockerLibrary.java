/*
 * Keeps an in-memory, stored list of apps locked by a separate app-locker app and reports each
 * change to listeners. init builds one shared instance and registers a broadcast receiver for the
 * locker's replies; refreshLockedApps loads the stored list and then asks the locker for the
 * current one. requestLock sends the locker a lock request and sets a static flag. A later "not
 * ready" reply uses that flag to decide whether to prompt the user to open the locker. Broadcast
 * work runs on background tasks held open with goAsync, and the store and listeners are updated
 * only when the incoming list differs from the stored one.
 */
package applocker;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.syvano.analytics.BGNAnalytics;
import com.syvano.core.BaseActivity;
import com.valsalor.BrowserActivity;
import com.valsalor.utils.alertdialog.DialogContextUtils;
import com.valsalor.utils.alertdialog.YesNoDialogs;

import app.data.AppContextHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import mobi.bgn.launcher.R;

import com.valsalor.toast.ToastHelper;
import app.leftscreen.EventPrefixes;
import app.util2.CollectionUtils;

import bootstrap.LibraryBootstrap;

public class AppLockerLibrary {
    /**
     * Extra listener supplied by the latest requestLock call; each call replaces the previous one.
     */
    private @Nullable
    LockedAppsListener secondaryListener;
    private LockedAppsListener listener;
    private BroadcastReceiver receiver = new LockedAppsReceiver();
    /**
     * Static, so it is shared across re-initialised instances; requestLock sets it and
     * handleNotReady clears it, so it stays true only while a lock request is waiting for a reply.
     */
    private static final AtomicBoolean lockRequested = new AtomicBoolean(false);
    private Context appContext;

    private static AppLockerLibrary instance = null;

    /**
     * Removes blank entries in place; i is stepped back after a removal so the element shifted
     * into slot i is checked too. For ["a","","","b"] both blanks go, leaving ["a","b"].
     */
    private void removeEmptyEntries(List<String> lockedApps) {
        for (int i = 0; i < lockedApps.size(); i++) {
            String app = lockedApps.get(i);
            if (TextUtils.isEmpty(app)) {
                lockedApps.remove(i);
                i--;
            }
        }
    }

    private class LockedAppsReceiver extends BroadcastReceiver {
        private void reloadAsync() {
            // goAsync keeps the broadcast alive after onReceive returns; the background task must
            // call finish on this result.
            PendingResult pendingResult = goAsync();

            CollectionUtils.runAsync(() -> notifyLockedApps(pendingResult));
        }

        private void notifyLockedApps(PendingResult pendingResult) {
            // The stored list is compared against an empty list, so this clears the store and
            // notifies both listeners only when the store held entries.
            List<String> newLockedApps = new ArrayList<>();
            List<String> lockedApps = LockedAppsStore.getLockedApps();

            if (newLockedApps.size() != lockedApps.size() || !lockedApps.containsAll(newLockedApps)) {
                LockedAppsStore.replaceLockedApps(newLockedApps);
                if (listener != null)
                    listener.onLockedAppsChanged(newLockedApps);
                if (secondaryListener != null)
                    secondaryListener.onLockedAppsChanged(newLockedApps);
            }
            // finish is wrapped because a result that is already finished throws when finished
            // again.
            try {
                pendingResult.finish();
            } catch (Exception e) {
            }
        }

        private void applyLockedAppsExtra(@Nullable Intent intent, PendingResult pendingResult) {
            String apps = intent.getStringExtra("lockedapps");
            if (apps == null) apps = "";

            // split drops trailing empty strings but keeps inner ones, so "a,,b," becomes
            // ["a","","b"] and then ["a","b"]; a missing extra gives [""], which ends up empty.
            List<String> lockedApps = new ArrayList<>(Arrays.asList(splitList(apps, ",")));
            List<String> oldLockedApps = LockedAppsStore.getLockedApps();
            removeEmptyEntries(lockedApps);
            // Order is ignored here: an old [a,b] and a new [b,a] have equal sizes and full
            // containment, so nothing is stored and no listener fires.
            if (lockedApps.size() != oldLockedApps.size() || !oldLockedApps.containsAll(lockedApps)) {
                LockedAppsStore.replaceLockedApps(lockedApps);
                if (listener != null)
                    listener.onLockedAppsChanged(lockedApps);
                if (secondaryListener != null)
                    secondaryListener.onLockedAppsChanged(lockedApps);
            }

            pendingResult.finish();
        }

        private void handleNotReady(@Nullable Intent intent, Context context) {
            boolean isAppLockerOpen = intent != null && intent.getBooleanExtra("launcher.is.applocker.open", false);
            // True when no lock was requested or the reply says the locker is already open; either
            // case suppresses the prompt below.
            boolean appLockerDidNotHandle = !lockRequested.get() || isAppLockerOpen;
            boolean fromInside = intent != null && intent.getBooleanExtra("launcher.is.from.inside.broadcast", false);
            // A broadcast sent from inside only reloads and returns early, so lockRequested is not
            // reset on this path.
            if (fromInside) {
                reloadAsync();
                return;
            }

            // The stored application context, when present, takes the place of the receiver's
            // context.
            if (instance.appContext != null)
                context = instance.appContext;

            // With no context there is no goAsync and no reload; only the flag is reset.
            if (context != null) {
                // The pending result is finished by whichever of this thread and the background task ends last.
                AtomicBoolean receiverDone = new AtomicBoolean(false);
                AtomicBoolean reloadDone = new AtomicBoolean(false);
                PendingResult pendingResult = goAsync();
                CollectionUtils.runAsync(() -> notifyLockedAppsThenFinish(receiverDone, reloadDone, pendingResult));
                try {
                    // A null launch intent means the locker has no launcher activity, and then
                    // nothing is shown.
                    Intent lockerLaunchIntent = context.getPackageManager().getLaunchIntentForPackage("com.martianmode.applock");
                    if (lockerLaunchIntent != null && !appLockerDidNotHandle) {
                        // An activity context gets a Yes/No dialog whose buttons and cancel each
                        // log their own analytics event; any other context gets a toast and an
                        // immediate launch.
                        if (context instanceof AppCompatActivity) {
                            Context finalContext = context;
                            YesNoDialogs.forActivity(DialogContextUtils.findActivityOfType(context, BaseActivity.class))
                                    .setTheme(AppContextHelper.get(context).getDialogTheme())
                                    .setMessage(R.string.please_prepare_app_locker_long)
                                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            BGNAnalytics.event(finalContext, EventPrefixes.getPrefix(false) + "_I_ALNRP_C_click").send();
                                        }
                                    })
                                    .setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // NEW_TASK is added because the start may come from a
                                            // non-activity context.
                                            finalContext.startActivity(lockerLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                                            BGNAnalytics.event(finalContext, EventPrefixes.getPrefix(false) + "_I_ALNRP_O_click").send();
                                        }
                                    })
                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            BGNAnalytics.event(finalContext, EventPrefixes.getPrefix(false) + "_I_ALNRP_OT_click").send();
                                        }
                                    })
                                    .show();
                            BGNAnalytics.event(context, EventPrefixes.getPrefix(false) + "_I_ALNRP_show").send();
                        } else {
                            ToastHelper.makeText(context, R.string.opening_app_locker_please_wait, Toast.LENGTH_LONG)
                                    .show();

                            context.startActivity(lockerLaunchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            BGNAnalytics.event(context, EventPrefixes.getPrefix(false) + "_I_ALNRAO").send();
                        }
                    }
                } catch (Exception e) {
                }
                // Each side sets its own flag and then reads the other's, so the side that
                // finishes last calls finish. If both see both flags set, finish runs twice and
                // the second call's exception is swallowed.
                receiverDone.set(true);
                if (reloadDone.get()) {
                    try {
                        pendingResult.finish();
                    } catch (Exception e) {
                    }
                }
            }
            lockRequested.set(false);
        }

        /**
         * Same empty-list comparison as notifyLockedApps, followed by the shared-finish handshake
         * with handleNotReady.
         */
        private void notifyLockedAppsThenFinish(AtomicBoolean receiverDone, AtomicBoolean reloadDone, PendingResult pendingResult) {
            List<String> newLockedApps = new ArrayList<>();
            List<String> lockedApps = LockedAppsStore.getLockedApps();
            if (newLockedApps.size() != lockedApps.size() || !lockedApps.containsAll(newLockedApps)) {
                LockedAppsStore.replaceLockedApps(newLockedApps);
                if (listener != null)
                    listener.onLockedAppsChanged(newLockedApps);
                if (secondaryListener != null)
                    secondaryListener.onLockedAppsChanged(newLockedApps);
            }
            reloadDone.set(true);
            if (receiverDone.get()) {
                try {
                    pendingResult.finish();
                } catch (Exception e) {
                }
            }
        }

        @Override
        public void onReceive(Context context, @Nullable Intent intent) {
            // A switch on a null String throws, so a null intent or action is mapped to "" and
            // ignored.
            String action = getActionOrEmpty(intent);
            switch (action) {
                case "lockedapps.request":
                    PendingResult pendingResult = goAsync();
                    CollectionUtils.runAsync(() -> applyLockedAppsExtra(intent, pendingResult));
                    break;
                case "launcher.not.ready":
                    handleNotReady(intent, context);
                    break;
            }
        }

        private String getActionOrEmpty(@Nullable Intent intent) {
            return intent == null || intent.getAction() == null ? "" : intent.getAction();
        }
    }

    /**
     * The installed check logs an "I" or "NI" click event. When the locker is missing, its
     * download page is opened instead. When it is installed, the flag and the extra listener are
     * set, and an explicit broadcast carrying the package to lock goes to the locker's API
     * receiver. The answer arrives later through LockedAppsReceiver.
     */
    public static void requestLock(String lockThisApp, LockedAppsListener secondaryListener) {
        PackageChecks.checkInitialized(instance);
        boolean isInstalled = AppLockerLibrary.isAppLockerInstalled();
        BGNAnalytics.event(instance.getContext(), EventPrefixes.getPrefix(false) + "_" + (isInstalled ? "I" : "NI") + "_Lock_click").send();
        if (!AppLockerLibrary.isAppLockerInstalled()) {
            EventPrefixes.logEvent(EventPrefixes.getPrefix(false) + "_NI_ALLS");
            AppLockerLibrary.openAppLocker();
        } else {
            lockRequested.set(true);
            AppLockerLibrary.instance.secondaryListener = secondaryListener;

            Intent lockIntent = new Intent("launcher.request.lock");
            lockIntent.setComponent(new ComponentName("com.martianmode.applock", "com.martianmode.applock.engine.api.APIBroadcast"));
            lockIntent.putExtra("lockthisapp", lockThisApp);

            AppLockerLibrary.instance.getContext().sendBroadcast(lockIntent);
        }
    }

    /**
     * The stored list is loaded into the cache first, on the caller's thread, so isLocked has data
     * before the locker's reply arrives asynchronously.
     */
    public static void refreshLockedApps() {
        PackageChecks.checkInitialized(instance);
        LockedAppsStore.loadIntoCache(instance.appContext);

        CollectionUtils.runAsync(() -> requestLockedApps());
    }

    /**
     * Only the application context is kept, so the singleton does not hold onto an activity.
     */
    private AppLockerLibrary(Context context, LockedAppsListener listener) {
        this.appContext = context.getApplicationContext();
        this.listener = listener;
        initAppLocker(appContext, listener);
    }

    /**
     * An existing instance is kept unless forceRegister is set, and then the new listener is
     * ignored. A forced re-init unregisters the old receiver first, so two receivers are not left
     * registered. A reload runs in every case.
     */
    public static void init(Context context, LockedAppsListener listener, boolean forceRegister) {
        if (instance == null)
            instance = new AppLockerLibrary(context, listener);
        else if (forceRegister) {
            instance.unregisterReceiver();
            instance = new AppLockerLibrary(context, listener);
        }

        AppLockerLibrary.reloadLockedApps();
    }

    private void initAppLocker(Context context, LockedAppsListener lockedAppsListener) {
        LibraryBootstrap.initialize(context);
        boolean hasLockedAppsListener = lockedAppsListener != null;
        // The receiver is registered only when there is a listener to notify and the locker is
        // installed at init time.
        if (hasLockedAppsListener && checkInstalled(context)) registerReceiver();
    }


    public static boolean isAppLockerInstalled() {
        PackageChecks.checkInitialized(instance);
        return PackageChecks.isAppLockerInstalled(instance.appContext);
    }

    private static void notifyListener(List<String> lockedApps) {
        if (instance.listener != null) {
            instance.listener.onLockedAppsChanged(lockedApps);
        }
    }

    private static void clearLockedApps() {
        // The list is read before the store is cleared, and that earlier list is what reaches the
        // listener, on the main thread, and only if it was non-empty.
        List<String> lockedApps = LockedAppsStore.getLockedApps();
        LockedAppsStore.clearLockedApps();
        if (lockedApps.size() > 0) {
            CollectionUtils.runOnMainThread(() -> notifyListener(lockedApps));
        }
        Log.w("AppLockerLibrary", "AppLocker is not installed or removed, cleared database.");
    }

    private static void requestLockedApps() {
        if (AppLockerLibrary.isAppLockerInstalled()) {
            synchronized (AppLockerLibrary.class) {
                // An implicit "launcher.request" broadcast; the locker's reply arrives as
                // "lockedapps.request" with a comma-separated "lockedapps" extra.
                instance.appContext.sendBroadcast(new Intent("launcher.request"));
            }
        } else {
            CollectionUtils.runAsync(() -> clearLockedApps());
        }
    }

    public static void openAppLocker() {
        PackageChecks.checkInitialized(instance);
        synchronized (AppLockerLibrary.class) {
            // The page is opened only from the main thread; calls from other threads do nothing.
            if (isMainThread()) {
                instance.appContext.startActivity(new Intent(instance.appContext, BrowserActivity.class)
                        .setAction("com.martianmode.applock")
                        .putExtra("urlPrefix", "https://links.example/bl_icon_lock")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    private void registerReceiver() {
        // Unregistering first means repeated calls leave exactly one registration.
        unregisterReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("lockedapps.request");
        intentFilter.addAction("launcher.not.ready");
        // The app locker, another app, sends these, so the receiver is exported. From Android 14 a
        // registration without the flag throws.
        ContextCompat.registerReceiver(appContext, receiver, intentFilter, ContextCompat.RECEIVER_EXPORTED);
    }

    private void unregisterReceiver() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which this catch absorbs, so it is safe to call before the first registration.
            appContext.unregisterReceiver(receiver);
        } catch (Exception e) {
        }
    }

    private static String[] splitList(String splitThis, String splitBy) {
        // The separator is treated as a regular expression by String.split.
        return splitThis.split(splitBy);
    }

    public static boolean isLocked(String isThisLocked) {
        return LockedAppsStore.isLocked(isThisLocked);
    }

    public static void reloadLockedApps() {
        refreshLockedApps();
    }

    public static boolean checkInstalled(Context context) {
        return PackageChecks.isAppLockerInstalled(context);
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public interface LockedAppsListener {
        void onLockedAppsChanged(List<String> lockedApps);
    }

    private static boolean isMainThread() {
        // On a thread without a looper, myLooper is null, so this returns false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public Context getContext() {
        return appContext;
    }
}

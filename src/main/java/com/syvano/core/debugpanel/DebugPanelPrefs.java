/*
 * Holds the app's debug switches and the ways to reach the debug panel. initialize must run first:
 * it reads the debuggable flag, opens the shared preferences file, records per-key fallback values
 * and registers an exported receiver for three package-scoped broadcast actions. Boolean switches
 * are read from preferences, falling back to the recorded overrides. Writes go through
 * applyOverride, which tells BaseApplication when a value actually changes. The panel opens either
 * from a broadcast or after repeated taps on a bound Preference.
 */
package com.syvano.core.debugpanel;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;
import androidx.core.content.ContextCompat;
import androidx.preference.Preference;

import com.syvano.core.debugpanel.items.BaseDebugItem;
import com.syvano.core.BaseActivity;
import com.syvano.core.BaseApplication;
import com.syvano.core.LifecycleHost;
import com.syvano.core.LifecycleListener;
import com.valsalor.analyticsmodule.debugpanel.BGNDefaultPanelActivity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util2.CollectionUtils;
import util.GameLibrary;

public class DebugPanelPrefs {
    private static SharedPreferences prefs;
    private static boolean debugBuild;

    /**
     * Decoded once, at class load, from the hex literal by decodeHex.
     */
    static final String password = decodeHex("6b696e67627572676572");
    /**
     * isKeyEnabled honours these keys only when debugBuild is true; enabledKeys count in any
     * build.
     */
    static final List<String> debugOnlyKeys = CollectionUtils.listOf();
    static final List<String> enabledKeys = new ArrayList<>();
    static final List<BaseDebugItem<?>> panelItems = new ArrayList<>(0);

    private static final Map<String, Boolean> overrides = new HashMap<>();
    private static final String logTag = DebugPanelPrefs.class.getSimpleName();
    private static final AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Each byte array becomes a string that is appended to the package name to form a broadcast
     * action in initialize.
     */
    private static final byte[] activateActionSuffix = {95, 65, 67, 84, 73, 86, 65, 84, 69, 95, 84, 69, 83, 84, 95, 77, 79, 68, 69};
    private static final byte[] deactivateActionSuffix = {95, 68, 69, 65, 67, 84, 73, 86, 65, 84, 69, 95, 84, 69, 83, 84, 95, 77, 79, 68, 69};
    private static final byte[] openPanelActionSuffix = {95, 79, 80, 69, 78, 95, 68, 69, 66, 85, 71, 95, 80, 65, 78, 69, 76};
    private static Class<? extends BaseActivity> panelActivityClass = BGNDefaultPanelActivity.class;
    /**
     * Static, so every bound preference shares one tap counter.
     */
    private static int tapCount = 0;

    @SuppressLint("RestrictedApi")
    public static void bindPreference(LifecycleHost<?> host, Preference preference) {
        // Each new binding restarts the count, so taps made before it do not carry over.
        tapCount = 0;
        host.addLifecycleCallbacks(new LifecycleListener() {
            @Override
            public void onDestroy(@NonNull LifecycleHost owner) {
                // Removing the listener on destroy drops the listener's hold on host once that
                // host is gone.
                preference.setOnPreferenceClickListener(null);
            }
        });
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The 15th tap opens the panel and the counter goes back to zero, so 30 taps open
                // it twice.
                if (++tapCount >= 15) {
                    tapCount = 0;
                    openDebugPanelFromTap(host);
                }
                return true;
            }
        });
    }
    /**
     * Each pair of hex digits makes one byte: "4a" gives (4 << 4) + 10 = 74. An odd-length input
     * makes the last charAt(i+1) run past the end and throw.
     */
    private static String decodeHex(final String hex) {
        int l = hex.length();
        byte[] data = new byte[l / 2];
        for (int i = 0; i < l; i += 2) {
            data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                    + Character.digit(hex.charAt(i+1), 16));
        }
        try {
            // The catch is needed only because this String constructor declares a checked
            // exception for a charset name.
            return new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    private DebugPanelPrefs() {

    }

    public static void initialize(Context context) {
        // compareAndSet lets only the first caller run the setup; later calls, even with another
        // Context, do nothing.
        if(initialized.compareAndSet(false, true)) {
            int isDebugFlag = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE);
            // Until this line runs, prefs is null, so readOverride returns false and applyOverride
            // writes nothing.
            prefs = context.getSharedPreferences("com.valsalor.analyticsmodule.debug_preferences", Context.MODE_MULTI_PROCESS);

            debugBuild = isDebugFlag != 0;
            Log.i(logTag, "isDebug: " + isDebugFlag);

            // debugBuild has to be set first, because putDebugOverride records nothing while it is
            // false.
            putDebugOverride("show_ads", false);

            putDebugOverride("test_ads", !GameLibrary.isProductionMode());
            putDebugOverride("premium", false);

            // Register the receiver for broadcast activate/deactivate/open panel.
            String activateAction = context.getPackageName() + CollectionUtils.bytesToString(activateActionSuffix);
            String deactivateAction = context.getPackageName() + CollectionUtils.bytesToString(deactivateActionSuffix);
            String openPanelAction = context.getPackageName() + CollectionUtils.bytesToString(openPanelActionSuffix);
            IntentFilter filters = new IntentFilter(activateAction);
            filters.addAction(deactivateAction);
            filters.addAction(openPanelAction);
            // Sent from outside the app (adb), so the receiver is exported; from Android 14 a
            // registration without the flag throws.
            ContextCompat.registerReceiver(context, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context1, Intent intent) {
                    // A branch returns only after finding a BaseApplication. Without one, the
                    // intent falls through to the other checks, which cannot match the same
                    // action, and is ignored.
                    if(activateAction.equals(CollectionUtils.getActionOrEmpty(intent))) {
                        BaseApplication application = CollectionUtils.findContextInApp(context, BaseApplication.class);

                        if(application != null) {
                            // Each call persists the value and notifies the application only if
                            // the stored value changed.
                            applyOverride(application, "remote_config", true);
                            applyOverride(application, "test_ads", true);
                            return;
                        }
                    }
                    if(deactivateAction.equals(CollectionUtils.getActionOrEmpty(intent))) {
                        BaseApplication application = CollectionUtils.findContextInApp(context, BaseApplication.class);

                        if(application != null) {
                            applyOverride(application, "remote_config", false);
                            applyOverride(application, "test_ads", false);
                            return;
                        }
                    }
                    if(openPanelAction.equals(CollectionUtils.getActionOrEmpty(intent))) {
                        BaseApplication application = CollectionUtils.findContextInApp(context, BaseApplication.class);

                        if(application != null) {
                            BaseActivity activity = application.currentActivity();

                            if (activity != null) {
                                // Passes false for the extra, whereas the tap path passes true.
                                openDebugPanel(activity, false);
                                return;
                            }
                        }
                    }
                }
            }, filters, ContextCompat.RECEIVER_EXPORTED);
        }
    }

    public static boolean isRemoteConfigEnabled() {
        ensureInitialized();
        return readOverride("remote_config");
    }

    public static boolean isShowAdsEnabled() {
        ensureInitialized();
        return readOverride("show_ads");
    }

    private static Boolean readBoolean(String key, SharedPreferences prefs) {
        // A value stored under the key wins. Otherwise the fallback is looked up in overrides,
        // with debugBuild passed as the default.
        return prefs.getBoolean(key, CollectionUtils.getOrDefault(overrides, key, debugBuild));
    }

    private static void saveAndNotify(String key, boolean enabled, BaseApplication baseApplication, SharedPreferences prefs) {
        // The old value must be read before the write; reading it afterwards would always equal
        // enabled and suppress the notification.
        boolean old = readOverride(key);
        // apply() updates the in-memory preferences at once and writes the file in the background.
        prefs.edit().putBoolean(key, enabled).apply();
        if(old != enabled) {
            baseApplication.onDebugPropertyChanged(key, old, enabled);
        }
    }

    static void applyOverride(BaseApplication app, String key, boolean enabled) {
        ensureInitialized();
        CollectionUtils.runIfNonNull(prefs, p -> saveAndNotify(key, enabled, app, p));
    }

    public static void putDebugOverride(String key, boolean defaultValue) {
        ensureInitialized();
        // In release builds the map stays empty, so unstored keys fall back to debugBuild, which
        // is false.
        if(debugBuild) {
            overrides.put(key, defaultValue);
        }
    }

    private static void openDebugPanel(LifecycleHost<?> host, boolean ignoreTapCount) {
        // The extra's key comes from a byte array in BGNDebugPanelActivityHandler; the boolean
        // tells the panel whether it was opened by tapping.
        host.asContext().startActivity(new Intent(host.asContext(), panelActivityClass)
                .putExtra(CollectionUtils.bytesToString(BGNDebugPanelActivityHandler.showPanelExtraKey), ignoreTapCount));
    }

    private static void openDebugPanelFromTap(LifecycleHost<?> host) {
        openDebugPanel(host, true);
    }

    public static void registerPanelItem(BaseDebugItem<?> debugItem) {
        // No duplicate check: registering the same item twice lists it twice.
        panelItems.add(debugItem);
    }

    static boolean isDebugBuild() {
        return debugBuild;
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public static boolean isKeyEnabled(String key) {
        // TextUtils.isEmpty also covers null, so a null key returns false without touching the
        // lists.
        if(TextUtils.isEmpty(key))
            return false;
        return enabledKeys.contains(key) || (isDebugBuild() && debugOnlyKeys.contains(key));
    }

    public static boolean readOverride(String key) {
        // Read property from prefs.
        return CollectionUtils.mapIfNonNull(prefs, false, p -> readBoolean(key, p));
    }
    private static void ensureInitialized() {
        // Only reads the flag; nothing is enforced here.
        initialized.get();
    }
}

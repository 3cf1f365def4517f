/*
 * Keeps a subscription snapshot, an encoded state name and an encoded list of purchases, in a
 * private SharedPreferences file that the Android backup service copies and restores. init must
 * run first: it records the package name, decides whether backup is enabled, checks the manifest
 * backup key on a background task, opens the prefs and then wakes any thread blocked in
 * waitForPrefs through initLock. Readers and writers share the static prefs and editor under
 * prefsLock, and the onBackup and onRestore callbacks take the same lock so the file is not copied
 * while a write is in progress. Writes go through writePref, which commits on a background task
 * and then tells BackupManager the data changed; onRestoreFinished reopens the prefs so restored
 * values are read back.
 */
package com.valsalor.analyticsmodule;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.app.backup.RestoreObserver;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.android.billingclient.api.Purchase;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

public class BGNBackupAgent extends BackupAgentHelper {

    /**
     * Guards prefs and prefsEditor; every read, commit, backup and restore takes it.
     */
    private static final Object prefsLock = new Object();
    /**
     * Guards initializing and initialized, and is the monitor waitForPrefs waits on and init's
     * background task notifies.
     */
    private static final Object initLock = new Object();
    private static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    private static final Type purchaseListType = new TypeToken<List<PurchaseInfo>>() {
    }.getType();
    /**
     * In-memory cache of the Purchase::a values already stored, so addNewPurchases can return
     * without reading the prefs when nothing is new.
     */
    private static final Set<String> knownPurchaseTokens = Collections.synchronizedSet(new HashSet<>());
    /**
     * Set while a restore request is outstanding so notifyDataChanged issues at most one at a
     * time; restoreFinished clears it.
     */
    private static final AtomicBoolean restoreRequested = new AtomicBoolean(false);
    private static BackupState state = BackupState.UNKNOWN;
    /**
     * Stays empty until init runs, and every entry point returns early while it is empty.
     */
    private static String packageName = "";
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;
    private static boolean initializing = false;
    private static boolean initialized = false;
    private static boolean backupEnabled = false;
    private static boolean allowBackup = false;
    private static Application application;

    /**
     * Can be called repeatedly; only the first call that gets past the initLock guard does the
     * setup, but an Application context always refreshes application and allowBackup first.
     */
    @SuppressLint("CommitPrefEdits")
    static void init(Context context) {
        if (context instanceof Application) {
            BGNMessagingService.initialize(context);
            application = (Application) context;
            allowBackup = (application.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP) != 0;
        }

        // Checking and setting initializing under the same lock keeps two concurrent init calls
        // from both starting the background task.
        synchronized (initLock) {
            if (initializing || initialized) return;
            initializing = true;
            // Backup is enabled only when the context itself is a SubscriptionProvider reporting a
            // subscription; any other context leaves it false for the life of the process.
            backupEnabled = context instanceof SubscriptionProvider && ((SubscriptionProvider) context).isSubscribed();
        }

        // Resolves to the application context, so the stored package name and prefs are not tied
        // to an activity.
        Context finalContext = context.getApplicationContext() == context ? context : context.getApplicationContext();
        BGNBackupAgent.packageName = finalContext.getPackageName();

        if (prefs == null || prefsEditor == null) {
            // Runs the key check and prefs opening off the caller's thread; marking initialized
            // happens after it whether or not backup is enabled, so waiters are always released.
            AsyncUtils.runAsync(() -> {
                if (backupEnabled) {
                    synchronized (prefsLock) {
                        String backupKey = "";
                        boolean isMissing = false;
                        boolean hasValue = false;

                        // In debug builds the backup key must be present and set to "unused".
                        try {
                            final Bundle meta = finalContext.getPackageManager().getPackageInfo(finalContext.getPackageName(), PackageManager.GET_META_DATA).applicationInfo.metaData;
                            backupKey = meta.getString("com.google.android.backup.api_key", "");

                            // Worked cases: a missing or empty key gives isMissing true; the value
                            // "unused" gives both false; any other value gives hasValue true.
                            isMissing = TextUtils.isEmpty(backupKey);
                            hasValue = !isMissing && !"unused".equals(backupKey);

                            // Both flags survive only in debuggable builds, so release builds
                            // never reach either throw below.
                            isMissing = isMissing && BGNMessagingService.isDebuggable();
                            hasValue = hasValue && BGNMessagingService.isDebuggable();
                        } catch (Exception e) {
                            if (BGNMessagingService.isDebuggable())
                                BGNLogger.warn("BGNBackupAgent", "Exception while initializing backup agent.", e);
                            isMissing = false;
                            hasValue = false;
                        }

                        if (isMissing) {
                            throw new IllegalStateException("The application must contain the backup metadata key. For more information, check com.valsalor.analyticsmodule.BGNSubscriberBackupAgent. You can also disable the backup by overriding \"isBackupRequired\" in the BGNApplication class and returning false.");
                        } else if (hasValue) {
                            throw new IllegalArgumentException("The recent update regarding to Android Backup Service requires the \"unused\" value to be used. Please remove the metadata value in the AndroidManifest.xml of the project and let the library implement it.");
                        } else if (TextUtils.isEmpty(backupKey)) {
                            AsyncUtils.logException(new IllegalStateException("Backup key is not found in AndroidManifest, backup is disabled."));
                            backupEnabled = false;
                        }

                        // restore is false, so the file is only opened and no purchases are read.
                        openPrefs(finalContext, false);
                    }
                }

                // notifyAll wakes every thread parked in waitForPrefs; this block sits outside the
                // backupEnabled check so it runs even when backup is off.
                synchronized (initLock) {
                    initialized = true;
                    initializing = false;
                    initLock.notifyAll();
                }

                // requestBackup also asks once for a restore of earlier backed-up data.
                if (backupEnabled) {
                    requestBackup();
                }
            });
        }
    }

    /**
     * Replaces both the prefs and the editor under prefsLock; with restore true it reads the
     * purchases back, discarding the result, so its validation runs and clears stored data if an
     * entry fails to parse.
     */
    private static void openPrefs(Context context, boolean restore) {
        AsyncUtils.runAsync(() -> {
            synchronized (prefsLock) {
                prefs = context.getSharedPreferences("pref_subscription_data", Context.MODE_PRIVATE);
                prefsEditor = prefs.edit();

                if (restore) {
                    getPurchases();
                }
            }
        });
    }

    /**
     * Mirrors the manifest's allowBackup flag and stays false unless init received an Application.
     */
    public static boolean isBackupAllowed() {
        return allowBackup;
    }

    public static boolean isBackupEnabled() {
        return backupEnabled;
    }

    /**
     * Uses the agent's own base context because the agent can run in a process where init has not
     * opened the prefs.
     */
    private void reopenPrefs() {
        openPrefs(getBaseContext(), true);
    }

    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data,
                         ParcelFileDescriptor newState) throws IOException {
        BGNLogger.info("BGNBackupAgent", "Backup started.");
        // Holding prefsLock keeps a concurrent commit from changing the file while the helper
        // copies it.
        synchronized (prefsLock) {
            super.onBackup(oldState, data, newState);
        }
        BGNLogger.info("BGNBackupAgent", "Backup finished.");
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode,
                          ParcelFileDescriptor newState) throws IOException {
        BGNLogger.info("BGNBackupAgent", "Restore started.");
        // Holding prefsLock keeps readers from seeing the file while the helper overwrites it.
        synchronized (prefsLock) {
            super.onRestore(data, appVersionCode, newState);
        }
        BGNLogger.info("BGNBackupAgent", "Restore finished.");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers the helper that the superclass onBackup and onRestore dispatch to; the
        // "subscription_backup" key tags this helper's entries in the backup set, so changing it
        // would leave earlier backups unmatched.
        SharedPreferencesBackupHelper subscriptionHelper = new SharedPreferencesBackupHelper(getBaseContext(), "pref_subscription_data.xml");
        addHelper("subscription_backup", subscriptionHelper);
    }

    @Override
    public void onRestoreFinished() {
        super.onRestoreFinished();
        BGNLogger.info("BGNBackupAgent", "On restoration finished callback.");
        // The restored data is already on disk; reopening with restore true picks it up and
        // validates it.
        AsyncUtils.runAsync(this::reopenPrefs);
    }

    /**
     * Drops the write silently before init, when backup is off or before the editor exists; commit
     * is synchronous, which is why it runs on a background task.
     */
    private static void writePref(String key, String val) {
        if (TextUtils.isEmpty(packageName) || !backupEnabled || prefsEditor == null) {
            return;
        }

        AsyncUtils.runAsync(() -> {
            synchronized (prefsLock) {
                if (prefsEditor != null) {
                    prefsEditor.putString(key, val).commit();
                }
            }

            // Passes false so a write only schedules a backup and never starts a restore.
            notifyDataChanged(false);
        });
    }

    /**
     * Skips null and a state equal to the cached one; the encoded name is what getState later
     * decodes with Codec.
     */
    static void saveState(BackupState state) {
        if (TextUtils.isEmpty(packageName) || !backupEnabled || state == null || BGNBackupAgent.state == state)
            return;

        // Key "b" holds the encoded state name.
        AsyncUtils.runAsync(() -> {
            // Waiting first means writePref's null-editor check is not hit while init is still
            // opening the prefs.
            waitForPrefs();
            writePref("b", Codec.encode(state.name()));
        });
    }

    static void addPurchases(Collection<Purchase> purchases) {
        // Copies the caller's collection so later changes to it cannot affect the queued task.
        addNewPurchases(new ArrayList<>(purchases));
    }

    private static void addNewPurchases(List<Purchase> toAdd) {
        if (TextUtils.isEmpty(packageName) || !backupEnabled || toAdd.size() == 0)
            return;

        final Set<String> currPurch = knownPurchaseTokens;

        // Fast path: if every purchase's a() value is already cached, nothing is written; for
        // example with cache {x, y} and one purchase whose a() is x, it returns here.
        if (AsyncUtils.containsAllMapped(currPurch, toAdd, Purchase::a)) return;
        // Values are cached before the write is queued, so a repeated call while the write is
        // pending returns early.
        AsyncUtils.mapInto(toAdd, currPurch, Purchase::a);

        AsyncUtils.runAsync(() -> {
            // Reloads the stored list, appends the new purchases and saves the whole list; null
            // means backup is off or corrupt data was cleared, and then nothing is written.
            final List<Purchase> purchases = getPurchases();
            if (purchases != null) {
                purchases.addAll(toAdd);
                // Re-seeds the cache with every stored purchase, including ones that came from a
                // restore.
                AsyncUtils.mapInto(purchases, knownPurchaseTokens, Purchase::a);
            }

            if (purchases != null)
                savePurchases(purchases);
        });
    }

    /**
     * Removal matches on Purchase.equals; the cache entries are dropped both before queuing and
     * again after the reload.
     */
    static void removePurchases(Collection<Purchase> toRemove) {
        if (TextUtils.isEmpty(packageName) || !backupEnabled || toRemove.size() == 0)
            return;

        AsyncUtils.removeMapped(knownPurchaseTokens, toRemove, Purchase::a);

        AsyncUtils.runAsync(() -> {
            final List<Purchase> purchases = getPurchases();
            if (purchases != null) {
                purchases.removeAll(toRemove);
                AsyncUtils.removeMapped(knownPurchaseTokens, toRemove, Purchase::a);
            }

            if (purchases != null)
                savePurchases(purchases);
        });
    }

    public static void requestBackup() {
        // Passing true lets this call also request a one-time restore.
        AsyncUtils.runAsync(() -> notifyDataChanged(true));
    }

    private static void savePurchases(Collection<Purchase> purchases) {
        final List<PurchaseInfo> allInfo = new ArrayList<>();

        // Duplicates share both a() and h(); only originalJson and signature are kept per
        // purchase, which is all getPurchases needs to rebuild a Purchase.
        AsyncUtils.removeDuplicates(purchases, (p1, p2) -> p1.a().equals(p2.a()) && p1.h() == p2.h());
        AsyncUtils.mapInto(purchases, allInfo, p -> new PurchaseInfo(p.getOriginalJson(), p.getSignature()));

        // Key "a" holds the encoded JSON list of purchases.
        final String serialized = gson.toJson(allInfo);
        final String encoded = Codec.encode(serialized);

        waitForPrefs();
        writePref("a", encoded);
    }

    // Blocks a background caller until initialization has finished.
    private static void waitForPrefs() {
        // The main thread never blocks here: it returns at once even if init is pending, and in
        // debuggable builds logs a stack trace.
        if (AsyncUtils.isMainThread()) {
            if (BGNMessagingService.isDebuggable())
                BGNLogger.warn("BGNBackupAgent", "waitForPrefs called from main thread.", new Throwable());
            return;
        }

        // The unlocked check avoids taking the lock on the common path; it is repeated under the
        // lock before a single wait, and an interrupt ends the wait early.
        if (initializing && !initialized) {
            synchronized (initLock) {
                if (initializing && !initialized) {
                    try {
                        initLock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
    }

    /**
     * BackupManager.dataChanged only schedules a backup; any Throwable from the backup calls is
     * swallowed so callers never fail because of it.
     */
    private static void notifyDataChanged(boolean allowRestore) {
        try {
            BackupManager.dataChanged(packageName);
            if (allowRestore) {
                // getAndSet makes the check and the claim one step, so two callers cannot both
                // start a restore.
                if (application != null && !restoreRequested.getAndSet(true)) {
                    new BackupManager(application).requestRestore(new RestoreObserver() {
                        @Override
                        public void restoreStarting(int numPackages) {
                            super.restoreStarting(numPackages);
                            BGNLogger.info("BGNBackupAgent", AsyncUtils.format("Backup restore is starting with number of packages: %d", numPackages));
                        }

                        @Override
                        public void onUpdate(int nowBeingRestored, String currentPackage) {
                            super.onUpdate(nowBeingRestored, currentPackage);
                            BGNLogger.info("BGNBackupAgent", AsyncUtils.format("Backup restore onUpdate called with state %1$d on package: %2$s", nowBeingRestored, currentPackage));
                        }

                        @Override
                        public void restoreFinished(int error) {
                            super.restoreFinished(error);
                            // Clearing the flag lets a later requestBackup ask for a restore
                            // again; error 0 means success.
                            restoreRequested.set(false);
                            BGNLogger.info("BGNBackupAgent", AsyncUtils.format("Restore finished, success: %s", error == 0));
                        }
                    });
                } else {
                    BGNLogger.info("BGNBackupAgent", "Backup restore is already called and in progress.");
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Wipes both keys in one commit and schedules a backup so the cleared state replaces the old
     * copy.
     */
    private static void clearPrefs() {
        if (TextUtils.isEmpty(packageName) || !backupEnabled || prefsEditor == null)
            return;

        AsyncUtils.runAsync(() -> {
            synchronized (prefsLock) {
                prefsEditor.clear().commit();
            }
            notifyDataChanged(false);
        });
    }

    /**
     * The token cache is cleared synchronously, while the prefs are cleared on a background task
     * after init has finished.
     */
    static void clearAll() {
        if (TextUtils.isEmpty(packageName) || !backupEnabled)
            return;

        knownPurchaseTokens.clear();
        waitForPrefs();
        clearPrefs();
    }

    /**
     * Returns UNKNOWN when disabled, before init or when nothing is stored; otherwise decodes key
     * "b" and applies the purchase with the largest d().
     */
    static BackupState getState() {
        if (TextUtils.isEmpty(packageName) || !backupEnabled)
            return BackupState.UNKNOWN;

        waitForPrefs();
        final String stateStr;
        synchronized (prefsLock) {
            stateStr = prefs.getString("b", "");
        }
        if (TextUtils.isEmpty(stateStr))
            return BackupState.UNKNOWN;

        final BackupState state = BackupState.valueOf(Codec.decode(stateStr));
        final List<Purchase> purchases = getPurchases();
        if (purchases != null && purchases.size() > 0) {
            Collections.sort(purchases, new Comparator<Purchase>() {
                @Override
                public int compare(Purchase o1, Purchase o2) {
                    // Ascending by d(), so the last element is the newest; for d values 5, 9 and 7
                    // the order becomes 5, 7, 9 and the purchase with 9 is applied.
                    return Long.compare(o1.d(), o2.d());
                }
            });

            state.applyPurchase(purchases.get(purchases.size() - 1));
        }

        return state;
    }

    /**
     * Returns null when disabled, before init or after corrupt data was cleared, and an empty list
     * when nothing is stored; callers must tell these apart.
     */
    static List<Purchase> getPurchases() {
        if (TextUtils.isEmpty(packageName) || !backupEnabled)
            return null;

        waitForPrefs();

        final List<Purchase> purchases = new ArrayList<>();
        final String purchasesStr;

        synchronized (prefsLock) {
            purchasesStr = prefs.getString("a", "");
        }

        if (TextUtils.isEmpty(purchasesStr)) {
            return purchases;
        }

        final String json = Codec.decode(purchasesStr);
        final List<PurchaseInfo> purchaseInfoList = gson.fromJson(json, purchaseListType);
        final List<PurchaseInfo> deserialized = purchaseInfoList == null ? new ArrayList<>() : purchaseInfoList;

        // The LinkedHashSet keeps the stored order; an entry whose JSON fails to parse maps to
        // null.
        AsyncUtils.mapInto(new LinkedHashSet<>(deserialized), purchases, info -> {
            try {
                return new Purchase(info.originalJson, info.signature);
            } catch (JSONException e) {
                BGNLogger.error("BGNBackupAgent", "Error while parsing subscription info.", e);
            }
            return null;
        });

        // A corrupt entry invalidates the whole stored list.
        if (purchases.contains(null)) {
            clearAll();
            return null;
        }

        // Duplicates here share a() and i().
        AsyncUtils.removeDuplicates(purchases, (p1, p2) -> p1.a().equals(p2.a()) && p1.i() == p2.i());
        return purchases;
    }

    public static boolean hasPurchases() {
        final List<Purchase> purchases = getPurchases();
        // Treats null, meaning disabled or cleared, the same as an empty list.
        return purchases != null && purchases.size() > 0;
    }

    @Keep
    private static class PurchaseInfo {
        @Expose
        @SerializedName("originalJson")
        private String originalJson;

        @Expose
        @SerializedName("signature")
        private String signature;

        public PurchaseInfo(String json, String sig) {
            originalJson = json;
            signature = sig;
        }

        @Override
        public String toString() {
            // Uses the same Gson, so the output matches the stored JSON form.
            return gson.toJson(this);
        }
    }
}

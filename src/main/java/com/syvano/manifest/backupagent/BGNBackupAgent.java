/*
 * Keeps a purchase list, a plan name and a product-id set in one SharedPreferences file, and
 * registers that file with Android's key/value backup so it can be saved and restored. init
 * records the package name and whether backup is enabled, then validateBackupKey runs on a
 * background thread: it checks the manifest metadata, opens the preferences and releases threads
 * blocked in waitForPrefs. Public add, remove and set calls update in-memory state at once and
 * hand an encoded write to runAsync, where savePref commits it and calls
 * BackupManager.dataChanged. prefsLock guards the file and the backup callbacks, prefsReadyLock
 * guards the startup flags, and productIdsLock guards the cached id set.
 */
package com.syvano.manifest.backupagent;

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
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.android.billingclient.api.Purchase;
import com.syvano.analytics.CrashlyticsLogger;
import com.syvano.core.ToggleableCheck;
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

import billing.SubscriptionPlan;

import org.json.JSONException;

import app.util2.Logger;
import app.util2.CollectionUtils;

import encoding.StringCodec;
import api.GsonHolder;

/**
 * The system instantiates this class as the backup agent, while every static member is driven by
 * the app process through init; the two sides meet only in the preferences file and prefsLock.
 */
public class BGNBackupAgent extends BackupAgentHelper {
    private static final String TAG = "BGNBackupAgent";
    /**
     * Keys inside SP_FILE_NAME for the encoded purchase list, the encoded plan name and the
     * encoded product-id set.
     */
    private static final String SP_KEY_JSON = "a";
    private static final String SP_KEY_PLAN = "b";
    private static final String SP_KEY_PRODUCT_ID = "c";
    /**
     * SharedPreferencesBackupHelper stores the file under this key, and restored data is routed
     * back to a helper by the same key, so it has to stay stable.
     */
    private static final String BACKUP_AGENT_HELPER_KEY = "subscription_backup";
    private static final String SP_FILE_NAME = "pref_subscription_data";
    private static final String SP_SUBSCRIPTION_DATA_FILE = SP_FILE_NAME + ".xml";
    /**
     * prefsLock serializes access to prefs and the editor; prefsReadyLock carries the wait/notify
     * for startup; productIdsLock carries the wait/notify for cachedProductIds.
     */
    private static final Object prefsLock = new Object();
    private static final Object prefsReadyLock = new Object();
    private static final Object productIdsLock = new Object();
    private static final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
    private static final Type purchaseListType = new TypeToken<List<PurchaseInfo>>() {
    }.getType();
    /**
     * The a() values already handed to the store; putSubscriptions returns early when all incoming
     * values are in here, and the remove and clear paths keep it in step.
     */
    private static final Set<String> purchaseTokens = Collections.synchronizedSet(new HashSet<>());
    /**
     * True from a restore request until restoreFinished; getAndSet keeps at most one request
     * outstanding.
     */
    private static final AtomicBoolean restoreInProgress = new AtomicBoolean(false);
    private static Application app;
    /**
     * Assigned by loadPrefs on a background task and null before that, which is why
     * queueBackupWrite and savePref test the editor.
     */
    private static SharedPreferences prefs;
    private static SharedPreferences.Editor prefsEditor;
    /**
     * In-memory only and used solely by setCurrentPlan to skip repeats; starts at the default
     * plan.
     */
    private static SubscriptionPlan currentPlan = SubscriptionPlan.defaultPlan();
    /**
     * Empty until init; canBackup and setCurrentPlan treat an empty value as not started.
     */
    private static String packageName = "";
    /**
     * Null until loadProductIds succeeds; getProductIds waits on productIdsLock while it is null.
     */
    private static Set<String> cachedProductIds;
    /**
     * initializing is set by init and prefsLoaded by validateBackupKey; waitForPrefs blocks only
     * while the first is true and the second false.
     */
    private static boolean initializing = false;
    private static boolean prefsLoaded = false;
    /**
     * Starts from ToggleableCheck in init; validateBackupKey clears it when the manifest key is
     * empty.
     */
    private static boolean backupEnabled = false;
    /**
     * Mirrors FLAG_ALLOW_BACKUP from the application info; read only through isAppFlagSet.
     */
    private static boolean appFlagSet = false;

    @Keep
    private static class PurchaseInfo {
        @SerializedName("originalJson")
        @Expose
        private String originalJson;

        @SerializedName("signature")
        @Expose
        private String signature;

        public PurchaseInfo(@NonNull String originalJson,
                            @NonNull String signature) {
            this.originalJson = originalJson;
            this.signature = signature;
        }

        @NonNull
        @Override
        public String toString() {
            // Uses the Expose-only gson, so the output matches what saveSubscriptions stores.
            return gson.toJson(this);
        }
    }

    /**
     * Returns null when the Purchase constructor rejects the stored JSON; getSubscriptions treats
     * any null as a corrupt store and clears it.
     */
    @Nullable
    private static Purchase toPurchase(@NonNull PurchaseInfo info) {
        try {
            return new Purchase(info.originalJson, info.signature);
        } catch (JSONException e) {
            Logger.error(TAG, "Error while parsing subscription info.", e);
            return null;
        }
    }

    /**
     * Two purchases count as one on read when a() is equal and i() is equal.
     */
    private static boolean isSameSubscriptionTime(@NonNull Purchase p1, @NonNull Purchase p2) {
        return p1.a().equals(p2.a()) && p1.i() == p2.i();
    }

    /**
     * Runs once on a background thread from init. In debuggable builds it throws when the manifest
     * key is missing or holds any value but "unused"; in other builds an empty key is only
     * reported and backup is switched off. It then marks preferences ready, wakes waiters,
     * requests a restore if backup is still on and loads product ids.
     */
    private static void validateBackupKey(@NonNull Context context) {
        if (canBackup()) {
            synchronized (prefsLock) {
                boolean throwException = false;
                boolean throwExceptionBackup2 = false;
                String key = "";

                try {
                    ApplicationInfo applicationInfo = context.getPackageManager()
                            .getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).applicationInfo;
                    // Defaulting to "" means a missing entry behaves like an empty one. Example:
                    // no entry gives "" and, in a debuggable build, IllegalStateException;
                    // "unused" sets neither flag; any other text gives IllegalArgumentException.
                    key = applicationInfo.metaData.getString("com.google.android.backup.api_key", "");
                    if (TextUtils.isEmpty(key)) {
                        if (CollectionUtils.isDebuggable()) {
                            throwException = true;
                        }
                    } else if (!"unused".equals(key)) {
                        if (CollectionUtils.isDebuggable()) {
                            throwExceptionBackup2 = true;
                        }
                    }
                } catch (Exception e) {
                    // Any lookup failure leaves key empty, so below backup is disabled as for a
                    // missing key; the warning is logged only in debuggable builds.
                    if (CollectionUtils.isDebuggable()) {
                        Logger.warn(TAG, "Exception while initializing backup agent.", e);
                    }
                }

                if (throwException) {
                    throw new IllegalStateException("The application must contain the backup metadata key. For more information, check com.syvano.manifest.backupagent.BGNBackupAgent. You can also disable the backup by overriding \"isBackupRequired\" in the BGNApplication class and returning false.");
                }

                if (throwExceptionBackup2) {
                    throw new IllegalArgumentException("The recent update regarding to Android Backup Service requires the \"unused\" value to be used. Please remove the metadata value in the AndroidManifest.xml of the project and let the library implement it.");
                }

                // Reached outside debuggable builds with an empty key; clearing backupEnabled
                // makes canBackup false, so every store method becomes a no-op.
                if (TextUtils.isEmpty(key)) {
                    CrashlyticsLogger.logException(new IllegalStateException("Backup key is not found in AndroidManifest, backup is disabled."));
                    backupEnabled = false;
                }

                // shouldReload is false, so the file is opened without re-reading the purchase
                // list.
                loadPrefsAsync(context, false);
            }
        }

        // Runs even when canBackup is false, so threads waiting in waitForPrefs are released once
        // this task gets here.
        synchronized (prefsReadyLock) {
            prefsLoaded = true;
            initializing = false;
            prefsReadyLock.notifyAll();
        }

        if (backupEnabled) {
            requestRestoreAsync();
        }

        // Fills cachedProductIds and wakes any getProductIds caller waiting for it.
        ensureProductIds();
    }

    /**
     * Assigns prefs and one shared editor under prefsLock; with shouldReload, as after a restore,
     * it also reads the purchase list, which clears the store if an entry no longer parses.
     */
    private static void loadPrefs(@NonNull Context context, boolean shouldReload) {
        synchronized (prefsLock) {
            prefs = context.getSharedPreferences(SP_FILE_NAME, 0);
            prefsEditor = prefs.edit();
            if (shouldReload) {
                getSubscriptions();
            }
        }
    }

    /**
     * Commits synchronously under prefsLock, so onBackup never copies the file mid-write, then
     * signals dataChanged outside the lock without asking for a restore.
     */
    private static void savePref(@NonNull String key, @Nullable String value) {
        synchronized (prefsLock) {
            if (prefsEditor != null) {
                prefsEditor.putString(key, value).commit();
            }
        }
        requestBackupRestore(false);
    }

    /**
     * Stores the encoded name(); getCurrentPlan reverses this with valueOf after decoding.
     */
    private static void backupPlan(@NonNull SubscriptionPlan plan) {
        waitForPrefs();
        queueBackupWrite(SP_KEY_PLAN, StringCodec.encode(plan.name()));
    }

    /**
     * Appends without removing repeats; saveSubscriptions drops them before writing. Re-adding
     * every a() keeps purchaseTokens covering the stored list as well as the new entries.
     */
    private static void mergeSubscriptions(@NonNull List<Purchase> subscriptions) {
        List<Purchase> savedSubscriptions = getSubscriptions();
        savedSubscriptions.addAll(subscriptions);
        CollectionUtils.transformInto(savedSubscriptions, purchaseTokens, Purchase::a);
        saveSubscriptions(savedSubscriptions);
    }

    /**
     * Reads, edits and rewrites the whole stored list, and trims purchaseTokens again for the
     * removed purchases.
     */
    private static void removeLocalSubscriptions(@NonNull Collection<Purchase> subscriptions) {
        List<Purchase> mutatedSubscriptions = getSubscriptions();
        if (mutatedSubscriptions != null) {
            mutatedSubscriptions.removeAll(subscriptions);
            CollectionUtils.removeMappedSafe(purchaseTokens, subscriptions, Purchase::a);
        }
        if (mutatedSubscriptions != null) {
            saveSubscriptions(mutatedSubscriptions);
        }
    }

    @NonNull
    private static PurchaseInfo toPurchaseInfo(@NonNull Purchase purchase) {
        return new PurchaseInfo(purchase.getOriginalJson(), purchase.getSignature());
    }

    /**
     * Write-side equality: equal a() and equal h(); reads use isSameSubscriptionTime instead.
     */
    private static boolean isSameSubscriptionState(@NonNull Purchase p1, @NonNull Purchase p2) {
        return p1.a().equals(p2.a()) && p1.h() == p2.h();
    }

    /**
     * Drops the write silently when backup is off or the editor is not open yet; otherwise
     * savePref runs on a background task, so callers return before the commit.
     */
    private static void queueBackupWrite(@NonNull String key, @Nullable String value) {
        if (!canBackup() || prefsEditor == null) return;
        CollectionUtils.runAsync(() -> savePref(key, value));
    }

    /**
     * Cheap check on the caller's thread. Example: tokens {t1}, incoming [t1, t2] is not fully
     * known, so tokens become {t1, t2} and a merge is queued; a later call with [t2] returns here.
     */
    private static void putSubscriptions(@NonNull List<Purchase> subscriptions) {
        if (!canBackup() || subscriptions.size() == 0) return;
        Set<String> tokens = purchaseTokens;
        if (CollectionUtils.containsAllMappedSafe(tokens, subscriptions, Purchase::a)) return;
        if (CollectionUtils.isDebuggable()) {
            Log.w(TAG, "putSubscriptions: Called.", new Throwable());
        }
        // Tokens are added before the asynchronous merge, so a repeat call made right after is
        // skipped.
        CollectionUtils.transformInto(subscriptions, tokens, Purchase::a);
        CollectionUtils.runAsync(() -> mergeSubscriptions(subscriptions));
    }

    /**
     * Writes only when the stored set lacks at least one incoming id, and writes the union.
     * Example: stored {x}, incoming {x, y} writes {x, y}; incoming {x} writes nothing. ids is the
     * cached set itself, so the cache update also lands in it.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static void addProductIds(@NonNull Collection<Purchase> products) {
        Set<String> ids = loadProductIds();
        if (ids == null || !CollectionUtils.containsAllMappedSafe(ids, products, Purchase::a)) {
            Set<String> newIds = new HashSet<>();
            CollectionUtils.transformInto(products, newIds, Purchase::a);
            if (ids != null) newIds.addAll(ids);
            queueBackupWrite(SP_KEY_PRODUCT_ID, StringCodec.encode(GsonHolder.gson.toJson(newIds)));
            if (cachedProductIds != null) {
                cachedProductIds.addAll(newIds);
            }
        }
    }

    /**
     * Removes only when every incoming id is present; a partial overlap leaves the set unchanged,
     * and nothing is written if no set could be loaded. An emptied set is stored as "", which
     * loadProductIds reads back as an empty set.
     */
    public static void removeProductIds(@NonNull Collection<Purchase> products) {
        Set<String> ids = loadProductIds();
        if (ids == null || CollectionUtils.containsAllMappedSafe(ids, products, Purchase::a)) {
            Set<String> removeIds = new HashSet<>();
            CollectionUtils.transformInto(products, removeIds, Purchase::a);
            if (ids != null) {
                ids.removeAll(removeIds);
                queueBackupWrite(SP_KEY_PRODUCT_ID, ids.isEmpty() ? "" : StringCodec.encode(GsonHolder.gson.toJson(ids)));
                if (cachedProductIds != null) {
                    cachedProductIds.removeAll(removeIds);
                }
            }
        }
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static void addSubscriptions(@NonNull Collection<Purchase> subscriptions) {
        // Copying into a new list gives the asynchronous merge its own list instead of the
        // caller's collection.
        putSubscriptions(new ArrayList<>(subscriptions));
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static void removeSubscriptions(@NonNull Collection<Purchase> subscriptions) {
        // Tokens are dropped at once so an immediate re-add is not skipped; the stored list is
        // rewritten later on a background task.
        if (!canBackup() || subscriptions.size() == 0) return;
        if (CollectionUtils.isDebuggable()) {
            Log.w(TAG, "removeSubscriptions: Called.", new Throwable());
        }
        CollectionUtils.removeMappedSafe(purchaseTokens, subscriptions, Purchase::a);

        CollectionUtils.runAsync(() -> removeLocalSubscriptions(subscriptions));
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static void setCurrentPlan(SubscriptionPlan plan) {
        // Ignored before init and for null; a plan equal by reference to the current one is not
        // written again.
        if (TextUtils.isEmpty(packageName)) return;
        if (plan != null && currentPlan != plan) {
            currentPlan = plan;
            CollectionUtils.runAsync(() -> backupPlan(plan));
        }
    }

    /**
     * Removes repeats in place, converts to PurchaseInfo, serializes and encodes; the result
     * replaces the whole value under SP_KEY_JSON.
     */
    private static void saveSubscriptions(@NonNull Collection<Purchase> subscriptions) {
        List<PurchaseInfo> serializableList = new ArrayList<>();
        CollectionUtils.distinctInPlace(subscriptions, BGNBackupAgent::isSameSubscriptionState);
        CollectionUtils.transformInto(subscriptions, serializableList, BGNBackupAgent::toPurchaseInfo);
        String json = StringCodec.encode(gson.toJson(serializableList));
        waitForPrefs();
        queueBackupWrite(SP_KEY_JSON, json);
    }

    /**
     * On the main thread it never waits and only warns in debuggable builds. If init has not run,
     * initializing is false and it returns at once. An interrupt ends the wait early without
     * rethrowing.
     */
    private static void waitForPrefs() {
        if (CollectionUtils.isMainThread()) {
            if (CollectionUtils.isDebuggable()) {
                Logger.warn(TAG, "waitForPrefs called from main thread.", new Throwable());
            }
            return;
        }
        // The unlocked test skips the lock once ready; repeating it under the lock ensures a
        // notifyAll sent between the test and wait() is not missed.
        if (initializing && !prefsLoaded) {
            synchronized (prefsReadyLock) {
                if (initializing && !prefsLoaded) {
                    try {
                        prefsReadyLock.wait();
                    } catch (InterruptedException ignored) {
                    }
                }
            }
        }
    }

    /**
     * Must run before any store method, since canBackup is false until packageName is set. Only
     * the first call gets past the flag check, though the Application fields above are refreshed
     * on every call.
     */
    @SuppressLint("CommitPrefEdits")
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static void init(@NonNull Context context) {
        if (context instanceof Application) {
            CollectionUtils.initDebuggableFlag(context);
            app = (Application) context;
            appFlagSet = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP) != 0;
        }

        synchronized (prefsReadyLock) {
            if (initializing || prefsLoaded) {
                return;
            }
            initializing = true;
            // Backup is on unless the context implements ToggleableCheck and reports it disabled.
            backupEnabled = !(context instanceof ToggleableCheck) || ((ToggleableCheck) context).isEnabled();
        }

        // Makes the context captured by the background task the application context.
        if (context.getApplicationContext() != context) {
            context = context.getApplicationContext();
        }

        packageName = context.getPackageName();

        if (prefs == null || prefsEditor == null) {
            Context finalContext = context;
            CollectionUtils.runAsync(() -> validateBackupKey(finalContext));
        }

        boolean prefsAreLoaded;
        synchronized (prefsReadyLock) {
            prefsAreLoaded = prefsLoaded;
        }
        // On the first call prefsLoaded is still false here, since validation runs asynchronously,
        // so validateBackupKey loads the product ids instead.
        if (prefsAreLoaded) {
            ensureProductIds();
        }
    }

    /**
     * Always signals dataChanged; with restore set and an Application known, it starts a restore
     * unless one is pending. Every Throwable is swallowed, so callers never see backup failures.
     */
    private static void requestBackupRestore(boolean restore) {
        try {
            BackupManager.dataChanged(packageName);
            if (restore) {
                if (app != null && !restoreInProgress.getAndSet(true)) {
                    new BackupManager(app).requestRestore(new RestoreObserver() {
                        @Override
                        public void onUpdate(int nowBeingRestored, String currentPackage) {
                            super.onUpdate(nowBeingRestored, currentPackage);
                            Logger.log(TAG, CollectionUtils.format("Backup restore onUpdate called with state %1$d on " +
                                    "package: %2$s", nowBeingRestored, currentPackage));
                        }

                        @Override
                        public void restoreFinished(int error) {
                            super.restoreFinished(error);
                            // Clearing the flag lets a later requestRestore start a new restore.
                            restoreInProgress.set(false);
                            // 0 means the restore succeeded
                            Logger.log(TAG, CollectionUtils.format("Restore finished, success: %s", error == 0));
                        }

                        @Override
                        public void restoreStarting(int numPackages) {
                            super.restoreStarting(numPackages);
                            Logger.log(TAG, CollectionUtils.format("Backup restore is starting with number of packages: %d", numPackages));
                        }
                    });
                } else {
                    Logger.log(TAG, "Backup restore is already called and in progress.");
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Passing null to putString removes the key, so getSubscriptions then finds "" and returns an
     * empty list.
     */
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static void clearSubscriptions() {
        if (!canBackup()) return;

        if (CollectionUtils.isDebuggable()) {
            Log.w(TAG, "clearSubscribeInformation: Called.", new Throwable());
        }
        purchaseTokens.clear();
        waitForPrefs();
        queueBackupWrite(SP_KEY_JSON, null);
    }

    @SuppressWarnings("unused")
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static Set<String> getProductIds() {
        if (!CollectionUtils.isMainThread()) {
            synchronized (productIdsLock) {
                if (cachedProductIds == null) {
                    try {
                        productIdsLock.wait();
                    } catch (InterruptedException e) {
                        return null;
                    }
                }
            }
        }
        return cachedProductIds;
    }

    /**
     * Loads once. A missing or empty stored value gives an empty set, and decoded JSON is parsed
     * into a new set. If decoding gives "" or parsing fails, the cache stays null so the next call
     * tries again; waiters are woken either way.
     */
    private static Set<String> loadProductIds() {
        synchronized (productIdsLock) {
            if (cachedProductIds == null) {
                waitForPrefs();
                String jsonString = prefs.getString(SP_KEY_PRODUCT_ID, "");
                if (!TextUtils.isEmpty(jsonString)) {
                    jsonString = StringCodec.decode(jsonString);
                    if (!TextUtils.isEmpty(jsonString)) {
                        try {
                            Set<String> loadedIds = GsonHolder.gson.fromJson(jsonString, new TypeToken<Set<String>>() {
                            }.getType());
                            // Copying into a HashSet keeps the cache mutable whatever set class
                            // Gson returned.
                            cachedProductIds = new HashSet<>();
                            cachedProductIds.addAll(loadedIds);
                        } catch (Exception ignored) {
                        }
                    }
                } else {
                    cachedProductIds = new HashSet<>();
                }
                productIdsLock.notifyAll();
            }
            return cachedProductIds;
        }
    }

    @SuppressWarnings("unused")
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static SubscriptionPlan getCurrentPlan() {
        if (!canBackup()) return SubscriptionPlan.defaultPlan();
        waitForPrefs();
        String planString;
        synchronized (prefsLock) {
            planString = prefs.getString(SP_KEY_PLAN, "");
        }
        if (!TextUtils.isEmpty(planString)) {
            SubscriptionPlan foundPlan = SubscriptionPlan.valueOf(StringCodec.decode(planString));
            List<Purchase> subscriptions = getSubscriptions();
            if (subscriptions != null && subscriptions.size() > 0) {
                // Sorts ascending by d(), so the last element has the largest. Example: d() values
                // 5, 9, 7 sort to 5, 7, 9 and the purchase with 9 is used.
                Collections.sort(subscriptions, new Comparator<Purchase>() {
                    @Override
                    public int compare(Purchase purchase, Purchase otherPurchase) {
                        return (int) (purchase.d() - otherPurchase.d());
                    }
                });
                foundPlan.withPurchase(subscriptions.get(subscriptions.size() - 1));
            }
            return foundPlan;
        }
        return SubscriptionPlan.defaultPlan();
    }

    @NonNull
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public static List<Purchase> getSubscriptions() {
        if (!canBackup()) {
            if (CollectionUtils.isDebuggable()) {
                Log.w(TAG, "getSubscriptions: Returning empty list from condition 1.");
            }
            return Collections.emptyList();
        }
        waitForPrefs();
        List<Purchase> finalList = new ArrayList<>();
        String jsonString;
        synchronized (prefsLock) {
            jsonString = prefs.getString(SP_KEY_JSON, "");
        }
        if (TextUtils.isEmpty(jsonString)) {
            if (CollectionUtils.isDebuggable()) {
                Log.w(TAG, "getSubscriptions: Returning empty list from condition 2.");
            }
            return finalList;
        }

        // A null parse result, as for empty JSON, is treated as an empty list.
        List<PurchaseInfo> parsedList = gson.fromJson(StringCodec.decode(jsonString), purchaseListType);
        if (parsedList == null) {
            parsedList = new ArrayList<>();
        }
        // The LinkedHashSet keeps the stored order while each entry is converted through
        // toPurchase.
        CollectionUtils.transformInto(new LinkedHashSet<>(parsedList), finalList, BGNBackupAgent::toPurchase);
        // One unparseable entry discards the whole store; clearing removes the key, so later reads
        // return empty without parsing again.
        if (finalList.contains(null)) {
            if (CollectionUtils.isDebuggable()) {
                Log.w(TAG, "getSubscriptions: Returning empty list from condition 3.");
            }
            clearSubscriptions();
            return Collections.emptyList();
        }

        // Read-side removal of repeats by a() and i().
        CollectionUtils.distinctInPlace(finalList, BGNBackupAgent::isSameSubscriptionTime);

        if (finalList.size() == 0) {
            if (CollectionUtils.isDebuggable()) {
                Log.w(TAG, "getSubscriptions: Returning empty list from condition 4.");
            }
        }

        return finalList;
    }

    public static boolean hasSubscriptions() {
        List<Purchase> subscriptions = getSubscriptions();
        return subscriptions != null && subscriptions.size() > 0;
    }

    /**
     * Holding prefsLock keeps savePref's commit and the helper's copy of the file from
     * interleaving.
     */
    @Override
    public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState)
            throws IOException {
        Logger.log(TAG, "Backup started.");
        synchronized (prefsLock) {
            super.onBackup(oldState, data, newState);
        }
        Logger.log(TAG, "Backup finished.");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers the preferences file by its name without the .xml suffix, as
        // SharedPreferencesBackupHelper expects.
        addHelper(BACKUP_AGENT_HELPER_KEY, new SharedPreferencesBackupHelper(getBaseContext(), SP_FILE_NAME));
    }

    @Override
    public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
        Logger.log(TAG, "Restore started.");
        synchronized (prefsLock) {
            super.onRestore(data, appVersionCode, newState);
        }
        Logger.log(TAG, "Restore finished.");
    }

    @Override
    public void onRestoreFinished() {
        super.onRestoreFinished();
        Logger.log(TAG, "On restoration finished callback.");
        // Reloads off the callback thread: reopens prefs and re-reads the restored purchase list.
        CollectionUtils.runAsync(this::reloadPrefs);
    }

    private void reloadPrefs() {
        loadPrefsAsync(getBaseContext(), true);
    }

    private static void requestRestore() {
        requestBackupRestore(true);
    }

    /**
     * Runs requestBackupRestore(true) on a background task, so callers never block on
     * BackupManager.
     */
    public static void requestRestoreAsync() {
        CollectionUtils.runAsync(BGNBackupAgent::requestRestore);
    }

    private static void loadPrefsAsync(@NonNull Context context, boolean shouldReload) {
        CollectionUtils.runAsync(() -> loadPrefs(context, shouldReload));
    }

    /**
     * Called for its side effect of filling the cache; the returned set is ignored.
     */
    private static void ensureProductIds() {
        loadProductIds();
    }

    public static boolean isRestoring() {
        return restoreInProgress.get();
    }

    public static boolean isAppFlagSet() {
        return appFlagSet;
    }

    public static boolean isBackupEnabled() {
        return backupEnabled;
    }

    /**
     * True only after init has set packageName and while backup is enabled.
     */
    private static boolean canBackup() {
        return !TextUtils.isEmpty(packageName) && backupEnabled;
    }
}

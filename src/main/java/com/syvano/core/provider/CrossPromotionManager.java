/*
 * Tracks which of the apps in targetPackages most recently left a row naming this app in its
 * CPProvider table. saveRecord writes such a row into this app's own provider for a package that
 * is not installed. findBestTarget later reads every other listed provider, keeps the newest row
 * naming this app, saves that provider's package in default shared preferences and deletes the
 * rows naming this app. Provider work goes through CollectionUtils.runAsync, and search results
 * reach the callback through runOnMainThread.
 */
package com.syvano.core.provider;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.CrossPromotionRecord;
import app.util2.CollectionUtils;

@SuppressLint("Range")
public class CrossPromotionManager {

    /**
     * Used both as the allow-list that CPProvider checks against getCallingPackage() and as the
     * set of providers that are searched and cleaned.
     */
    static final List<String> targetPackages = new ArrayList<>(Arrays.asList(
            "com.syvano.hypervpn",
            "com.samplevendor.netoptimizer",
            "com.samplevendor.gamebooster3",
            "com.martianmode.applock",
            "com.samplevendor.dnschanger",
            "mobi.bgn.launcher",
            "mobi.bgn.gamingvpn",
            "photo.vault.hide.safe.secret.gallery"
    ));

    public static void resolveCrossPromotion(Context context, CrossPromotionCallback callback) {
        if (context == null) {
            return;
        }
        // A saved package skips the search. The callback runs on the calling thread with success
        // true and a record built from the saved package and the current time, not from any
        // provider row.
        if (!getSavedTargetPackage(context).isEmpty()) {
            CrossPromotionRecord record = new CrossPromotionRecord(
                    System.currentTimeMillis() / 1000,
                    getSavedTargetPackage(context),
                    System.currentTimeMillis());
            if (callback != null) {
                callback.onResult(true, record);
            }
            return;
        }

        // Otherwise the provider search runs in the background, and the callback is later posted
        // to the main thread.
        CollectionUtils.runAsync(() -> findBestTarget(context, callback));
    }

    @Nullable
    private static CrossPromotionRecord queryRecord(Context context, String targetPackage) {
        if (context == null) {
            return null;
        }

        CrossPromotionRecord record = null;
        // A package with no launch intent counts as not installed, so its provider is not queried.
        if (!isPackageInstalled(context, targetPackage)) {
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(CPProvider.buildContentUri(targetPackage), null, null, null, null)) {
            if ((cursor != null) && (cursor.moveToFirst())) {
                int idIndex = cursor.getColumnIndex("_id");
                int targetPackageIndex = cursor.getColumnIndex("target_package");
                int utcTimeIndex = cursor.getColumnIndex("utc_time");

                do {
                    long id = cursor.getLong(idIndex);
                    String packageName = cursor.getString(targetPackageIndex);
                    long utcTime = cursor.getLong(utcTimeIndex);

                    // Only rows naming this app count, and if several match, the last one read
                    // wins. The record names the provider's package, not the row's.
                    if (context.getPackageName().equals(packageName)) {
                        record = new CrossPromotionRecord(id, targetPackage, utcTime);
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // Any exception from the query or cursor is logged, and the record found so far, or
            // null, is returned.
            Log.e("CrossPromotionManager", "An error occurred while querying target application records.", e);
        }
        return record;
    }

    private static boolean isPackageInstalled(Context context, String targetPackage) {
        if (context == null) {
            return false;
        }
        PackageManager packageManager = context.getPackageManager();
        Intent launchIntent = packageManager.getLaunchIntentForPackage(targetPackage);
        return launchIntent != null;
    }

    private static void findBestTarget(Context context, CrossPromotionCallback callback) {
        CrossPromotionRecord latest = null;
        for (String targetPackage : targetPackages) {
            // This app's own provider is not searched.
            if (targetPackage.equals(context.getPackageName())) {
                continue;
            }
            CrossPromotionRecord current = queryRecord(context, targetPackage);
            // Keeps the record with the larger getTimestamp(). On a tie, the record from the
            // package earlier in the list stays.
            if (current != null && (latest == null || current.getTimestamp() > latest.getTimestamp())) {
                latest = current;
            }
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (latest != null) {
            // Saving the package makes later resolveCrossPromotion calls return without searching.
            preferences.edit().putString("cp_target_package", latest.getTargetPackage()).apply();
        }

        CrossPromotionRecord finalLatest = latest;
        // The callback gets success false and a null record when no provider had a matching row.
        CollectionUtils.runOnMainThread(() -> notifyCallback(callback, finalLatest));

        if (latest != null) {
            // This loop includes this app's own package. Each delete removes the rows naming this
            // app and runs as its own background task.
            for (String targetPackage : targetPackages) {
                deleteRecordInBackground(context, targetPackage, context.getPackageName());
            }
        }
    }

    private static void deleteRecord(Context context, String packageName, String visitedPackage) {
        if (!isPackageInstalled(context, packageName)) {
            return;
        }
        try {
            context.getContentResolver().delete(
                    CPProvider.buildContentUri(packageName),
                    "target_package = ?",
                    new String[] {visitedPackage}
            );
        } catch (Exception e) {
            Log.e("CrossPromotionManager", "An error occurred while deleting deep link data.", e);
        }
    }

    // Records a promotion only for packages that are not installed yet.
    private static void saveRecord(Context context, String packageName) {
        if (isPackageInstalled(context, packageName)) {
            return;
        }

        // The old entry for the package is removed first so only one is kept. The delete runs
        // on this thread, so it finishes before the insert.
        deleteRecord(context, context.getPackageName(), packageName);

        try {
            ContentValues values = new ContentValues();
            // _id is the current time in seconds and utc_time is in milliseconds; at 5000 ms they
            // are 5 and 5000.
            values.put("_id", System.currentTimeMillis() / 1000);
            values.put("target_package", packageName);
            values.put("utc_time", System.currentTimeMillis());
            // CPProvider.contentUri points at this app's own provider and holds an empty URI until
            // that provider's onCreate has run.
            context.getContentResolver().insert(CPProvider.contentUri, values);
        } catch (Exception e) {
            Log.e("CrossPromotionManager", "An error occurred while saving deep link data", e);
        }
    }

    public static String getCampaignName(String packageName) {
        // Each package in targetPackages maps to its own label, and any other name maps to
        // "organic".
        switch (packageName) {
            case "com.syvano.hypervpn":
                return "guardilla_vpn";
            case "com.samplevendor.gamebooster3":
                return "game_booster";
            case "com.samplevendor.netoptimizer":
                return "net_optimizer";
            case "com.samplevendor.dnschanger":
                return "dns_changer";
            case "com.martianmode.applock":
                return "applocker";
            case "photo.vault.hide.safe.secret.gallery":
                return "photo_vault";
            case "mobi.bgn.gamingvpn":
                return "gaming_vpn";
            case "mobi.bgn.launcher":
                return "bgn_launcher";
            default:
                return "organic";
        }
    }

    public static String getSavedTargetPackage(Context context) {
        if (context == null) {
            return "";
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // An empty string means no target was saved or the context is null.
        return preferences.getString("cp_target_package", "");
    }

    private static void notifyCallback(CrossPromotionCallback callback, CrossPromotionRecord targetRecord) {
        if (callback != null) {
            callback.onResult(targetRecord != null, targetRecord);
        }
    }

    /**
     * Does nothing when the context is null, and moves the provider delete off the calling thread.
     */
    public static void deleteRecordInBackground(Context context, String packageName, String visitedPackage) {
        if (context == null) {
            return;
        }

        CollectionUtils.runAsync(() -> deleteRecord(context, packageName, visitedPackage));
    }

    /**
     * Runs saveRecord in the background, where the install check and the provider writes happen.
     */
    public static void saveRecordInBackground(Context context, String packageName) {
        if (context == null) {
            return;
        }

        CollectionUtils.runAsync(() -> saveRecord(context, packageName));
    }

    public interface CrossPromotionCallback {
        /**
         * success is true exactly when record is non-null.
         */
        void onResult(boolean success, @Nullable CrossPromotionRecord record);
    }
}

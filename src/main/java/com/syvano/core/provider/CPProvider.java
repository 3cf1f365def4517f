/*
 * Content provider for one SQLite table, cross_promotions, under the authority packageName +
 * ".CPProvider". It answers only callers whose package is in CrossPromotionManager.targetPackages.
 * onCreate fills the static authority and URI fields, registers the single URI pattern and opens
 * the database on a background task. delete, insert, query and update first block in
 * waitForDatabase until that task has opened the database or failed. A rejected caller or a failed
 * database yields 0 or null.
 */
package com.syvano.core.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;

import app.util2.CollectionUtils;

public class CPProvider extends ContentProvider {
    /**
     * These are filled in by onCreate for this app's own package; until then they hold empty
     * values.
     */
    static String authority = "";
    static String contentUriString = "";
    static Uri contentUri = Uri.parse("");
    private static HashMap<String, String> projectionMap;
    static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    public static Uri buildContentUri(String packageName) {
        String authority = packageName + ".CPProvider";
        String contentUriString = "content://" + authority + "/cross_promotions";
        return Uri.parse(contentUriString);
    }

    private SQLiteDatabase database;
    private boolean databaseFailed = false;
    /**
     * Guards database and databaseFailed, and is the monitor that waitForDatabase waits on and
     * initDatabase notifies.
     */
    private final Object lock = new Object();

    private void initDatabase(Context context) {
        synchronized (lock) {
            try {
                CrossPromotionDatabaseHelper dbHelper = new CrossPromotionDatabaseHelper(context);
                database = dbHelper.getWritableDatabase();
            } catch (Exception e) {
                Log.e("CPProvider", "onCreate: Failed to create database.", e);
                // The flag is set before any rethrow, so waiting calls return failure instead of
                // blocking; debuggable builds also rethrow.
                databaseFailed = true;

                if (CollectionUtils.isDebuggable()) {
                    throw new RuntimeException(e);
                }
            } finally {
                // Runs on success and on failure, waking every caller blocked in waitForDatabase.
                lock.notifyAll();
            }
        }
    }

    // Blocks until the database is opened in the background or has failed to open.
    private boolean waitForDatabase() {
        synchronized (lock) {
            // If initialization has already finished either way, no wait happens. An interrupted
            // wait counts as failure.
            if (database == null && !databaseFailed) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    return false;
                }
            }

            return !databaseFailed;
        }
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        // If getCallingPackage() returns null or an unlisted package, the call returns 0 before
        // any database access.
        if (!CrossPromotionManager.targetPackages.contains(getCallingPackage())) {
            return 0;
        }

        if (!waitForDatabase()) {
            return 0;
        }

        switch (uriMatcher.match(uri)) {
            case 1:
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        int count = database.delete("cross_promotions", selection, selectionArgs);
        // Observers of this URI, such as cursors returned by query, are told the table changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        if (!CrossPromotionManager.targetPackages.contains(getCallingPackage())) {
            return null;
        }

        switch (uriMatcher.match(uri)) {
            case 1:
                return "vnd.android.cursor.dir/crosspromotions";
            default:
                return null;
        }
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        if (!CrossPromotionManager.targetPackages.contains(getCallingPackage())) {
            return null;
        }

        if (!waitForDatabase()) {
            return null;
        }

        // The URI is not matched here, and the values go into the table as given. insert returns
        // -1 on failure, which leads to null.
        long rowID = database.insert("cross_promotions", "", values);
        if (rowID > 0) {
            // The row id is appended to this app's content URI; for example, row 5 gives
            // .../cross_promotions/5.
            Uri _uri = ContentUris.withAppendedId(contentUri, rowID);
            getContext().getContentResolver().notifyChange(_uri, null);
            return _uri;
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        authority = getContext().getPackageName() + ".CPProvider";
        contentUriString = "content://" + authority + "/cross_promotions";
        contentUri = Uri.parse(contentUriString);

        uriMatcher.addURI(authority, "cross_promotions", 1);
        Context context = getContext();

        // Opening the database off the calling thread lets onCreate return at once; data calls
        // wait for it in waitForDatabase.
        CollectionUtils.runAsync(() -> initDatabase(context));

        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        if (!CrossPromotionManager.targetPackages.contains(getCallingPackage())) {
            return null;
        }

        if (!waitForDatabase()) {
            return null;
        }

        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("cross_promotions");
        switch (uriMatcher.match(uri)) {
            case 1 -> qb.setProjectionMap(projectionMap);
            default ->{
            }

        }

        String orderBy;
        // A null or empty sort order falls back to ascending _id.
        if (sortOrder == null || sortOrder.equals("")) {
            orderBy = "_id";
        }else {
            orderBy = sortOrder;
        }

        Cursor cursor = qb.query(database, projection, selection, selectionArgs, null, null, orderBy);
        // Lets the cursor refresh when delete or update notify on this URI.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        if (!CrossPromotionManager.targetPackages.contains(getCallingPackage())) {
            return 0;
        }

        if (!waitForDatabase()) {
            return 0;
        }

        int count;
        switch (uriMatcher.match(uri)) {
            // count is the number of rows changed; the notification is sent even when it is zero.
            case 1 -> count = database.update("cross_promotions", values, selection, selectionArgs);
            default -> throw new IllegalArgumentException("Unknown URI " + uri);

        }

        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }
}

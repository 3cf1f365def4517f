/*
 * Persists locked package names in a private SQLite table and mirrors them in a synchronized
 * in-memory set. Reads on the main thread come from the set, and reads on other threads query the
 * database under a shared lock. loadIntoCache must therefore fill the set before main-thread reads
 * mean anything. Writes go through replaceLockedApps, which clears both stores and re-adds each
 * name.
 */
package applocker;

import android.content.Context;
import android.database.Cursor;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class LockedAppsStore extends ScanTask {
    /**
     * Main-thread view of the table, kept in step by every write in this class.
     */
    private final static Set<String> lockedPackages = Collections.synchronizedSet(new HashSet<>());
    private static final Object lock = new Object();

    /**
     * The set is cleared even when the database is not open.
     */
    static void clearLockedApps() {
        if (isDatabaseOpen()) {
            synchronized (lock) {
                DatabaseHolder.database.execSQL("DELETE FROM lockedapps");
            }
        }
        lockedPackages.clear();
    }

    private static void openDatabase(Context context) {
        synchronized (lock) {
            DatabaseHolder.database = context.openOrCreateDatabase("com.valsalor.applockerlibrary.applockdb", Context.MODE_PRIVATE, null);
            DatabaseHolder.database.execSQL("CREATE TABLE IF NOT EXISTS lockedapps(packagename VARCHAR);");
            DatabaseHolder.database.execSQL("CREATE TABLE IF NOT EXISTS lockhistory(packagename VARCHAR, time BIGINT, isValidPass TINYINT);");

            // database is already set at this point, so this nested call does nothing; the calling
            // loadIntoCache fills the set after this returns.
            loadIntoCache(context);
        }
    }

    /**
     * With ignoreCache false, the main thread gets a copy of the set and any other thread reads
     * the table; an unopened database yields an empty list.
     */
    static List<String> queryLockedApps(boolean ignoreCache) {
        if (!isMainThread() || ignoreCache) {
            if (!isDatabaseOpen()) {
                return new ArrayList<>();
            }

            synchronized (lock) {
                List<String> apps = new ArrayList<>();
                try (Cursor query = DatabaseHolder.database.rawQuery("SELECT * FROM lockedapps WHERE 1", null)) {

                    while (query.moveToNext()) {
                        apps.add(query.getString(0));
                    }
                }
                return apps;
            }
        }

        return new ArrayList<>(lockedPackages);
    }

    static void loadIntoCache(Context context) {
        // Only the first call opens the database and loads the set; later calls return at once and
        // do not refresh from the table.
        if (DatabaseHolder.database == null) {
            openDatabase(context);
            lockedPackages.clear();
            lockedPackages.addAll(queryLockedApps(true));
        }
    }

    static boolean isLocked(String pkgname) {
        if (!isMainThread()) {
            if (!isDatabaseOpen()) {
                return false;
            }
            synchronized (lock) {
                Cursor q = DatabaseHolder.database.rawQuery("SELECT `packagename` FROM lockedapps WHERE `packagename`=?", new String[]{pkgname});
                // getCount gives the number of matching rows, and zero means the package is not
                // locked.
                q.moveToFirst();
                if (q.getCount() == 0) {
                    q.close();
                    return false;
                }
                q.close();
                return true;
            }
        } else {
            return lockedPackages.contains(pkgname);
        }
    }

    private static boolean isDatabaseOpen() {
        synchronized (lock) {
            return DatabaseHolder.database != null && DatabaseHolder.database.isOpen();
        }
    }

    /**
     * Returns true only when a new row was written. The set gets the name even when it is already
     * locked, but a closed database returns false before either store is touched.
     */
    static boolean lockApp(String app) {
        if (!isDatabaseOpen()) {
            return false;
        }

        boolean alreadyLocked = isLocked(app);
        lockedPackages.add(app);
        if (!alreadyLocked) {
            synchronized (lock) {
                DatabaseHolder.database.execSQL("INSERT OR IGNORE INTO lockedapps VALUES(?);", new Object[]{app});
                return true;
            }
        }
        return false;
    }

    static void replaceLockedApps(List<String> apps) {
        clearLockedApps();
        for (String app : apps) {
            lockApp(app);
        }

        // Also adds names that lockApp skipped because the database was closed, so main-thread
        // reads still see the full list.
        lockedPackages.addAll(apps);
    }

    static List<String> getLockedApps() {
        return queryLockedApps(false);
    }

    private static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}

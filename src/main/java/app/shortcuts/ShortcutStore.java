/*
 * Keeps one process-wide cache of deep shortcut records, keyed by ShortcutKey in insertion order.
 * Change reports add or replace records through save. queryForUser swaps all of a user's records,
 * or one package's, for a fresh LauncherApps query. The read methods only filter the cache and
 * never call the system. Every method synchronizes on the single instance, so a reload and a read
 * never interleave.
 */
package app.shortcuts;

import android.content.Context;
import android.content.pm.LauncherApps;
import android.content.pm.ShortcutInfo;
import android.os.UserHandle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The deep shortcuts known to the launcher, kept by key. Records come from the apps' shortcut
 * change reports (save) and from LauncherApps (queryForUser).
 */
public class ShortcutStore {
    /**
     * Created lazily by getInstance and kept for the life of the process.
     */
    private static ShortcutStore instance;

    private final Context context;
    /**
     * Insertion order keeps results in the order records arrived; a replaced key keeps its first
     * position.
     */
    private final LinkedHashMap<ShortcutKey, ShortcutRecord> records = new LinkedHashMap<>();
    /**
     * False until a query succeeds, and false again after a query fails.
     */
    private boolean loaded;

    private ShortcutStore(Context context) {
        this.context = context;
    }

    public static synchronized ShortcutStore getInstance(Context context) {
        if (instance == null) {
            // Keeping the application context stops the singleton from holding on to an activity
            // passed in here.
            instance = new ShortcutStore(context.getApplicationContext());
        }
        return instance;
    }

    /** Adds the records, replacing those with the same key. */
    public synchronized void save(List<ShortcutRecord> shortcuts) {
        for (ShortcutRecord record : shortcuts) {
            // Records with the same package, id and user replace each other.
            records.put(ShortcutKey.fromRecord(record), record);
        }
    }

    /** The stored records of the package and user with one of the ids. */
    public synchronized List<ShortcutRecord> queryByIds(String packageName, List<String> ids,
                                                        UserHandle user) {
        List<ShortcutRecord> result = new ArrayList<>();
        for (ShortcutRecord record : records.values()) {
            // ids.contains scans the list for each record, so a lookup costs about records times
            // ids comparisons.
            if (record.packageName.equals(packageName) && record.user.equals(user)
                    && ids.contains(record.id)) {
                result.add(record);
            }
        }
        return result;
    }

    /**
     * Reloads the shortcuts of the user (of one package, or all when packageName is null) from
     * LauncherApps and returns them. When LauncherApps refuses, the stored records stay, nothing
     * is returned and isLoaded() turns false.
     */
    public synchronized List<ShortcutRecord> queryForUser(String packageName, UserHandle user) {
        List<ShortcutInfo> infos;
        try {
            LauncherApps launcherApps =
                    (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
            // Dynamic, manifest and pinned shortcuts are all requested; a null packageName leaves
            // the query unrestricted, so it covers every app of the user.
            LauncherApps.ShortcutQuery query = new LauncherApps.ShortcutQuery()
                    .setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC
                            | LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST
                            | LauncherApps.ShortcutQuery.FLAG_MATCH_PINNED)
                    .setPackage(packageName);
            infos = launcherApps.getShortcuts(query, user);
        } catch (SecurityException | IllegalStateException e) {
            // A refused query keeps the old records, so reads still answer from the last good load
            // while isLoaded reports false.
            loaded = false;
            return new ArrayList<>();
        }
        // A null list also counts as a failed load and leaves the cache untouched.
        loaded = infos != null;
        if (infos == null) {
            return new ArrayList<>();
        }
        // The user's old records are dropped before the new ones go in, so shortcuts an app has
        // removed disappear; with packageName null, every record of the user goes.
        for (Iterator<ShortcutRecord> it = records.values().iterator(); it.hasNext(); ) {
            ShortcutRecord record = it.next();
            if (record.user.equals(user)
                    && (packageName == null || record.packageName.equals(packageName))) {
                it.remove();
            }
        }
        List<ShortcutRecord> result = new ArrayList<>();
        for (ShortcutInfo info : infos) {
            ShortcutRecord record = ShortcutRecord.fromShortcutInfo(info);
            // Each fresh record also enters the cache, so later queryByIds and getShortcutsForUser
            // calls see it.
            records.put(ShortcutKey.fromRecord(record), record);
            result.add(record);
        }
        return result;
    }

    /** Whether the last load from LauncherApps succeeded. */
    public synchronized boolean isLoaded() {
        return loaded;
    }

    /** The stored records of the user. */
    public synchronized List<ShortcutRecord> getShortcutsForUser(UserHandle user) {
        // Filters the cache only; queryForUser is what refreshes it.
        List<ShortcutRecord> result = new ArrayList<>();
        for (ShortcutRecord record : records.values()) {
            if (record.user.equals(user)) {
                result.add(record);
            }
        }
        return result;
    }
}

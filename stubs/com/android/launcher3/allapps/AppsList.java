// Stand-in for Launcher3 (the launcher host, not served): the apps of the all-apps drawer, in
// label order, optionally narrowed to a search result.
package com.android.launcher3.allapps;

import android.content.Context;
import android.content.pm.LauncherActivityInfo;
import android.os.UserHandle;

import com.android.launcher3.AppInfo;
import com.android.launcher3.compat.LauncherAppsCompat;
import com.android.launcher3.compat.UserManagerCompat;

import java.text.Collator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.common.ComponentUserKey;

public class AppsList {
    private final ArrayList<AppInfo> apps = new ArrayList<>();
    private final ArrayList<AppInfo> shown = new ArrayList<>();
    private ArrayList<ComponentUserKey> filter;
    private final Context context;

    /** Loads the launchable apps of every profile. */
    public AppsList(Context context) {
        this.context = context;
        load();
    }

    /** Reads the apps again (after apps were installed, removed, locked or unlocked). */
    public void p() {
        apps.clear();
        load();
    }

    private void load() {
        LauncherAppsCompat launcherApps = LauncherAppsCompat.getInstance(context);
        for (UserHandle user : UserManagerCompat.getInstance(context).getUserProfiles()) {
            for (LauncherActivityInfo info : launcherApps.getActivityList(null, user)) {
                apps.add(new AppInfo(info));
            }
        }
        Collator collator = Collator.getInstance();
        apps.sort((a, b) -> collator.compare(String.valueOf(a.title), String.valueOf(b.title)));
        update();
    }

    public List<AppInfo> getApps() {
        return apps;
    }

    /** The apps on screen: all of them, or the search result in its order. */
    public List<AppInfo> getShownApps() {
        return shown;
    }

    public boolean hasFilter() {
        return filter != null;
    }

    /** Shows only these apps, in this order (null: all). Returns whether anything changed. */
    public boolean setOrderedFilter(ArrayList<ComponentUserKey> newFilter) {
        if (filter == null ? newFilter == null : filter.equals(newFilter)) {
            return false;
        }
        filter = newFilter == null ? null : new ArrayList<>(newFilter);
        update();
        return true;
    }

    private void update() {
        shown.clear();
        if (filter == null) {
            shown.addAll(apps);
            return;
        }
        HashMap<ComponentUserKey, AppInfo> byKey = new HashMap<>();
        for (AppInfo app : apps) {
            byKey.put(new ComponentUserKey(app.componentName, app.p), app);
        }
        for (ComponentUserKey key : filter) {
            AppInfo app = byKey.get(key);
            if (app != null) {
                shown.add(app);
            }
        }
    }
}

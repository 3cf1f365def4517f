// Stand-in for Launcher3 (the launcher host, not served): installed apps, read from LauncherApps.
package com.android.launcher3.compat;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.LauncherActivityInfo;
import android.content.pm.LauncherApps;
import android.content.pm.PackageManager;
import android.os.UserHandle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.common.BadgeKey;

public class LauncherAppsCompat {
    private final Context context;
    private final LauncherApps launcherApps;

    private LauncherAppsCompat(Context context) {
        this.context = context;
        launcherApps = (LauncherApps) context.getSystemService(Context.LAUNCHER_APPS_SERVICE);
    }

    public static LauncherAppsCompat getInstance(Context context) {
        return new LauncherAppsCompat(context.getApplicationContext());
    }

    /** Launchable activities of a package (all packages when packageName is null) for a user. */
    public List<LauncherActivityInfo> getActivityList(String packageName, UserHandle user) {
        return launcherApps.getActivityList(packageName, user);
    }

    public ApplicationInfo getApplicationInfo(String packageName, int flags, UserHandle user)
            throws PackageManager.NameNotFoundException {
        return launcherApps.getApplicationInfo(packageName, flags, user);
    }

    /** Shortcut config activities of every profile, or of the filter's package and user. */
    public List<ShortcutConfigActivityInfo> getCustomShortcutActivityList(BadgeKey packageUser) {
        List<UserHandle> users = packageUser == null
                ? UserManagerCompat.getInstance(context).getUserProfiles()
                : Collections.singletonList(packageUser.user);
        String packageName = packageUser == null ? null : packageUser.packageName;
        List<ShortcutConfigActivityInfo> result = new ArrayList<>();
        for (UserHandle user : users) {
            for (LauncherActivityInfo info : launcherApps.getShortcutConfigActivityList(packageName, user)) {
                result.add(new ShortcutConfigActivityInfo(info));
            }
        }
        return result;
    }
}

// Stand-in for Launcher3 (the launcher host, not served): an installed app as listed in all apps.
package com.android.launcher3;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.LauncherActivityInfo;
import android.graphics.Bitmap;

public class AppInfo extends ItemInfo {
    public ComponentName componentName;
    public Intent intent;
    public Bitmap iconBitmap;

    public AppInfo() {
    }

    public AppInfo(LauncherActivityInfo info) {
        componentName = info.getComponentName();
        p = info.getUser();
        title = info.getLabel();
        intent = Intent.makeMainActivity(componentName)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }
}

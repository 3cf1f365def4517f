// Stand-in for Launcher3 (the launcher host, not served): the launcher state of this process.
package com.android.launcher3;

import android.content.Context;

public class AppState extends d0_2 {
    private AppState(Context context) {
        super(context);
    }

    public static AppState getInstance(Context context) {
        // This makes a new instance on every call, whereas Launcher3's
        // LauncherAppState.getInstance returns one shared instance.
        return new AppState(context);
    }

    public r_2 getIconCache() {
        return d();
    }
}

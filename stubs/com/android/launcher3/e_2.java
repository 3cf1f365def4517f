// Stand-in for Launcher3 (the launcher host, not served): an app entry that can be dragged to the
// home screen.
package com.android.launcher3;

import android.content.pm.LauncherActivityInfo;

public class e_2 extends AppInfo {
    public e_2() {
    }

    public e_2(LauncherActivityInfo info) {
        super(info);
    }

    /** Makes the home screen shortcut that a drag of this app drops. */
    public m1_2 p() {
        return new m1_2(this);
    }
}

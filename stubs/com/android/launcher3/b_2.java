// Stand-in for Launcher3 (the launcher host, not served): the list of all apps in the drawer.
package com.android.launcher3;

import java.util.ArrayList;

public class b_2 {
    public final ArrayList<AppInfo> data = new ArrayList<>();
}

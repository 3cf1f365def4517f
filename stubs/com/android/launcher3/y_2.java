// Stand-in for Launcher3 (the launcher host, not served): the base of every launcher model item.
package com.android.launcher3;

import android.os.UserHandle;

public class y_2 {
    /** Item type; 6 is a deep shortcut. */
    public int c;
    /** The user the item belongs to. */
    public UserHandle p = android.os.Process.myUserHandle();
}

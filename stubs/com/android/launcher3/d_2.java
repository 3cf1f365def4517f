// Stand-in for Launcher3 (the launcher host, not served): decides which apps the launcher lists.
package com.android.launcher3;

import android.content.ComponentName;
import android.content.Context;
import android.os.UserHandle;

public class d_2 {
    public static d_2 newInstance(Context context) {
        return new d_2();
    }

    /** The plain launcher lists every app. */
    public boolean shouldShowApp(ComponentName app, UserHandle user) {
        return app != null;
    }
}

// Stand-in for Launcher3 (the launcher host, not served): the launcher's process-wide state (grid,
// icon cache, widget previews).
package com.android.launcher3;

import android.content.Context;

public class d0_2 {
    private final Context context;
    private w_2 profile;
    private r_2 iconCache;
    private WidgetPreviewLoader previews;

    public d0_2(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /** The application context. */
    public Context b() {
        return context;
    }

    /** The icon cache. */
    public synchronized r_2 d() {
        if (iconCache == null) {
            iconCache = new r_2(context);
        }
        return iconCache;
    }

    /** The home screen grid. */
    public synchronized w_2 g() {
        if (profile == null) {
            profile = new w_2(context);
        }
        return profile;
    }

    /** The widget preview cache. */
    public synchronized WidgetPreviewLoader j() {
        if (previews == null) {
            previews = new WidgetPreviewLoader();
        }
        return previews;
    }
}

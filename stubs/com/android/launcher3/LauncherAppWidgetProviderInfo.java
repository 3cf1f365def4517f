// Stand-in for Launcher3 (the launcher host, not served): a widget provider with its size in grid
// cells.
package com.android.launcher3;

import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Parcel;

public class LauncherAppWidgetProviderInfo extends AppWidgetProviderInfo {
    /** Span in cells: c wide, d high. */
    public int c;
    public int d;
    /** Smallest span in cells: e wide, f high. */
    public int e;
    public int f;

    private LauncherAppWidgetProviderInfo(Parcel in) {
        super(in);
    }

    /** A copy of the provider info with its spans worked out for this device's grid. */
    public static LauncherAppWidgetProviderInfo a(Context context, AppWidgetProviderInfo info) {
        if (info instanceof LauncherAppWidgetProviderInfo) {
            return (LauncherAppWidgetProviderInfo) info;
        }
        Parcel p = Parcel.obtain();
        info.writeToParcel(p, 0);
        p.setDataPosition(0);
        LauncherAppWidgetProviderInfo lawpi = new LauncherAppWidgetProviderInfo(p);
        p.recycle();
        lawpi.initSpans(new w_2(context));
        return lawpi;
    }

    private void initSpans(w_2 grid) {
        // Spans here come from the bare cell size, whereas Launcher3 also counts widget padding
        // and the spacing between cells.
        c = span(minWidth, grid.cellWidthPx);
        d = span(minHeight, grid.cellHeightPx);
        e = span(Math.min(minWidth, minResizeWidth > 0 ? minResizeWidth : minWidth), grid.cellWidthPx);
        f = span(Math.min(minHeight, minResizeHeight > 0 ? minResizeHeight : minHeight), grid.cellHeightPx);
    }

    private static int span(int size, int cell) {
        return Math.max(1, (size + cell - 1) / cell);
    }

    /** The provider's label. */
    public String e(PackageManager pm) {
        return r1_2.Y(loadLabel(pm));
    }
}

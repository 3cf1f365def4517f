// Stand-in for Launcher3 (the launcher host, not served): the home screen grid of this device.
package com.android.launcher3;

import android.content.Context;
import android.util.DisplayMetrics;

public class w_2 {
    /** Rows. */
    public final int d;
    /** Columns. */
    public final int e;
    final int cellWidthPx;
    final int cellHeightPx;

    /** A grid fitted to the screen: 5 columns from 400dp wide, 6 rows from 700dp high. */
    public w_2(Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        float widthDp = dm.widthPixels / dm.density;
        float heightDp = dm.heightPixels / dm.density;
        e = widthDp >= 400 ? 5 : 4;
        d = heightDp >= 700 ? 6 : 5;
        cellWidthPx = Math.max(1, dm.widthPixels / e);
        cellHeightPx = Math.max(1, dm.heightPixels * 4 / 5 / d);
    }
}

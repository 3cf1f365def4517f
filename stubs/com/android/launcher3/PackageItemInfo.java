// Stand-in for Launcher3 (the launcher host, not served): a package entry (its label and icon), as
// shown above the widgets of one app.
package com.android.launcher3;

import android.graphics.Bitmap;

public class PackageItemInfo extends ItemInfo {
    public final String packageName;
    public Bitmap iconBitmap;

    public PackageItemInfo(String packageName) {
        this.packageName = packageName;
    }
}

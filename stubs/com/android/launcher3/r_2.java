// Stand-in for Launcher3 (the launcher host, not served): loads app labels and icons.
package com.android.launcher3;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.UserHandle;

public class r_2 {
    private final Context context;

    public r_2(Context context) {
        this.context = context;
    }

    /** The system's default app icon, badged for the user. */
    public Bitmap getDefaultIcon(UserHandle user) {
        PackageManager pm = context.getPackageManager();
        return toBitmap(pm.getUserBadgedIcon(pm.getDefaultActivityIcon(), user));
    }

    /** Fills in the label and icon of a package entry; an unknown package gets the default icon. */
    public void w(PackageItemInfo info, boolean useLowResIcon) {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo app = pm.getApplicationInfo(info.packageName, 0);
            info.title = app.loadLabel(pm);
            info.iconBitmap = toBitmap(pm.getUserBadgedIcon(app.loadIcon(pm), info.p));
        } catch (PackageManager.NameNotFoundException e) {
            info.title = info.packageName;
            info.iconBitmap = getDefaultIcon(info.p);
        }
    }

    private Bitmap toBitmap(Drawable icon) {
        int size = Math.max(1, (int) (48 * context.getResources().getDisplayMetrics().density));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        icon.setBounds(0, 0, size, size);
        icon.draw(new Canvas(bitmap));
        return bitmap;
    }
}

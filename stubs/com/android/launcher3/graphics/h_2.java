// Stand-in for Launcher3 (the launcher host, not served): makes launcher icon bitmaps.
package com.android.launcher3.graphics;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import app.shortcuts.ShortcutRecord;

public class h_2 {
    /**
     * The icon for a deep shortcut: its app's icon drawn into a bitmap of the launcher icon size,
     * or the fallback when the app's icon can't be loaded.
     */
    public static Bitmap l(ShortcutRecord shortcut, Context context, Bitmap fallback) {
        try {
            // Only the app's icon is drawn here; Launcher3 draws the shortcut's own icon and
            // badges it with the app's icon.
            Drawable icon = context.getPackageManager().getApplicationIcon(shortcut.packageName);
            return toBitmap(context, icon);
        } catch (PackageManager.NameNotFoundException e) {
            return fallback;
        }
    }

    static Bitmap toBitmap(Context context, Drawable icon) {
        int size = Math.max(1, (int) (48 * context.getResources().getDisplayMetrics().density));
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        icon.setBounds(0, 0, size, size);
        icon.draw(canvas);
        return bitmap;
    }
}

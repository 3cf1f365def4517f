// Stand-in for Launcher3 (the launcher host, not served): a shortcut on the home screen, either to
// an app or to one of an app's deep shortcuts.
package com.android.launcher3;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

import app.shortcuts.ShortcutRecord;

public class m1_2 extends WorkspaceItemInfo {
    /** Item type of a deep shortcut. */
    public static final int TYPE_DEEP_SHORTCUT = 6;
    static final String EXTRA_SHORTCUT_ID = "shortcut_id";

    private Intent intent;
    /** The icon. */
    public Bitmap q;
    /** Runtime status flags (0x20: the user is locked). */
    public int u;

    public m1_2() {
    }

    m1_2(AppInfo app) {
        title = app.title;
        p = app.p;
        intent = app.intent == null ? null : new Intent(app.intent);
        q = app.iconBitmap;
    }

    /** The intent the shortcut starts. */
    public Intent g() {
        return intent;
    }

    /** The deep shortcut id, or null for an app shortcut. */
    public String n() {
        return intent == null ? null : intent.getStringExtra(EXTRA_SHORTCUT_ID);
    }

    /** Takes the title, user and intent of the given deep shortcut. */
    public void t(ShortcutRecord shortcut, Context context) {
        c = TYPE_DEEP_SHORTCUT;
        p = shortcut.user;
        title = shortcut.label;
        intent = new Intent(Intent.ACTION_MAIN)
                .addCategory("com.android.launcher3.DEEP_SHORTCUT")
                .setPackage(shortcut.packageName)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                .putExtra(EXTRA_SHORTCUT_ID, shortcut.id);
        if (shortcut.activity != null) {
            intent.setComponent(shortcut.activity);
        }
    }

    public ComponentName getTargetComponent() {
        return intent == null ? null : intent.getComponent();
    }
}

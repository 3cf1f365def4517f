/*
 * Builds the lookup key for deep shortcuts by packing package and shortcut id into a ComponentName
 * and pairing it with the user, so ShortcutStore keys stored records and launcher items the same
 * way.
 */
package app.shortcuts;

import android.content.ComponentName;
import android.os.UserHandle;

import com.android.launcher3.m1_2;

import app.common.ComponentUserKey;

/**
 * Identifies a deep shortcut by its package, id and user.
 */
public class ShortcutKey extends ComponentUserKey {

    public ShortcutKey(String packageName, UserHandle user, String id) {
        // The shortcut id takes the class-name slot of the ComponentName.
        super(new ComponentName(packageName, id), user);
    }

    public static ShortcutKey fromRecord(ShortcutRecord record) {
        return new ShortcutKey(record.packageName, record.user, record.id);
    }

    public static ShortcutKey fromItem(m1_2 item) {
        return new ShortcutKey(item.g().getPackage(), item.p, item.n());
    }
}

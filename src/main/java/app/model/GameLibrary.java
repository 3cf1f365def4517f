/*
 * Holds the launcher's model data: placed items and per-activity shortcut counts keyed by
 * component and user. replaceShortcuts and LoaderTask both lock on the GameLibrary instance, so
 * other readers copy the map under that same lock.
 */
package app.model;

import android.os.UserHandle;

import com.android.launcher3.y_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import app.common.ComponentUserKey;
import app.shortcuts.ShortcutRecord;

/**
 * The launcher's model: the items placed on the home screen and, per activity, how many deep
 * shortcuts it offers.
 */
public class GameLibrary {
    /**
     * The list has no lock of its own; callers such as LoaderTask lock on this object before
     * iterating or removing.
     */
    public final ArrayList<y_2> items = new ArrayList<>();
    public final HashMap<ComponentUserKey, Integer> widgetsByKey = new HashMap<>();

    /**
     * Recounts the shortcuts of a package (packageName null: of the given records only) for the
     * user: the old counts of that package are dropped, then each valid record with an activity
     * adds one to its activity's count.
     */
    public synchronized void replaceShortcuts(String packageName, UserHandle user,
                                              List<ShortcutRecord> shortcuts) {
        if (packageName != null) {
            // Iterator.remove drops entries while walking the keys without a
            // ConcurrentModificationException.
            for (Iterator<ComponentUserKey> it = widgetsByKey.keySet().iterator(); it.hasNext(); ) {
                ComponentUserKey key = it.next();
                // A key goes only when both package and user match, so the same package of another
                // user keeps its counts.
                if (key.component.getPackageName().equals(packageName) && key.user.equals(user)) {
                    it.remove();
                }
            }
        }
        // Example: two valid records for activity A and an invalid one for B give A a count of 2
        // and leave B out; with packageName null, these counts add to any existing ones.
        for (ShortcutRecord shortcut : shortcuts) {
            if (shortcut.isValid() && shortcut.activity != null) {
                ComponentUserKey key = new ComponentUserKey(shortcut.activity, shortcut.user);
                Integer count = widgetsByKey.get(key);
                widgetsByKey.put(key, count == null ? 1 : count + 1);
            }
        }
    }
}

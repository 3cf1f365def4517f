/*
 * Refreshes every shortcut item of one user after that user's lock state changes. When the user is
 * unlocked and the store reports loaded, all of the user's records are keyed by ShortcutKey. Items
 * with a record are then re-enabled and refreshed, and items without one are removed. Otherwise
 * every such item is flagged with bit 0x20. In every case the user's widgetsByKey entries are
 * dropped and the model is rebound; its shortcuts are replaced only when the user is unlocked.
 */
package app.model;

import android.content.Context;
import android.os.UserHandle;

import com.android.launcher3.compat.UserManagerCompat;
import com.android.launcher3.d0_2;
import com.android.launcher3.graphics.h_2;
import com.android.launcher3.m1_2;
import com.android.launcher3.y_2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import app.common.ComponentUserKey;
import app.common.SetUtils;
import app.shortcuts.ShortcutKey;
import app.shortcuts.ShortcutRecord;
import app.shortcuts.ShortcutStore;

/**
 * Task invoked when the lock state of a user changes
 */
public class UserUnlockTask extends LoaderTask {

    private final UserHandle user;

    public UserUnlockTask(UserHandle user) {
        this.user = user;
    }

    @Override
    public void execute(d0_2 context, final GameLibrary dataModel,
                        com.android.launcher3.b_2 apps) {
        Context updateCtx = context.b();

        boolean isUserUnlocked = UserManagerCompat.getInstance(updateCtx).isUserUnlocked(user);
        ShortcutStore store = ShortcutStore.getInstance(updateCtx);
        HashMap<ShortcutKey, ShortcutRecord> shortcuts = new HashMap<>();


        if (isUserUnlocked) {
            List<ShortcutRecord> dataShortcuts =
                    store.queryForUser(null, user);
            // A query made while the store is not loaded is not used: the task then acts as if the
            // user were still locked, so items are disabled rather than deleted.
            isUserUnlocked = store.isLoaded();
            if (isUserUnlocked) {
                for (ShortcutRecord sr : dataShortcuts) {
                    shortcuts.put(ShortcutKey.fromRecord(sr), sr);
                }
            }
        }

        ArrayList<m1_2> updated = new ArrayList<>();
        // Keys of shortcuts that no longer exist
        HashSet<ShortcutKey> removedKeys = new HashSet<>();

        for (y_2 item : dataModel.items) {
            // 6 is the shortcut item type
            if ((item.c == 6) && user.equals(item.p)) {
                m1_2 si = (m1_2) item;
                if (isUserUnlocked) {

                    ShortcutKey key = ShortcutKey.fromItem(si);
                    ShortcutRecord shortcut = shortcuts.get(key);
                    // A missing record removes the item, and the continue keeps it out of updated
                    // so it is not rebound as well.
                    if (shortcut == null) {
                        removedKeys.add(key);
                        continue;
                    } else {
                        // Clears the bit that the locked branch sets; for example, u of 0x25
                        // becomes 0x05.
                        si.u &= ~0x20;
                        si.t(shortcut, updateCtx);
                        si.q = h_2
                                .l(shortcut, updateCtx,
                                        si.q);
                    }
                } else {
                    // Mark shortcut as disabled while the user is locked
                    si.u |= 0x20;
                }
                updated.add(si);
            }
        }

        bindWidgets(updated, user);

        if (!removedKeys.isEmpty()) {
            removeKeys(SetUtils.copyOf(removedKeys));
        }

        // Remove all entries that belong to this user
        for (Iterator<ComponentUserKey>
             jter = dataModel.widgetsByKey.keySet().iterator(); jter.hasNext(); ) {
            // Removing through the iterator avoids a ConcurrentModificationException while walking
            // the key set.
            if (jter.next().user.equals(user)) {
                jter.remove();
            }
        }

        if (isUserUnlocked) {
            dataModel.replaceShortcuts(null, user, store.getShortcutsForUser(user));
        }
        bindModel(dataModel);
    }
}

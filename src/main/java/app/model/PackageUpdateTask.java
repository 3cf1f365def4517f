/*
 * Applies a fresh set of shortcut records for one package and user to the shortcut items already
 * in the model. The records are saved to ShortcutStore first. Every matching item is then grouped
 * by ShortcutKey, and the store is queried for those IDs. Each returned record either refreshes
 * its items or marks its key removed, and keys the store no longer returns are removed too.
 * Refreshed items go to bindWidgets and removed keys to removeKeys; when bindAfter is set, the
 * model's shortcut list is replaced and the model is rebound.
 */
package app.model;

import android.content.Context;
import android.os.UserHandle;

import com.android.launcher3.d0_2;
import com.android.launcher3.graphics.h_2;
import com.android.launcher3.m1_2;
import com.android.launcher3.y_2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.common.ItemMultimap;
import app.common.SetUtils;
import app.shortcuts.ShortcutKey;
import app.shortcuts.ShortcutRecord;
import app.shortcuts.ShortcutStore;

/**
 * Task to handle changes in the shortcuts of a package
 */
public class PackageUpdateTask extends LoaderTask {

    private final String packageName;
    /**
     * Records saved to the store before matching; when bindAfter is set they also become the
     * model's shortcut list for this package and user.
     */
    private final List<ShortcutRecord> shortcuts;
    private final UserHandle user;
    private final boolean bindAfter;

    public PackageUpdateTask(String packageName,
                             List<ShortcutRecord> shortcuts,
                             UserHandle user,
                             boolean bindAfter) {
        this.packageName = packageName;
        this.shortcuts = shortcuts;
        this.user = user;
        this.bindAfter = bindAfter;
    }

    @Override
    public void execute(d0_2 context, final GameLibrary dataModel,
                        com.android.launcher3.b_2 apps) {
        Context updateCtx = context.b();

        ShortcutStore store = ShortcutStore.getInstance(updateCtx);
        store.save(shortcuts);

        // Keys of shortcuts that are no longer valid
        HashSet<ShortcutKey> removedKeys = new HashSet<>();

        // Update existing items for deleted or updated shortcuts
        ItemMultimap<ShortcutKey, m1_2>
                matchingGames = new ItemMultimap<>();
        // A set, because several items may point at the same shortcut ID, and each ID needs to be
        // queried only once.
        HashSet<String> updatedShortcutIds = new HashSet<>();

        // Find all matching items
        for (y_2 item : dataModel.items) {
            // 6 is the shortcut item type
            if (item.c == 6) {
                m1_2 si = (m1_2) item;
                if (si.g().getPackage().equals(packageName)
                        && si.p.equals(user)) {
                    matchingGames.addValue(ShortcutKey.fromItem(si), si);
                    updatedShortcutIds.add(si.n());
                }
            }
        }
        ArrayList<m1_2> updated = new ArrayList<>();

        if (!matchingGames.isEmpty()) {
            for (ShortcutRecord shortcut : store
                    .queryByIds(packageName, new ArrayList<>(updatedShortcutIds), user)) {

                ShortcutKey key = ShortcutKey.fromRecord(shortcut);
                // Removing the key marks it as answered, so whatever is still left in
                // matchingGames after the loop had no record returned.
                List<m1_2> items = matchingGames.remove(key);
                if (!shortcut.isValid()) {
                    removedKeys.add(key);
                } else {
                    // Update the existing item
                    for (m1_2 itemInfo : items) {
                        itemInfo.t(shortcut, updateCtx);
                        // Passes the record and the current q to h_2.l and stores the result back
                        // in q.
                        itemInfo.q = h_2
                                .l(shortcut, updateCtx,
                                        itemInfo.q);
                        updated.add(itemInfo);
                    }
                }
            }
        }

        // Example: items with keys A and B, and the query returns only a valid record for A; A's
        // items are refreshed, while B is still in the map and is removed here.
        removedKeys.addAll(matchingGames.keySet());

        // Bind the updated shortcuts
        bindWidgets(updated, user);

        if (!removedKeys.isEmpty()) {
            removeKeys(SetUtils.copyOf(removedKeys));
        }

        if (bindAfter) {
            dataModel.replaceShortcuts(packageName, user, shortcuts);
            bindModel(dataModel);
        }
    }
}

/*
 * Keeps a running total changed by the item-list size of each BadgeInfo given to addItems or
 * removeItems, ignoring null arguments; hasCount reports whether that total is above zero.
 */
package app.badge;

import com.android.launcher3.r1_2;

public class BadgeCount extends BadgeInfo {
    public BadgeCount() {
        super(null);
    }

    private int count;

    public void addItems(BadgeInfo badgeInfo) {
        if (badgeInfo == null) return;

        count = r1_2.b(count + badgeInfo.getItems().size(), 0, 999);
    }

    public void removeItems(BadgeInfo badgeInfo) {
        if (badgeInfo == null) return;

        count = r1_2.b(count - badgeInfo.getItems().size(), 0, 999);
    }

    @Override
    public int getCount() {
        return 0;
    }

    public boolean hasCount() {
        return count > 0;
    }
}

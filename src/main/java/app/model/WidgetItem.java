/*
 * Describes one entry of the widget list, either an app widget provider or a shortcut-configuring
 * activity, keyed by component and user through ComponentUserKey. Its natural order puts the
 * current user's items first, then sorts by label, then by area and height.
 */
package app.model;

import android.content.pm.PackageManager;
import android.os.UserHandle;

import com.android.launcher3.LauncherAppWidgetProviderInfo;
import com.android.launcher3.compat.ShortcutConfigActivityInfo;
import com.android.launcher3.r1_2;
import com.android.launcher3.w_2;

import java.text.Collator;

import app.common.ComponentUserKey;

public class WidgetItem extends ComponentUserKey implements Comparable<WidgetItem> {

    /**
     * Shared by all instances and filled lazily on the first compareTo call.
     */
    private static UserHandle currentUser;
    private static Collator collator;

    public final String label;

    // Only one of the following present, depending on whether it's an app widget or
    // shortcut.
    public final LauncherAppWidgetProviderInfo providerInfo;
    public final ShortcutConfigActivityInfo shortcutInfo;

    // Maximum width and height in terms of number of cells. This data takes device
    // specific spanX/spanY into account.
    public final int spanX;
    public final int spanY;

    public WidgetItem(LauncherAppWidgetProviderInfo info, PackageManager pm,
                      w_2 profile) {
        super(info.provider, info.getProfile());
        label = r1_2.Y(info.e(pm));
        providerInfo = info;
        shortcutInfo = null;

        // Spans are capped by the profile; for example, info.c of 5 with profile.e of 4 gives
        // spanX 4.
        spanX = Math.min(info.c, profile.e);
        spanY = Math.min(info.d, profile.d);
    }

    @Override
    public int compareTo(WidgetItem another) {
        if (currentUser == null) {
            currentUser = android.os.Process.myUserHandle();
            collator = Collator.getInstance();
        }

        // Items of the current user come first.
        if (currentUser.equals(user) ^ currentUser.equals(another.user)) {
            return currentUser.equals(user) ? -1 : 1;
        }

        int labelCompare = collator.compare(label, another.label);
        if (labelCompare != 0) {
            return labelCompare;
        }

        int thisArea = spanX * spanY;
        int otherArea = another.spanX * another.spanY;
        // Equal areas fall back to height: a 2x2 item (area 4, spanY 2) sorts after a 4x1 item
        // (area 4, spanY 1).
        return thisArea == otherArea ? Integer.compare(spanY, another.spanY) : Integer.compare(thisArea, otherArea);
    }

    public WidgetItem(ShortcutConfigActivityInfo info) {
        super(info.getComponent(), info.getUser());
        label = r1_2.Y(info.getLabel());
        providerInfo = null;
        shortcutInfo = info;

        spanY = 1;
        spanX = 1;
    }
}

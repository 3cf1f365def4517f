/*
 * Holds what the launcher needs of one published shortcut, copied from a ShortcutInfo when the
 * record is made, so later reads do not touch the system object; isValid reports the enabled flag
 * captured at that moment.
 */
package app.shortcuts;

import android.content.ComponentName;
import android.content.pm.ShortcutInfo;
import android.os.UserHandle;

/**
 * One deep shortcut an app publishes.
 */
public class ShortcutRecord {
    public final String packageName;
    public final String id;
    public final UserHandle user;
    public final CharSequence label;
    /** The activity the shortcut is shown under, or null. */
    public final ComponentName activity;
    /**
     * Read only through isValid.
     */
    private final boolean enabled;

    public ShortcutRecord(String packageName, String id, UserHandle user, CharSequence label,
                          ComponentName activity, boolean enabled) {
        this.packageName = packageName;
        this.id = id;
        this.user = user;
        this.label = label;
        this.activity = activity;
        this.enabled = enabled;
    }

    /**
     * A snapshot: if the app disables the shortcut later, this record stays enabled until the
     * shortcuts are queried again.
     */
    public static ShortcutRecord fromShortcutInfo(ShortcutInfo info) {
        return new ShortcutRecord(info.getPackage(), info.getId(), info.getUserHandle(),
                info.getShortLabel(), info.getActivity(), info.isEnabled());
    }

    /** Whether the shortcut can still be used (its app has not disabled it). */
    public boolean isValid() {
        return enabled;
    }
}

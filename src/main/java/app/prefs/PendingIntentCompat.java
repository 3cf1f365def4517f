/*
 * Creates activity and broadcast PendingIntents through withMutabilityFlags, so callers do not
 * have to pick a mutability flag themselves on newer Android versions.
 */
package app.prefs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.util2.BuildFlags;
import app.util2.CollectionUtils;

public class PendingIntentCompat {
    /**
     * FLAG_MUTABLE exists only from API 31 (S); below that the value is 0, which
     * withMutabilityFlags treats as nothing to add.
     */
    private static final int mutabilityFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;

    /**
     * From API 31 on, one extra bit is ORed into the caller's flags: FLAG_MUTABLE when they hold
     * FLAG_UPDATE_CURRENT, otherwise FLAG_IMMUTABLE. Earlier versions return the flags unchanged.
     */
    private static int withMutabilityFlags(int flags) {
        if (!BuildFlags.isAtLeastApi31) {
            return flags;
        } else {
            // For example, FLAG_UPDATE_CURRENT alone on API 33 becomes FLAG_UPDATE_CURRENT |
            // FLAG_MUTABLE, and flags of 0 become FLAG_IMMUTABLE.
            int targetFlag = CollectionUtils.hasFlags(flags, PendingIntent.FLAG_UPDATE_CURRENT) ? mutabilityFlag : (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
            if (targetFlag == 0) {
                return flags;
            } else {
                flags |= targetFlag;
                return flags;
            }
        }
    }

    public static PendingIntent getActivityCompat(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getActivity(context, requestCode, intent, withMutabilityFlags(flags));
    }

    public static PendingIntent getBroadcastCompat(Context context, int requestCode, Intent intent, int flags) {
        return PendingIntent.getBroadcast(context, requestCode, intent, withMutabilityFlags(flags));
    }
}

package app.prefs;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.util2.BuildFlags;
import app.util2.CollectionUtils;

public class PendingIntentCompat {
    private static final int mutabilityFlag = Build.VERSION.SDK_INT >= 31 ? 33554432 : 0;

    /**
     * From API 31 on, one extra bit is ORed into the caller's flags: mutabilityFlag when the
     * checked bit is present, otherwise the other constant. Earlier versions return the flags
     * unchanged.
     */
    private static int withMutabilityFlags(int flags) {
        if (!BuildFlags.isAtLeastApi31) {
            return flags;
        } else {
            int targetFlag = CollectionUtils.hasFlags(flags, 134217728) ? mutabilityFlag : (Build.VERSION.SDK_INT >= 23 ? 67108864 : 0);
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

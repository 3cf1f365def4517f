/*
 * Identifies a posted notification by its key, along with its shortcut id and a count of at least
 * one. Equality compares only the key, so two instances with different counts or shortcut ids are
 * equal.
 */
package app.notification;

import android.app.Notification;
import android.service.notification.StatusBarNotification;

import androidx.annotation.NonNull;

import com.android.launcher3.FeatureFlags;

import java.util.ArrayList;
import java.util.List;

public class NotificationKey {
    public final String key;
    public final String shortcutId;
    public int count;

    private NotificationKey(String key, String shortcutId, int count) {
        this.key = key;
        this.shortcutId = shortcutId;
        // A notification number of 0 or a negative one is stored as 1.
        this.count = Math.max(1, count);
    }

    /**
     * Keeps the list's order and any duplicate keys.
     */
    public static List<String> extractKeys(@NonNull List<NotificationKey> notificationKeys) {
        List<String> result = new ArrayList<>(notificationKeys.size());
        for (NotificationKey key : notificationKeys) {
            result.add(key.key);
        }
        return result;
    }

    public static NotificationKey fromNotification(StatusBarNotification statusBarNotification) {
        Notification n = statusBarNotification.getNotification();
        return new NotificationKey(statusBarNotification.getKey(),
                FeatureFlags.ATLEAST_OREO ? n.getShortcutId() : null,
                n.number);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NotificationKey)) return false;
        NotificationKey o = (NotificationKey) obj;
        return o.key.equals(key);
    }
}

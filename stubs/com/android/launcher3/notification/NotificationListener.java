// Stand-in for Launcher3 (the launcher host, not served): the launcher's notification listener
// service. As Launcher3's, it keeps one badge per app (package and user) of the notifications
// posted for it, and has the running launcher's drawer draw them again.
package com.android.launcher3.notification;

import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import com.android.launcher3.LauncherActivity;
import com.android.launcher3.b0;

import java.util.HashMap;
import java.util.Map;

import app.badge.BadgeInfo;
import app.common.BadgeKey;
import app.notification.NotificationKey;

public class NotificationListener extends NotificationListenerService {
    private static final Map<BadgeKey, BadgeInfo> badges = new HashMap<>();

    /** The badge of the app's notifications, or null when it has none. */
    public static synchronized BadgeInfo getBadgeInfo(BadgeKey key) {
        return badges.get(key);
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        BadgeKey key = BadgeKey.fromNotification(sbn);
        synchronized (NotificationListener.class) {
            if (!badges.containsKey(key)) {
                badges.put(key, new BadgeInfo(key));
            }
            badges.get(key).putItem(NotificationKey.fromNotification(sbn));
        }
        redrawDrawer();
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        BadgeKey key = BadgeKey.fromNotification(sbn);
        synchronized (NotificationListener.class) {
            BadgeInfo badge = badges.get(key);
            if (badge != null && badge.removeItem(NotificationKey.fromNotification(sbn))
                    && badge.getItems().isEmpty()) {
                badges.remove(key);
            }
        }
        redrawDrawer();
    }

    private static void redrawDrawer() {
        LauncherActivity launcher = LauncherActivity.getRunning();
        if (launcher instanceof b0) {
            ((b0) launcher).getAppsView().getActiveRecyclerView().getAdapter().notifyDataSetChanged();
        }
    }
}

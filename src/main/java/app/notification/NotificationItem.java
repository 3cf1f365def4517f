/*
 * Holds what the launcher shows for one status-bar notification: title, text, icon, tap intent and
 * the auto-cancel and ongoing flags. The constructor picks the icon through a fallback chain: the
 * large icon unless the badge type asks for the small one, then the small icon (tinted later),
 * then the app's icon, then the icon cache's default icon. A null notification marks the item
 * invalid, and the icon, badge and click methods then return null, false or nothing.
 */
package app.notification;

import android.app.ActivityOptions;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.view.View;

import com.android.launcher3.AbstractFloatingView;
import com.android.launcher3.LauncherActivity;
import com.android.launcher3.compat.LauncherAppsCompat;
import com.android.launcher3.AppState;
import com.android.launcher3.graphics.IconColors;
import com.android.launcher3.FeatureFlags;
import com.hdeva.launcher.LeanUtils;

import app.common.BadgeKey;

public class NotificationItem implements View.OnClickListener {
    /**
     * Read only from Oreo on; below that it keeps the int default of 0.
     */
    private int badgeIconType;
    public PendingIntent contentIntent;
    public String key;
    public BadgeKey packageInfo;
    public CharSequence title;
    public CharSequence text;
    public boolean autoCancel;
    public boolean dismissible;
    private boolean invalid = false;

    private Drawable icon;
    private int color;
    /**
     * True means the icon is shown as loaded; false means a small icon that getTintedIcon tints
     * with the notification color.
     */
    private boolean iconLoaded;

    public NotificationItem(Context context, StatusBarNotification msg) {
        // The public fields stay null for an invalid item.
        if (msg == null) {
            invalid = true;
            return;
        }
        packageInfo = BadgeKey.fromNotification(msg);
        key = msg.getKey();
        Notification notif = msg.getNotification();
        title = notif.extras.getCharSequence(Notification.EXTRA_TITLE);
        text = notif.extras.getCharSequence(Notification.EXTRA_TEXT);
        if (FeatureFlags.ATLEAST_OREO) {
            badgeIconType = notif.getBadgeIconType();
        }

        if (FeatureFlags.ATLEAST_MARSHMALLOW) {
            // Load large icon or fallback to small icon (if large icon is hidden)
            Icon largeIcon = badgeIconType == Notification.BADGE_ICON_SMALL ? null :
                    notif.getLargeIcon();
            if (largeIcon == null) {
                icon = notif.getSmallIcon().loadDrawable(context);
                color = msg.getNotification().color;
                iconLoaded = false;
            } else {
                icon = largeIcon.loadDrawable(context);
                iconLoaded = true;
            }
        } else {
            // Below Marshmallow no icon is loaded here, so the app-icon fallback always runs and
            // the result is shown untinted.
            iconLoaded = true;
        }

        // iconLoaded keeps the value set above, so an app icon reached from the small-icon branch
        // is still tinted by getTintedIcon.
        if (icon == null) {
            // fallback to app icon
            ApplicationInfo applicationInfo = null;
            try {
                // Looks up the package under the notification's user first; on any Throwable it
                // reports it and retries under this process's user, and a second failure leaves no
                // app icon.
                applicationInfo = LauncherAppsCompat.getInstance(context).getApplicationInfo(
                        packageInfo.packageName, 0, msg.getUser());
            } catch (Throwable e) {
                LeanUtils.reportNonFatal(e);
                try {
                    applicationInfo = LauncherAppsCompat.getInstance(context).getApplicationInfo(
                            packageInfo.packageName, 0, android.os.Process.myUserHandle());
                } catch (Throwable e2) {
                    LeanUtils.reportNonFatal(e2);
                }
            }

            if (applicationInfo != null) {
                icon = applicationInfo.loadIcon(context.getPackageManager());
            }
        }

        if (icon == null) {
            // worst case
            icon = new BitmapDrawable(context.getResources(), AppState.getInstance(context)
                    .getIconCache()
                    .getDefaultIcon(msg.getUser()));
            // Setting the badge type to none makes shouldShowBadge false for the generic default
            // icon.
            badgeIconType = Notification.BADGE_ICON_NONE;
        }

        contentIntent = notif.contentIntent;
        autoCancel = (notif.flags & Notification.FLAG_AUTO_CANCEL) != 0;
        // An ongoing notification is not dismissible; every other one is.
        dismissible = (notif.flags & Notification.FLAG_ONGOING_EVENT) == 0;
    }

    public Drawable getTintedIcon(Context context, int colorAttr) {
        if (invalid) {
            return null;
        }

        if (iconLoaded) {
            return icon;
        }

        // The resolved contrast color is written back into the field, so the next call resolves
        // from it rather than from the notification's color.
        color = IconColors.resolveContrastColor(context, color, colorAttr);
        // mutate keeps the tint from changing other drawables that share this icon's state; the
        // tint list is cleared first so the single tint color takes effect.
        Drawable d = icon.mutate();
        d.setTintList(null);
        d.setTint(color);
        return d;
    }

    /**
     * Returns true when the icon is shown without tinting.
     */
    public boolean hasIcon() {
        if (invalid) {
            return false;
        }

        return iconLoaded;
    }

    public boolean shouldShowBadge() {
        if (invalid) {
            return false;
        }

        // The badge shows when the kind of icon shown matches the requested type: a loaded icon
        // with the large type, or a tinted small icon with the small type.
        return (iconLoaded && badgeIconType == Notification.BADGE_ICON_LARGE)
                || (!iconLoaded && badgeIconType == Notification.BADGE_ICON_SMALL);
    }

    @Override
    public void onClick(View view) {
        if (invalid) {
            return;
        }

        // Without an intent the click does nothing, and open floating views stay open.
        if (contentIntent == null) return;

        LauncherActivity activity = LauncherActivity.getLauncher(LauncherActivity.contextFromView(view));

        try {
            if (FeatureFlags.ATLEAST_MARSHMALLOW) {
                // The launched activity reveals from the clicked view's bounds.
                Bundle options = ActivityOptions.makeClipRevealAnimation(view, 0, 0,
                        view.getWidth(), view.getHeight()).toBundle();
                contentIntent.send(null, 0, null, null, null, null, options);
            } else {
                contentIntent.send(null, 0, null, null, null, null);
            }
            // Logging happens only when send does not throw CanceledException.
            activity.getEventLogger().logNotificationLaunch(view, contentIntent);
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
        // Cancellation and closing the floating views run even when the intent was cancelled.
        if (autoCancel) {
            activity.getNotificationProvider().cancelNotification(key);
        }
        AbstractFloatingView.closeOpenViews(activity, 2);
    }
}

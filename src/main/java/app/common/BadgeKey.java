/*
 * Pairs a package name with a user so notifications and reloads can be matched per user;
 * value-based equals and hashCode make it usable as a hash map key.
 */
package app.common;

import android.os.UserHandle;
import android.service.notification.StatusBarNotification;

import java.util.Objects;

/**
 * A package of one user: the key of an app's badge and the filter of a per-package reload.
 */
public class BadgeKey {
    public final String packageName;
    public final UserHandle user;

    public BadgeKey(String packageName, UserHandle user) {
        this.packageName = packageName;
        this.user = user;
    }

    /**
     * Takes the notification's own package and user, so the same package under two users gives two
     * different keys.
     */
    public static BadgeKey fromNotification(StatusBarNotification notification) {
        return new BadgeKey(notification.getPackageName(), notification.getUser());
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof BadgeKey)) return false;
        BadgeKey other = (BadgeKey) obj;
        // Null-tolerant field comparison; hashCode uses the same two fields, so equal keys hash
        // alike.
        return Objects.equals(packageName, other.packageName) && Objects.equals(user, other.user);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, user);
    }
}

package app.badge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import app.common.BadgeKey;
import app.notification.NotificationItem;
import app.notification.NotificationKey;

/**
 * Tracks the notification keys shown on one badge and the running total of their counts.
 */
public class BadgeInfo {

    private BadgeKey key;
    /**
     * Kept equal to the sum of count over items by putItem and removeItem; unlike getCount(), it
     * is not capped.
     */
    private int count;
    private @Nullable Shader shader;
    private @Nullable NotificationItem source;
    private List<NotificationKey> items;

    public BadgeInfo(BadgeKey key) {
        this.key = key;
        items = new ArrayList<>();
    }

    /**
     * Inserts an active notification to the badge as item or updates its values, if existing.
     *
     * @param notification notification to insert
     * @return true if the notification was added or its count changed
     */
    public boolean putItem(NotificationKey notification) {
        NotificationKey existingNotification = null;
        // Matching goes through NotificationKey.equals, so an equal key carrying a different count
        // still finds the stored entry.
        int notificationIndex = items.indexOf(notification);

        if (notificationIndex != -1) {
            existingNotification = items.get(notificationIndex);
        }

        // Check new notification count
        if (existingNotification == null) {
            // Add the notification
            boolean added = items.add(notification);

            // If added, increase count
            if (added) {
                // A new key adds its full count to the total.
                count += notification.count;
            }
            return added;
        } else {
            // No change, return without adjusting count
            if (existingNotification.count == notification.count) {
                // Equal counts leave nothing to update. Otherwise the total moves by the
                // difference (stored 3, new 5 adds 2), and the stored entry takes the new count in
                // place. The argument itself is not stored.
                return false;
            }

            // Update the stored count
            count = count - existingNotification.count + notification.count;
            existingNotification.count = notification.count;
        }
        return true;
    }

    /**
     * Checks if the badge contains an item corresponding to the specified cancelled
     * notification and removes it, if existing.
     *
     * @param cancelledNotification cancelled notification to remove
     * @return true if the notification was successfully removed
     */
    public boolean removeItem(NotificationKey cancelledNotification) {
        // Check if contains a stored notification that matches the cancelled key
        boolean removed = items.remove(cancelledNotification);

        // If removed, decrease count
        if (removed) {
            count -= cancelledNotification.count;
        }
        return removed;
    }

    public void setSource(@Nullable NotificationItem item) {
        source = item;
        // Dropping the cached shader makes the next createShader call rebuild it from the new
        // source.
        shader = null;
    }

    /**
     * Whether this and other info differ visually.
     *
     * @param other the other info to compare to
     * @return true if the drawables look different, false otherwise
     */
    public boolean differsFrom(BadgeInfo other) {
        // Must be checking equality between same badges
        if (!key.equals(other.key)) return false;

        // Then, check differences one by one
        return getCount() != other.getCount() || hasSource();
    }

    public int getCount() {
        // Display cap: a stored total of 1200 reports 999, so the rendered text is at most three
        // digits.
        return Math.min(count, 999);
    }

    public List<NotificationKey> getItems() {
        return items;
    }

    public boolean hasSource() {
        return source != null;
    }

    public boolean isSourceAnimated() {
        // If available, source is only animated if it's an icon item
        return source != null && source.hasIcon();
    }

    /**
     * Gets a {@link Shader} used for drawing the notification source icon.
     */
    public @Nullable Shader createShader(Context context, int color, int size, int padding) {
        if (source == null) return null;

        // Generate tinted drawable and transform it to bitmap for use in a shader
        if (shader == null) {
            // The shader is built once and reused until setSource runs; while it is cached, the
            // color, size and padding of later calls are ignored. newDrawable() gives a separate
            // instance, so setBounds does not resize the drawable it came from.
            Drawable drawable = source.getTintedIcon(context, color).getConstantState().newDrawable();
            // The icon fills the square inset by padding on each side: size 40 with padding 4
            // gives a 32 x 32 icon drawn at (4, 4).
            drawable.setBounds(0, 0, size - padding * 2, size - padding * 2);

            Bitmap bitmap = Bitmap.createBitmap(size, size,
                    Bitmap.Config.ARGB_8888);
            Canvas bitmapCanvas = new Canvas(bitmap);
            bitmapCanvas.translate(padding, padding);
            drawable.draw(bitmapCanvas);

            // CLAMP extends the edge pixels beyond the bitmap instead of repeating the icon.
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP,
                    Shader.TileMode.CLAMP);
        }

        return shader;
    }
}

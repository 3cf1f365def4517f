package app.badge;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.SparseArray;

import androidx.annotation.Nullable;

import com.android.launcher3.graphics.f_2;
import com.android.launcher3.graphics.j_2;

import mobi.bgn.launcher.R;

/**
 * Draws the count badge at an icon's top-right corner; all geometry scales from the size given to
 * the constructor.
 */
public class BadgeRenderer {
    private final Context context;
    private final SparseArray<Bitmap> bitmapCache;

    private final int iconSize;
    private final int shadowOffset;
    private final int borderWidth;
    private final int topInset;
    private final int rightInset;
    private final int textHeight;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final CircleMask smallMask;
    private final CircleMask largeMask;

    public BadgeRenderer(Context context, int size) {
        this.context = context;
        Resources res = context.getResources();

        // The casts truncate: size 100 gives iconSize 38, border 12, shadow offset 2, insets 5 and
        // 6, and text size 26.
        iconSize = (int) (0.38f * size);
        borderWidth = (int) (0.12f * size);
        shadowOffset = (int) (0.02f * size);
        topInset = (int) (0.05f * size);
        rightInset = (int) (0.06f * size);

        textPaint.setTextSize(0.26f * size);
        textPaint.setTextAlign(Paint.Align.CENTER);

        // Must come after the iconSize assignment, because CircleMask sizes its bitmap from
        // iconSize.
        smallMask = new CircleMask(res.getDimensionPixelSize(R.dimen.badge_small_padding));
        largeMask = new CircleMask(res.getDimensionPixelSize(R.dimen.badge_large_padding));

        // Measure the height of a digit
        Rect textSize = new Rect();
        textPaint.getTextBounds("0", 0, 1, textSize);
        textHeight = textSize.height();

        // Keyed by text length. Since getCount() is at most 999, a positive count needs at most
        // three digits.
        bitmapCache = new SparseArray<>(3);
    }

    /**
     * Draws badge on a canvas.
     *
     * @param canvas      canvas to draw on
     * @param colors      badge colors
     * @param badge       badge info
     * @param iconBounds  icon bounds
     * @param progress    badge animation progress
     * @param shadowDelta the shadow offset, with current state's shadow delta within bounds
     */
    public void draw(Canvas canvas, f_2 colors, @Nullable BadgeInfo badge,
                     Rect iconBounds, float progress, Point shadowDelta) {
        // Set up paints and mask
        textPaint.setColor(colors.e);
        // Animated sources get the mask with the small padding; everything else gets the large
        // one.
        CircleMask mask = badge != null && badge.isSourceAnimated() ? smallMask : largeMask;
        // Pre-load the source shader
        if (badge != null) {
            // Called only to build and cache the shader. The padding of whichever mask is picked
            // first stays baked in until the source changes.
            badge.createShader(context, colors.b, iconSize, mask.padding);
        }

        // Get the background bitmap, cached by text length
        String text = badge != null ? String.valueOf(badge.getCount()) : "0";
        // Without a badge the text is "0", so it shares the one-digit entry.
        Bitmap bg = bitmapCache.get(text.length());
        if (bg == null) {
            bg = new j_2.a_2(Color.WHITE).c(iconSize).a(iconSize, iconSize);
            bitmapCache.put(text.length(), bg);
        }

        // Position in the top right corner
        int y = iconBounds.top + iconSize / 2;
        // The badge centre sits iconSize / 2 in from the top and right edges of the icon bounds.
        int x = iconBounds.right - iconSize / 2;

        // Draw at correctly scaled location with animated shadow delta
        float offset = 0.6F;
        canvas.save();
        // The shadow delta is capped at shadowOffset on each axis; x moves the badge right and y
        // moves it up.
        canvas.translate(x + Math.min(shadowOffset, shadowDelta.x), y - Math.min(shadowOffset, shadowDelta.y));
        // At progress 1 the badge is drawn at 60% scale; progress 0 collapses it to nothing.
        canvas.scale(progress * offset, progress * offset);

        // Draw the background for the notification count
        iconPaint.setColorFilter(colors.c);
        int height = bg.getHeight();
        iconPaint.setColorFilter(colors.d);
        // The integer division happens before the float conversion: height 39 gives -19, centring
        // the bitmap on the translated origin.
        float half = -height / 2;
        canvas.drawBitmap(bg, half, half, iconPaint);
        // Draw the count text centred on the badge
        if (badge != null) {
            canvas.drawText(text, 0, textHeight / 2, textPaint);
        }
        // Undoes the translate and scale so later drawing on the canvas is unaffected.
        canvas.restore();
    }

    /**
     * An alpha-only square of side iconSize holding a circle of radius iconSize / 2 - padding at
     * its centre: iconSize 38 with padding 4 gives radius 15 at (19, 19).
     */
    private class CircleMask {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        private final int padding;
        private final Bitmap maskBitmap;

        public CircleMask(int padding) {
            this.padding = padding;
            this.maskBitmap = Bitmap.createBitmap(iconSize, iconSize, Bitmap.Config.ALPHA_8);
            Canvas c = new Canvas();
            c.setBitmap(maskBitmap);
            c.drawCircle(iconSize / 2, iconSize / 2, iconSize / 2 - padding, paint);
        }
    }
}

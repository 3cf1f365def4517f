/*
 * Interpolates an outline between two rectangles and two corner radii, without the translationZ
 * offset. edgeFlags decides whether the top and bottom edges are pushed outward by the current
 * radius. When an edge is pushed out, that side's rounded corners fall outside the interpolated
 * rect.
 */
package app.anim;

import android.graphics.Rect;

public class RectInterpolatedOutlineProvider extends ElevationOutlineProvider {
    private final float startRadius;
    private final float endRadius;

    private final Rect startRect;
    private final Rect endRect;

    // Bit 1 keeps the top edge in place, bit 2 keeps the bottom edge in place.
    private final int edgeFlags;



    public RectInterpolatedOutlineProvider(float startRadius, float endRadius, Rect startRect, Rect endRect, int edgeFlags) {
        this.startRadius = startRadius;
        this.endRadius = endRadius;

        this.startRect = startRect;
        this.endRect = endRect;

        this.edgeFlags = edgeFlags;
    }

    public RectInterpolatedOutlineProvider(float startRadius, float endRadius, Rect startRect, Rect endRect) {
        // 3 sets both bits, so neither edge is extended.
        this(startRadius, endRadius, startRect, endRect, 3);
    }

    @Override
    public boolean usesTranslationZ() {
        return false;
    }

    @Override
    public void applyProgress(float progress) {
        float oneMProgress = 1-progress;
        radius = startRadius * oneMProgress + endRadius * progress;

        bounds.left = (int) (startRect.left * oneMProgress + endRect.left * progress);
        bounds.top = (int) (startRect.top * oneMProgress + endRect.top * progress);
        if ((edgeFlags & 1) == 0) {
            // E.g. with radius 12 and bit 1 clear, top moves up 12, so the top corners' rounding
            // lies beyond the blended rect.
            bounds.top -= radius;
        }

        bounds.right = (int) (startRect.right * oneMProgress + endRect.right * progress);
        bounds.bottom = (int) (startRect.bottom * oneMProgress + endRect.bottom * progress);
        if ((edgeFlags & 2) == 0) {
            // Likewise, a clear bit 2 extends the bottom downward by the radius.
            bounds.bottom += radius;
        }
    }
}

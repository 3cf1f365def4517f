// Stand-in for Launcher3 (the launcher host, not served): draws shapes with a soft shadow.
package com.android.launcher3.graphics;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public class j_2 {

    /** Builds a rounded pill of one colour with a shadow below it. */
    public static class a_2 {
        private final int color;
        private float radius;
        private float shadowBlur;
        private float keyShadowDistance;

        public a_2(int color) {
            this.color = color;
        }

        /** Sizes the corners, blur and shadow offset for a pill of the given height. */
        public a_2 c(int size) {
            radius = size / 2f;
            shadowBlur = Math.max(1f, size / 32f);
            keyShadowDistance = size / 16f;
            return this;
        }

        /** The pill of the given size, drawn centred in a bitmap with room for the shadow. */
        public Bitmap a(int width, int height) {
            int pad = (int) Math.ceil(shadowBlur + keyShadowDistance);
            Bitmap bitmap = Bitmap.createBitmap(width + 2 * pad, height + 2 * pad, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            RectF bounds = new RectF(pad, pad, pad + width, pad + height);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // This stub draws a single shadow, offset below the pill; Launcher3's ShadowGenerator
            // builder draws both an ambient shadow around the pill and a key shadow offset below
            // it.
            paint.setColor(Color.argb(30, 0, 0, 0));
            paint.setMaskFilter(new BlurMaskFilter(shadowBlur, BlurMaskFilter.Blur.NORMAL));
            canvas.drawRoundRect(new RectF(bounds.left, bounds.top + keyShadowDistance,
                    bounds.right, bounds.bottom + keyShadowDistance), radius, radius, paint);
            paint.setMaskFilter(null);
            paint.setColor(color);
            canvas.drawRoundRect(bounds, radius, radius, paint);
            return bitmap;
        }
    }
}

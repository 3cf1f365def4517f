/*
 * Supplies the shared drawing and sizing of a search bar, while subclasses decide its width and
 * react to lifecycle hooks. The pill background is a GradientDrawable whose corner radius tracks
 * half the height. onLayoutReset runs on attach, onLayoutDetached before detach, and
 * onLayoutInvalidated after each colour change. Subclasses build a shadow with createShadowBitmap
 * and paint it centred under the bar with drawShadow, using shadowPaint.
 */
package com.google.android.apps.nexuslauncher.qsb;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.speech.RecognizerIntent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.android.launcher3.LauncherActivity;

import mobi.bgn.launcher.R;

/**
 * Base of the search bars: a pill of one colour with a shadow, sized by the subclass. A tap on the
 * mic icon starts a voice search.
 */
public abstract class AbstractQsbLayout extends FrameLayout implements View.OnClickListener {
    protected final LauncherActivity activity;
    /**
     * Both fields refer to the same LauncherActivity.
     */
    protected final LauncherActivity launcher;
    protected final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final GradientDrawable background = new GradientDrawable();

    public AbstractQsbLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AbstractQsbLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        activity = LauncherActivity.getLauncher(context);
        launcher = activity;
        // The background stays white until setQsbColor is called.
        background.setColor(Color.WHITE);
        setBackground(background);
    }

    protected abstract boolean isSearchBarDark();

    /** The bar's width for a screen (or parent) of the given width. */
    public abstract int measureWidth(int width);

    protected abstract void onLayoutDetached();

    protected abstract void onLayoutInvalidated();

    protected abstract void onLayoutReset();

    public void setQsbColor(int color) {
        background.setColor(color);
        onLayoutInvalidated();
        invalidate();
    }

    /** The horizontal margins of this bar. */
    protected int getWidthMargin() {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp instanceof MarginLayoutParams) {
            return ((MarginLayoutParams) lp).leftMargin + ((MarginLayoutParams) lp).rightMargin;
        }
        return 0;
    }

    /** The shift that centres this bar in its parent. */
    protected float getTranslationXMargin() {
        if (!(getParent() instanceof View)) {
            return 0;
        }
        View parent = (View) getParent();
        // For example, a parent 1080 wide and a bar 1000 wide at left 20 give 40 − 20 = 20.
        return (parent.getWidth() - getWidth()) / 2f - getLeft();
    }

    /** A blurred pill the size of this bar, drawn below it as its shadow. */
    protected Bitmap createShadowBitmap(float blurRadius, float keyShadowOffset, int color) {
        // The bitmap is padded on every side by the blur radius, rounded up, so the blur is not
        // clipped, and is made taller by the key shadow offset.
        int pad = (int) Math.ceil(blurRadius);
        int width = Math.max(1, getWidth());
        // Each side is at least 1 pixel, since a bitmap cannot be created with zero size before
        // the bar is laid out.
        int height = Math.max(1, getHeight());
        Bitmap bitmap = Bitmap.createBitmap(width + 2 * pad, height + 2 * pad + (int) keyShadowOffset,
                Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A colour of 0 means the default, translucent black at alpha 60.
        paint.setColor(color == 0 ? Color.argb(60, 0, 0, 0) : color);
        if (blurRadius > 0) {
            paint.setMaskFilter(new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL));
        }
        float radius = height / 2f;
        new Canvas(bitmap).drawRoundRect(new RectF(pad, pad + keyShadowOffset, pad + width,
                pad + keyShadowOffset + height), radius, radius, paint);
        return bitmap;
    }

    protected void drawShadow(Bitmap shadow, Canvas canvas) {
        float left = (getWidth() - shadow.getWidth()) / 2f;
        // Centring that bitmap puts its pill half the offset below the bar: in the example above,
        // left −7 and top −9 place the pill at x 0 and y 2.
        float top = (getHeight() - shadow.getHeight()) / 2f;
        canvas.drawBitmap(shadow, left, top, shadowPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int barWidth = measureWidth(width);
        // A width of 0 or less leaves the parent's width spec as it was.
        if (barWidth > 0) {
            widthMeasureSpec = MeasureSpec.makeMeasureSpec(barWidth, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        background.setCornerRadius(h / 2f);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        onLayoutReset();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The hook runs before the framework's own detach handling.
        onLayoutDetached();
        super.onDetachedFromWindow();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.mic_icon) {
            try {
                // NEW_TASK lets the voice search start from any context, and on a device with no
                // handler for it the tap does nothing.
                getContext().startActivity(new Intent(RecognizerIntent.ACTION_VOICE_SEARCH_HANDS_FREE)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (ActivityNotFoundException e) {
                // No voice search on this device.
            }
        }
    }
}

/*
 * An ImageView that draws its image with rounded corners or as an oval and paints a blurred drop
 * shadow under it, sized from the elevation. RenderScript objects are created on a shared
 * background thread and released on detach, and the volatile destroyed flag cancels a setup that
 * is still running. On draw, the image is rendered into a padded bitmap, tinted by a color matrix,
 * blurred, cached in blurredBitmap and drawn shifted downward before the image itself. Any
 * invalidate drops the cache so the next draw rebuilds it; if the scripts are not ready, no shadow
 * is drawn and a redraw is posted once setup succeeds.
 */
package com.valsalor.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.Matrix4f;
import android.renderscript.RSIllegalArgumentException;
import android.renderscript.RSInvalidStateException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicColorMatrix;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.android.launcher3.R;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import com.makeramen.roundedimageview.RoundedDrawable;

public class ElevationRoundedImageView extends AppCompatImageView {

    /**
     * One cached thread pool, shared by all instances, runs every RenderScript setup so it stays
     * off the UI thread.
     */
    private static final ExecutorService backgroundExecutor = Executors.newCachedThreadPool();

    private final Rect clipBounds = new Rect();

    /**
     * Written on the setup thread and read on the UI thread, hence volatile; null before setup
     * finishes and may be destroyed after release.
     */
    private volatile RenderScript renderScript;
    private volatile ScriptIntrinsicColorMatrix colorMatrixScript;
    private volatile ScriptIntrinsicBlur blurScript;

    private Bitmap blurredBitmap = null;
    private AtomicBoolean scriptsReady = new AtomicBoolean(false);
    /**
     * Set when a blur was wanted before the scripts existed; a successful setup clears it and
     * posts a redraw.
     */
    private AtomicBoolean pendingRefresh = new AtomicBoolean(false);

    private boolean drawDisabled = false;

    private boolean forceClip = false;
    private boolean translucent = false;
    private boolean oval = false;
    /**
     * Set on detach; setup checks it between steps and gives up, freeing whatever it had made.
     */
    private volatile boolean destroyed = false;

    /**
     * Counts consecutive blur failures; only the first two start a new setup, and a successful
     * blur resets it.
     */
    private int blurFailures = 0;

    private float elevation = 0;
    private float cornerRadius = 0;

    public ElevationRoundedImageView(Context context) {
        super(context);
        init(context, null);
    }

    public ElevationRoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ElevationRoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Throwing lets initRenderScript leave from any step through its single cancellation handler.
     */
    private void checkNotDestroyed() throws CancellationException {
        if (destroyed) {
            throw new CancellationException();
        }
    }

    private void initRenderScript() {
        try {
            checkNotDestroyed();
            renderScript = RenderScript.create(getContext());

            checkNotDestroyed();
            Element element = Element.U8_4(renderScript);
            checkNotDestroyed();
            blurScript = ScriptIntrinsicBlur.create(renderScript, element);
            checkNotDestroyed();
            colorMatrixScript = ScriptIntrinsicColorMatrix.create(renderScript);
            checkNotDestroyed();
            scriptsReady.set(true);
            checkNotDestroyed();
            if (pendingRefresh.getAndSet(false)) {
                checkNotDestroyed();
                postInvalidate();
            }

        } catch (CancellationException ignored) {
            // Detached during setup: free what was created so far.
            releaseResources();
        } catch (RSInvalidStateException | RSIllegalArgumentException ignored) {
            // RenderScript setup failed: free the partial objects and keep a refresh pending so a
            // later successful setup redraws.
            releaseResources();
            pendingRefresh.set(true);
        }
    }

    private void updateBlurredBitmap() {
        if (getDrawable() != null) {
            // A null result leaves the cache empty, so the next onDraw tries again.
            blurredBitmap = blurBitmap(drawToBitmap(getDrawable()));
        }
    }

    /**
     * Grows linearly to 25 at an elevation of 24dp and is capped there, the largest radius
     * ScriptIntrinsicBlur accepts; at density 2, 24dp is 48px and an elevation of 24px gives 24 /
     * 48 * 25 = 12.5.
     */
    private float getBlurRadius() {
        float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, getResources().getDisplayMetrics());
        return Math.min(elevation / size * 25f, 25f);
    }

    private Bitmap drawToBitmap(Drawable drawable) {
        float blurRadius = getBlurRadius();
        // The cast applies before the multiplication, so a radius of 12.5 gives (int) 12.5 * 2 =
        // 24 pixels of padding.
        int shadowPadding = (int) blurRadius * 2;

        int width = shadowPadding + getWidth();
        int height = shadowPadding + getHeight();

        Bitmap bitmap;

        // Before layout the size can be zero, and Bitmap.createBitmap rejects non-positive sizes,
        // so a 1x1 bitmap stands in.
        if (width <= 0 || height <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);

        // Offsets the image by the blur radius so the blur can spread into the top and left
        // margin, then applies padding and the image matrix as the ImageView does.
        canvas.translate(blurRadius + getPaddingLeft(), blurRadius + getPaddingTop());

        if (getImageMatrix() != null)
            canvas.concat(getImageMatrix());

        drawable.draw(canvas);
        return bitmap;
    }

    private Bitmap blurBitmap(Bitmap bitmap) {
        // Scripts not created yet: record that a refresh is needed and return no shadow.
        if (renderScript == null || colorMatrixScript == null || blurScript == null) {
            pendingRefresh.set(true);
            return null;
        }
        Allocation tmpIn, tmpOut;
        try {
            tmpIn = Allocation.createFromBitmap(renderScript, bitmap);
            tmpOut = Allocation.createTyped(renderScript, tmpIn.getType());

            // Both matrices are diagonal: the translucent one keeps scaled color channels, the
            // other zeroes them and keeps only scaled alpha, giving a dark shadow shaped by the
            // image's alpha.
            Matrix4f matrix = translucent ? new Matrix4f(new float[]{0.4f, 0.0f, 0.0f, 0.0f, 0.0f, 0.4f, 0.0f, 0.0f, 0.0f, 0.0f, 0.4f, 0.0f, 0.0f, 0.0f, 0.0f, 0.6f})
                    : new Matrix4f(new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.4f});

            colorMatrixScript.setColorMatrix(matrix);

            colorMatrixScript.forEach(tmpIn, tmpOut);

            blurScript.setRadius(getBlurRadius());

            // The blur reads the tinted copy and writes into tmpIn, which is copied back into the
            // input bitmap, so that same bitmap is returned.
            blurScript.setInput(tmpOut);

            blurScript.forEach(tmpIn);

            tmpIn.copyTo(bitmap);
            tmpIn.destroy();
            tmpOut.destroy();

            blurFailures = 0;

        } catch (RSInvalidStateException | RSIllegalArgumentException | NullPointerException ignored) {

            // Compares the count before incrementing: failures 0 and 1 restart setup; later ones
            // only return null until a blur succeeds.
            if (blurFailures++ < 2) {
                pendingRefresh.set(true);
                backgroundExecutor.execute(this::initRenderScript);
            }
            return null;
        }

        return bitmap;
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        backgroundExecutor.execute(this::initRenderScript);

        setAdjustViewBounds(true);

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.ElevationRoundedImageView);
        // Defaults to the view's current elevation, truncated to whole pixels.
        elevation = array.getDimensionPixelSize(R.styleable.ElevationRoundedImageView_erv_elevation, (int) getElevation());
        cornerRadius = array.getDimension(R.styleable.ElevationRoundedImageView_erv_cornerRadius, 0);
        drawDisabled = array.getBoolean(R.styleable.ElevationRoundedImageView_erv_disableShadow, false);
        translucent = array.getBoolean(R.styleable.ElevationRoundedImageView_erv_translucent, false);
        forceClip = array.getBoolean(R.styleable.ElevationRoundedImageView_erv_forceClip, false);
        boolean ovalAttr = array.getBoolean(R.styleable.ElevationRoundedImageView_erv_oval, false);
        array.recycle();

        // setCornerRadius resets oval to false, so the oval attribute is applied only after it.
        setCornerRadius(cornerRadius);
        oval = ovalAttr;
    }

    private void releaseResources() {
        // Each destroy runs on its own, so a null field or failing destroy does not skip the rest;
        // scripts go before their RenderScript context.
        runSafely(this::destroyColorMatrixScript);
        runSafely(this::destroyBlurScript);
        runSafely(this::destroyRenderScript);
    }

    @Override
    public void invalidate() {
        // Every invalidation, including those from the setters, drops the cached shadow so the
        // next onDraw rebuilds it with the current size and settings.
        blurredBitmap = null;
        super.invalidate();
    }

    @Override
    protected void onAttachedToWindow() {
        // The shadow is drawn beyond the view's bounds, so the parent must stop clipping its
        // children for it to show.
        if (!isInEditMode() && getParent() instanceof ViewGroup && ((ViewGroup) getParent()).getClipChildren())
            ((ViewGroup) getParent()).setClipChildren(false);
        // Resources were released on an earlier detach; rebuild them in the background.
        if (destroyed) {
            destroyed = false;
            backgroundExecutor.execute(this::initRenderScript);
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Set first so a setup still running stops at its next check.
        destroyed = true;
        scriptsReady.set(false);
        pendingRefresh.set(false);
        releaseResources();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!isInEditMode() && canvas != null) {
            if (getDrawable() != null) {
                // Wraps the drawable once; after setImageDrawable it is a RoundedDrawable, so
                // later draws skip this.
                if (!(getDrawable() instanceof RoundedDrawable)) {
                    Drawable drawable = RoundedDrawable.fromDrawable(getDrawable());
                    if (drawable instanceof RoundedDrawable) {
                        ((RoundedDrawable) drawable).setOval(oval);
                        ((RoundedDrawable) drawable).setCornerRadius(cornerRadius);
                        setImageDrawable(drawable);
                    }
                }
            }

            // Only views with positive elevation get a shadow; after a failed blur the cache stays
            // null and each draw retries.
            if (blurredBitmap == null && elevation > 0) {
                updateBlurredBitmap();
            }

            if (getDrawable() != null) {
                Rect bounds = getDrawable().copyBounds();

                if (blurredBitmap != null) {
                    canvas.save();

                    // With the shadow disabled the blurred bitmap is still built but not drawn.
                    if (!drawDisabled) {
                        canvas.getClipBounds(clipBounds);
                        // Grows the clip by twice the blur radius on every side so the blurred
                        // edges outside the view are not cut off.
                        clipBounds.inset((int) (-2 * getBlurRadius()), (int) (-2 * getBlurRadius()));

                        if (forceClip) {
                            canvas.clipRect(clipBounds);
                        } else {
                            canvas.save();
                            canvas.clipRect(clipBounds);
                        }

                        // The bitmap's content starts one blur radius in, so subtracting the full
                        // radius aligns it horizontally while subtracting half moves it down; with
                        // radius 12.5 and bounds.top 0 the content lands 6.25px below the image.
                        canvas.drawBitmap(blurredBitmap, bounds.left - getBlurRadius(), bounds.top - getBlurRadius() / 2f, null);
                    }

                    canvas.restore();
                }
            }
        }
        // Drawn after the shadow so the image sits on top of it.
        super.onDraw(canvas);
    }

    public void setCornerRadius(float radius) {
        oval = false;
        cornerRadius = radius;
        // Gives the view margins equal to the radius on every side when the parent uses margin
        // layout params.
        if (getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
            ((ViewGroup.MarginLayoutParams) getLayoutParams()).setMargins((int) radius, (int) radius, (int) radius, (int) radius);
        invalidate();
    }

    @Override
    public void setElevation(float elevation) {
        // Stored for getBlurRadius; the new radius is used the next time the shadow is rebuilt.
        this.elevation = elevation;
        super.setElevation(elevation);
    }

    public void setForceClip(boolean forceClip) {
        this.forceClip = forceClip;
        invalidate();
    }

    public void setOval(boolean oval) {
        this.oval = oval;
        invalidate();
    }

    public void setTranslucent(boolean translucent) {
        this.translucent = translucent;
        invalidate();
    }

    private void destroyColorMatrixScript() {
        colorMatrixScript.destroy();
    }

    private void destroyBlurScript() {
        blurScript.destroy();
    }

    private void destroyRenderScript() {
        renderScript.destroy();
    }

    /**
     * Swallows any Exception the action throws.
     */
    private void runSafely(Runnable runnable) {
        try {
            runnable.run();
        } catch (Exception ignored) {
        }
    }
}

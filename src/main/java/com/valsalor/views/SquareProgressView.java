/*
 * Draws a circular progress arc for a value from 0 to 100 inside the view's bounds, and can square
 * itself through squareType in the same way as the other views. Progress changes go through
 * updateProgress, which clamps the value and then either applies it at once or animates it over
 * one second by feeding each frame back through the immediate path. Each applied value refreshes
 * the paint and writes formatted text into a TextView found by id in the parent. The paint color
 * comes from progress bands when default colors are on, and a gradient replaces it when either
 * gradient color is nonzero. The fields survive instance-state cycles through SavedState.
 */
package com.valsalor.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.IdRes;
import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import com.android.launcher3.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import app.leftscreen.PercentFormat;

import app.util2.ViewUtils;

public class SquareProgressView extends View {
    @ColorInt
    private static final int DEFAULT_STROKE_COLOR = Color.parseColor("#ef5350");

    private final Rect bounds = new Rect();
    private SquareType squareType;
    /**
     * In pixels. A positive value overrides strokeWidthPercent.
     */
    private float strokeWidth;
    /**
     * A percentage of the view's height, used when strokeWidth is 0.
     */
    private float strokeWidthPercent;
    @ColorInt
    private int strokeColor;
    @ColorInt
    private int strokeGradientStart;
    @ColorInt
    private int strokeGradientEnd;
    /**
     * Kept within 0 to 100 by updateProgress. The arc sweeps 3.6 degrees per unit.
     */
    private float progress;
    /**
     * When true, updatePaint replaces strokeColor with the band color for the current progress,
     * overriding both the attribute and setStrokeColor.
     */
    private boolean useDefaultProgressColors;
    private Paint strokePaint;
    private LinearGradient strokeGradient;
    /**
     * Each progress animation forwards its lifecycle events to these listeners. They are cleared
     * on detach.
     */
    private Set<Animator.AnimatorListener> progressListeners = new HashSet<>();
    private TextView progressTextView;
    /**
     * Prevents a second fade of the text from starting while one is still running.
     */
    private boolean isFadingIn = false;
    private boolean ready = false;
    private @IdRes
    int progressViewId;
    private int centerDistanceToStroke = 0;
    private RectF strokeRect = new RectF();


    public SquareProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SquareProgressView);
        readAttributes(a);
    }

    public SquareProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SquareProgressView);
        readAttributes(a);
    }

    /**
     * Gets suitable color for the color range
     */
    @ColorInt
    private int getStrokeColorByProgress() {
        // Bands are checked from the highest down: 75 and above, 50 and above, 25 and above, then
        // everything below. For example, a progress of 60 picks the second color. Each call parses
        // the color again.
        if (progress >= 75) return Color.parseColor("#65ba69");
        else if (progress >= 50) return Color.parseColor("#ffc107");
        else if (progress >= 25) return Color.parseColor("#f89300");
        else return Color.parseColor("#ef5350");
    }

    private void readAttributes(TypedArray a) {
        // The indices follow the styleable's attribute order. strokeColor is read only when
        // default colors are off. Otherwise it stays 0 until updatePaint computes it.
        useDefaultProgressColors = a.getBoolean(8, true);
        squareType = SquareType.fromValue(a.getInt(2, 0));
        strokeWidth = a.getDimension(6, dpToPx(7));
        strokeWidthPercent = a.getFloat(7, 0);
        if (!useDefaultProgressColors) {
            strokeColor = a.getColor(3, DEFAULT_STROKE_COLOR);
        }
        strokeGradientStart = a.getColor(5, 0);
        strokeGradientEnd = a.getColor(4, 0);
        progress = a.getFloat(0, 0);
        progressViewId = a.getResourceId(1, -1);
        a.recycle();

        // A percent width applies only when strokeWidth equals the 7 dp default. For example, at
        // density 2 the default is 14 px, so a percent of 5 with no width attribute clears
        // strokeWidth to 0 and getStrokeWidth then uses 5 percent of the height. An explicit width
        // that equals 14 px is treated the same way.
        if (strokeWidthPercent != 0 && strokeWidth == dpToPx(7))
            strokeWidth = 0;
        // This runs before layout, when getHeight is 0. The paint is therefore built with a stroke
        // width of 0, and onDraw rebuilds it later.
        refreshPaint();
    }

    private void updatePaint(boolean reinitialize) {
        if (useDefaultProgressColors) {
            strokeColor = getStrokeColorByProgress();
        }
        // A full rebuild picks up the current stroke width. Otherwise only the band color is
        // refreshed.
        if (reinitialize || strokePaint == null) {
            strokePaint = new Paint();
            strokePaint.setColor(strokeColor);
            strokePaint.setAntiAlias(true);
            // The stroke width is truncated to an int. For example, 7.8 px becomes 7.
            strokePaint.setStrokeWidth((int) getStrokeWidth());
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStyle(Paint.Style.STROKE);
        } else if (useDefaultProgressColors && strokeColor != strokePaint.getColor()) {
            strokePaint.setColor(strokeColor);
        }
        // The gradient is recreated on every call from (0,0) to the current width and height, so
        // it follows size changes. Because it is set as the shader, it replaces the paint color in
        // the stroke.
        if (hasGradient()) {
            strokePaint.setDither(true);
            strokeGradient = new LinearGradient(0, 0, getWidth(), getHeight(), strokeGradientStart, strokeGradientEnd, Shader.TileMode.CLAMP);
            strokePaint.setShader(strokeGradient);
        } else if (strokePaint.getShader() != null) {
            strokePaint.setShader(null);
        }

        // Runs last, so the text receives the strokeColor that was just computed.
        updateProgressText();
    }

    private int dpToPx(float dp) {
        // Truncates the result. For example, 7 dp at density 2.625 gives 18 px (18.375).
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    private boolean hasGradient() {
        // A value of 0 (transparent) at both ends means no gradient, which matches the defaults
        // returned by the getters below.
        return (strokeGradientStart != 0 || strokeGradientEnd != 0);
    }

    private void restoreState(SavedState ss) {
        strokeWidthPercent = ss.strokeWidthPercent;
        strokeWidth = ss.strokeWidth;
        progress = ss.progress;
        useDefaultProgressColors = ss.useDefaultProgressColors;
        isFadingIn = ss.isFadingIn;
        progressViewId = ss.progressViewId;
        strokeColor = ss.strokeColor;
        strokeGradientStart = ss.strokeGradientStart;
        strokeGradientEnd = ss.strokeGradientEnd;
        centerDistanceToStroke = ss.centerDistanceToStroke;

        // Repeats the rule from readAttributes, so a restored default width again yields to the
        // percentage.
        if (strokeWidthPercent != 0 && strokeWidth == dpToPx(7))
            strokeWidth = 0;
        if (progressTextView == null && progressViewId != -1)
            progressTextView = findViewById(progressViewId);
        updateProgress(progress, false);
    }

    private String getProgressText() {
        // Passes progress to the shared format as a fraction. For example, 42.5 becomes 0.425.
        return PercentFormat.getFormat().format(progress / 100f);
    }

    private void updateProgressText() {
        if (progressTextView != null) {
            progressTextView.setText(getProgressText());
            //synchronize the colors of the progress and the text
            if (strokeColor != progressTextView.getTextColors().getDefaultColor())
                progressTextView.setTextColor(strokeColor);

            // Starts a 300 ms fade only when the text is not VISIBLE and no fade is already
            // running. isFadingIn is set after the call and cleared by the end callback.
            if (!isFadingIn && progressTextView.getVisibility() != VISIBLE) {
                ViewUtils.fadeInWithListener(progressTextView, 300, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        isFadingIn = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                isFadingIn = true;
            }
        }
    }

    private void refreshPaint() {
        updatePaint(false);
    }

    /**
     * Called by SquarePercentRelativeLayout on its first SquareProgressView child after inflation.
     */
    public void attachLayout(View layout) {
        //DO NOTHING
    }

    /**
     * Gets the stroke width in pixels
     *
     * @return the stroke width in pixels
     */
    public float getStrokeWidth() {
        // Returns 0 before layout, even when an explicit width is set. For example, a height of
        // 200 with a percent of 4 gives 8 px.
        if (getHeight() == 0)//Do not divide by 0
            return 0f;
        if (strokeWidth > 0f)
            return strokeWidth;
        return strokeWidthPercent * getHeight() / 100f;
    }

    public void setProgress(float progress) {
        updateProgress(progress, true);
    }

    public void updateProgress(float progress, boolean animated) {
        // An equal value returns early without any refresh. Clamping happens after this
        // comparison, so 150 passes the check even when progress is already 100, and is then
        // clamped to 100.
        if (this.progress != progress) {
            if (progress <= 0)
                progress = 0f;
            else if (progress >= 100)
                progress = 100f;

            float oldProgress = this.progress;
            if (animated) {
                final float newValue = progress;
                final float oldValue = oldProgress;

                // The animation runs from the current value to the clamped target over 1000 ms
                // with ease-in-out.
                ValueAnimator progressAnimator = ValueAnimator.ofFloat(oldValue, newValue);
                progressAnimator.setDuration(1000);
                progressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    private Float lastValue;

                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        // Each frame goes through the immediate path, so progress, color and text
                        // follow the animated value.
                        if ((lastValue = (Float) animation.getAnimatedValue()) != null)
                            updateProgress(lastValue, false);
                    }
                });
                progressAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        for (Iterator<Animator.AnimatorListener> iterator = progressListeners.iterator(); iterator.hasNext(); ) {
                            Animator.AnimatorListener next = iterator.next();
                            next.onAnimationStart(animation);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Sets the exact target and repaints, then notifies the listeners.
                        SquareProgressView.this.progress = newValue;
                        SquareProgressView.this.refreshPaint();
                        SquareProgressView.this.invalidate();

                        for (Iterator<Animator.AnimatorListener> iterator = progressListeners.iterator(); iterator.hasNext(); ) {
                            Animator.AnimatorListener next = iterator.next();
                            next.onAnimationEnd(animation);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        for (Iterator<Animator.AnimatorListener> iterator = progressListeners.iterator(); iterator.hasNext(); ) {
                            Animator.AnimatorListener next = iterator.next();
                            next.onAnimationCancel(animation);
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        for (Iterator<Animator.AnimatorListener> iterator = progressListeners.iterator(); iterator.hasNext(); ) {
                            Animator.AnimatorListener next = iterator.next();
                            next.onAnimationRepeat(animation);
                        }
                    }

                    @Override
                    @TargetApi(26)
                    public void onAnimationStart(Animator animation, boolean isReverse) {
                        for (Iterator<Animator.AnimatorListener> iterator = progressListeners.iterator(); iterator.hasNext(); ) {
                            Animator.AnimatorListener next = iterator.next();
                            next.onAnimationStart(animation, isReverse);
                        }
                    }

                    @Override
                    @TargetApi(26)
                    public void onAnimationEnd(Animator animation, boolean isReverse) {
                        for (Iterator<Animator.AnimatorListener> iterator = progressListeners.iterator(); iterator.hasNext(); ) {
                            Animator.AnimatorListener next = iterator.next();
                            next.onAnimationEnd(animation, isReverse);
                        }
                    }
                });
                progressAnimator.start();
            } else {
                this.progress = progress;
                refreshPaint();
                invalidate();
            }
        }
    }

    /**
     * Clear all active progress listeners
     */
    public void clearListeners() {
        progressListeners.clear();
    }

    /**
     * @return the default color
     */
    public int getStrokeColorDefault() {
        return DEFAULT_STROKE_COLOR;
    }

    public void setStrokeColor(@ColorInt int strokeColor) {
        // Clears both gradient colors so that the solid color shows. With default colors on, the
        // next paint update replaces this color with the band color.
        this.strokeColor = strokeColor;
        strokeGradientStart = 0;
        strokeGradientEnd = 0;
        refreshPaint();
        invalidate();
    }

    /**
     * Default transparent
     */
    public int getStrokeGradientStartDefault() {
        // Transparent is 0, which hasGradient treats as no gradient.
        return Color.TRANSPARENT;
    }

    /**
     * Default transparent
     */
    public int getStrokeGradientEndDefault() {
        return Color.TRANSPARENT;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (getParent() instanceof View) {
            // The TextView is searched for by progressViewId within the parent's subtree.
            progressTextView = (TextView) ((View) getParent()).findViewById(progressViewId);
            updateProgress(progress, false);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Listeners registered before detach are dropped and do not carry over to a later attach.
        clearListeners();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A paint built before layout has a stroke width under 5, so it is rebuilt here with the
        // laid-out height. A stroke that stays under 5 px is rebuilt on every draw.
        if (strokePaint != null && strokePaint.getStrokeWidth() < 5)
            updatePaint(true);

        // Insets the oval by half the stroke so the stroke stays within the bounds. For example, a
        // 14 px stroke on a 200 px view gives an oval spanning 7 to 193.
        float margin = Math.round(getStrokeWidth() / 2f);
        strokeRect.set(margin, margin, getWidth() - margin, getHeight() - margin);
        // Starts at 92 degrees, measured clockwise from the positive x-axis. A progress of 50
        // sweeps 180 degrees.
        canvas.drawArc(strokeRect, 92.0f, progress * (360.0f / 100.0f), false, strokePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        switch (squareType) {
            case NONE:
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                break;
            case WIDTH:
                super.onMeasure(widthMeasureSpec, widthMeasureSpec);
                break;
            case HEIGHT:
                super.onMeasure(heightMeasureSpec, heightMeasureSpec);
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        // The cast expects the state produced by onSaveInstanceState.
        SavedState ss = (SavedState) state;
        super.onRestoreInstanceState(ss.getSuperState());
        restoreState(ss);
    }

    @Nullable
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        SavedState ss = new SavedState(superState);
        ss.isFadingIn = isFadingIn;
        ss.progressViewId = progressViewId;
        ss.progress = progress;
        ss.centerDistanceToStroke = centerDistanceToStroke;
        ss.squareType = squareType;
        ss.strokeColor = strokeColor;
        ss.strokeGradientEnd = strokeGradientEnd;
        ss.strokeGradientStart = strokeGradientStart;
        ss.strokeWidth = strokeWidth;
        ss.strokeWidthPercent = strokeWidthPercent;
        ss.useDefaultProgressColors = useDefaultProgressColors;

        return ss;
    }

    @Keep
    private static class SavedState extends BaseSavedState {
        public static final Parcelable.Creator<SavedState> CREATOR = new Creator<SavedState>() {
            @Override
            public SavedState createFromParcel(Parcel source) {
                return new SavedState(source);
            }

            @Override
            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
        private SquareType squareType;
        private float strokeWidth;
        private float strokeWidthPercent;
        private @ColorInt
        int strokeColor;
        private @ColorInt
        int strokeGradientStart;
        private @ColorInt
        int strokeGradientEnd;
        private float progress;
        private boolean useDefaultProgressColors;
        private boolean isFadingIn = false;
        private @IdRes
        int progressViewId;
        private int centerDistanceToStroke = 0;

        public SavedState(Parcelable superState) {
            super(superState);
        }

        /**
         * The read order must match writeToParcel exactly: three floats, then two bytes, then five
         * ints.
         */
        private SavedState(Parcel in) {
            super(in);
            strokeWidthPercent = in.readFloat();
            strokeWidth = in.readFloat();
            progress = in.readFloat();
            useDefaultProgressColors = in.readByte() != 0;
            isFadingIn = in.readByte() != 0;
            progressViewId = in.readInt();
            strokeColor = in.readInt();
            strokeGradientStart = in.readInt();
            strokeGradientEnd = in.readInt();
            centerDistanceToStroke = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeFloat(strokeWidthPercent);
            out.writeFloat(strokeWidth);
            out.writeFloat(progress);
            // Booleans are written as the bytes 1 and 0, and any nonzero byte reads back as true.
            out.writeByte((byte) (useDefaultProgressColors ? 1 : 0));
            out.writeByte((byte) (isFadingIn ? 1 : 0));
            out.writeInt(progressViewId);
            out.writeInt(strokeColor);
            out.writeInt(strokeGradientStart);
            out.writeInt(strokeGradientEnd);
            out.writeInt(centerDistanceToStroke);
        }
    }
}

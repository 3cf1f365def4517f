/*
 * Slides an image across its parent's width in an endless loop and fades it in and out during each
 * pass. shimmerAnimator drives a custom property that turns a fraction from -1 to 1 into
 * translationX scaled by the parent's width. Its listener restarts the one-shot alpha animator on
 * every repeat and stops it on cancel or end. startShimmer defers the start through pendingStart
 * while the view is not shown. The attach and visibility callbacks then start, pause or resume
 * both animators, and detaching cancels the sweep and drops all listeners.
 */
package com.valsalor.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.Property;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import mobi.bgn.launcher.R;

public class ShimmerImageView extends AppCompatImageView {
    /**
     * If view IS NOT attached to a parent or parent view IS NOT visible so
     * ignore animation and wait until view state changes.
     */
    private boolean pendingStart = false;
    private ObjectAnimator shimmerAnimator;
    private ObjectAnimator alphaAnimator;
    /**
     * Sweep period in milliseconds. readAttributes sets it before setupAnimators derives any
     * duration from it, and it is never below 100.
     */
    private float shimmerDuration;
    /**
     * Set on attach. While it is null, the shimmer property reads as 0 and ignores writes, so
     * nothing moves before the view has a parent.
     */
    private View parentView;
    /**
     * Measures translation in parent widths. For example, with a parent width of 400, a value of
     * 0.25 sets translationX to 100, and -1 places the image a full width to the left of its
     * layout position.
     */
    private final Property<View, Float> shimmerProperty = new Property<View, Float>(float.class, "shimmer_translate_x_fraction_alpha") {
        @Override
        public Float get(View object) {
            if (parentView == null) {
                return 0f;
            }
            // The inverse of set. A zero width returns 0 instead of dividing by zero.
            float animatedFraction = parentView.getWidth() > 0 ? object.getTranslationX() / parentView.getWidth() : 0;
            return animatedFraction;
        }

        @Override
        public void set(View object, Float value) {
            if (parentView != null)
                object.setTranslationX(parentView.getWidth() * value);
        }
    };

    public ShimmerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setImageResource(R.drawable.ic_light);
        setAdjustViewBounds(true);
        // Must run before setupAnimators, because every duration and delay there is computed from
        // shimmerDuration.
        readAttributes(context, attrs);
        setupAnimators();
    }

    public ShimmerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        setImageResource(R.drawable.ic_light);
        setAdjustViewBounds(true);
        readAttributes(context, attrs);
        setupAnimators();
    }

    private void setupAnimators() {
        // REVERSE with a repeat count of 1 gives one fade up and one fade down per run. With the
        // default of 1250 ms, the delay is 500 ms and each leg is 357 ms, so the fade ends about
        // 1214 ms into a 1250 ms sweep.
        alphaAnimator = ObjectAnimator.ofFloat(this, "alpha", 0f, 1f);
        alphaAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        alphaAnimator.setRepeatCount(1);
        alphaAnimator.setStartDelay((long) (shimmerDuration / 2.5f));
        alphaAnimator.setDuration((long) (shimmerDuration / 3.5f));
        alphaAnimator.setInterpolator(new LinearInterpolator());

        // Only the sweep repeats by itself. The alpha animator is driven from this listener: once
        // at each repeat, and once when startAnimations starts both together.
        shimmerAnimator = ObjectAnimator.ofFloat(this, shimmerProperty, -1f, 1f);
        shimmerAnimator.setRepeatMode(ObjectAnimator.RESTART);
        shimmerAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        shimmerAnimator.setDuration((long) shimmerDuration);
        shimmerAnimator.setInterpolator(new LinearInterpolator());
        shimmerAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationCancel(Animator animation) {
                super.onAnimationCancel(animation);
                // Cancelling the sweep also stops any fade that is in progress, so the two
                // animators stay in step.
                alphaAnimator.cancel();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                if (alphaAnimator.isRunning())
                    alphaAnimator.end();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
                // Starts one fade per pass, with the alpha start delay counted from the moment the
                // sweep repeats.
                alphaAnimator.start();
            }
        });
    }

    /**
     * Pause or resume animation because of view state changes.
     */
    private void updateAnimationState() {
        // isShown is true only when this view and every ancestor are VISIBLE and the view is
        // attached to a window.
        if (isShown()) {
            // A deferred start takes priority over resuming. It passes true because visibility was
            // just checked.
            if (pendingStart) {
                startAnimations(true);
            } else if (isAnimationPaused()) {
                shimmerAnimator.resume();
                if (alphaAnimator.isPaused())
                    alphaAnimator.resume();
            }
        } else if (isAnimatingNotPaused() && !isAnimationPaused()) {
            shimmerAnimator.pause();
            if (alphaAnimator.isRunning())
                alphaAnimator.pause();
        }
    }

    private boolean isAnimationPaused() {
        //No need to check alphaAnimator because it is not independent animator by itself
        return shimmerAnimator != null && alphaAnimator != null && shimmerAnimator.isPaused();
    }

    private boolean isAnimatingNotPaused() {
        //No need to check alphaAnimator because it is not independent animator by itself
        return shimmerAnimator != null && alphaAnimator != null && shimmerAnimator.isRunning() && !shimmerAnimator.isPaused();
    }

    private boolean isStartedNotPaused() {
        //No need to check alphaAnimator because it is not independent animator by itself
        return shimmerAnimator != null && alphaAnimator != null && shimmerAnimator.isStarted() && !shimmerAnimator.isPaused();
    }

    @SuppressLint("Recycle")
    private void readAttributes(Context context, @Nullable AttributeSet attrs) {
        TypedArray typedArray;
        if (attrs == null)
            typedArray = context.obtainStyledAttributes(R.styleable.ShimmerImageView);
        else
            typedArray = context.obtainStyledAttributes(attrs, R.styleable.ShimmerImageView);

        // Reads styleable index 0 as the duration, with a default of 1250 and a floor of 100. For
        // example, a value of 60 becomes 100.
        shimmerDuration = Math.max(100, typedArray.getInt(0, 1250));
        typedArray.recycle();
    }

    private void startAnimations(boolean ignoreVisibility) {
        // When the view is not shown, the request is kept in pendingStart and replayed by
        // onAttachedToWindow or updateAnimationState.
        if (ignoreVisibility || isShown()) {
            if (isAnimatingNotPaused()) return;
            // A paused sweep also reaches this point and is restarted from -1 together with alpha,
            // rather than resumed.
            if (!isStartedNotPaused()) {
                shimmerAnimator.start();
                alphaAnimator.start();
            }
            // Cleared even when the animation is already running, so no later callback starts it a
            // second time.
            pendingStart = false;
        } else {
            pendingStart = true;
        }
    }

    public void startShimmer() {
        startAnimations(false);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The parent is captured here because the shimmer property scales by its width.
        if (getParent() instanceof View)
            parentView = (View) getParent();

        if (pendingStart)
            startAnimations(false);
    }

    @Override
    protected void onDetachedFromWindow() {
        // cancel fires the listener's onAnimationCancel, which also cancels alpha, before the
        // listeners are removed.
        if (shimmerAnimator != null && alphaAnimator != null) {
            shimmerAnimator.cancel();
            shimmerAnimator.removeAllListeners();
            alphaAnimator.removeAllListeners();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Both visibility callbacks route here, because either kind of hiding changes isShown.
        updateAnimationState();
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        updateAnimationState();
    }

}

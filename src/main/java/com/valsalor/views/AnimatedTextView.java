/*
 * A text view that animates text swaps and text color changes, and cross-fades to another view,
 * using ObjectAnimators. Each animator gets a default listener that forwards start, end, repeat
 * and cancel to every listener added through addAnimationListener; the set is emptied when the
 * view detaches. A text swap fades alpha out and back in, with the new text set at the turning
 * point. setVisibility restores full alpha when the view becomes visible, so a faded-out view does
 * not reappear invisible.
 */
package com.valsalor.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.annotation.ColorInt;
import androidx.annotation.Keep;
import androidx.annotation.StringRes;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.view.ViewCompat;

import java.util.HashSet;
import java.util.Set;

public class AnimatedTextView extends AppCompatTextView {
    /**
     * A HashSet, so adding the same listener twice stores it once, and calls reach listeners in no
     * defined order.
     */
    private final Set<Animator.AnimatorListener> listeners = new HashSet<>();

    public AnimatedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * These four loops fan one animator event out to every registered listener, skipping null
     * entries.
     */
    private void dispatchCancel(Animator animator) {
        for (Animator.AnimatorListener listener : listeners) {
            if (listener != null) listener.onAnimationCancel(animator);
        }
    }

    private void dispatchEnd(Animator animator) {
        for (Animator.AnimatorListener listener : listeners) {
            if (listener != null) listener.onAnimationEnd(animator);
        }
    }

    private void dispatchRepeat(Animator animator) {
        for (Animator.AnimatorListener listener : listeners) {
            if (listener != null) listener.onAnimationRepeat(animator);
        }
    }

    private void dispatchStart(Animator animator) {
        for (Animator.AnimatorListener listener : listeners) {
            if (listener != null) listener.onAnimationStart(animator);
        }
    }

    /**
     * Total run time is twice duration because of the single reverse repeat: setTextAnimated gives
     * 300 ms out and 300 ms back.
     */
    private void animateTextChange(CharSequence newText, int duration) {
        // Fade alpha 1 -> 0 and back to 1 using REVERSE repeat mode
        ObjectAnimator swapAnimation = ObjectAnimator.ofFloat(this, "alpha", 1, 0).setDuration(duration);
        
        swapAnimation.setRepeatCount(1);
        swapAnimation.setRepeatMode(ValueAnimator.REVERSE);
        swapAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        // Registered listeners see one start, one repeat and one end for each swap.
        swapAnimation.addListener(getDefaultListener());
        
        // Switch text exactly when alpha is 0 (at 50% of animation in REVERSE mode)
        swapAnimation.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animation) {
                super.onAnimationRepeat(animation);
                AnimatedTextView.super.setText(newText);
            }
        });
        
        swapAnimation.start();
    }

    private void setVisibilityInternal(int visibility, boolean animate) {
        // A view faded to alpha 0, e.g. by crossFadeTo, would stay invisible when shown again, so
        // below 0.9 the alpha snaps back to 1. setVisibility is the only caller and always passes
        // true.
        if (animate && visibility == VISIBLE && getAlpha() < 0.9f) {
            setAlpha(1);
        }
        super.setVisibility(visibility);
    }

    /**
     * Fades this view out and nextView in over the same duration, with the fade-in starting after
     * startDelay ms. For example, duration 300 and delay 150 overlap for 150 ms. Only the fade-in
     * carries the default listener, so registered listeners hear about it and not about the
     * fade-out.
     */
    public void crossFadeTo(View nextView, int duration, int startDelay, boolean goneAfter) {
        ObjectAnimator visibleToGoneAnimation = ObjectAnimator.ofFloat(this, "alpha", 1, 0).setDuration(duration);
        ObjectAnimator invisibleToVisibleAnimation = ObjectAnimator.ofFloat(nextView, "alpha", 0, 1).setDuration(duration);
        invisibleToVisibleAnimation.setStartDelay(startDelay);
        invisibleToVisibleAnimation.addListener(getDefaultListener());
        if (nextView.getVisibility() != VISIBLE) {
            // A hidden nextView is made visible at alpha 0 only when its fade starts, after the
            // delay, and only if it is still attached.
            invisibleToVisibleAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    super.onAnimationStart(animation);
                    if (ViewCompat.isAttachedToWindow(nextView)) {
                        nextView.setAlpha(0);
                        nextView.setVisibility(VISIBLE);
                    }
                }
            });
        }
        if (goneAfter) {
            visibleToGoneAnimation.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    // Goes through the overridden setVisibility. With GONE, alpha stays at 0 until
                    // the view is shown again.
                    AnimatedTextView.this.setVisibility(GONE);
                }
            });
        }
        visibleToGoneAnimation.start();
        invisibleToVisibleAnimation.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Listeners added earlier are dropped here and must be added again after the view
        // reattaches.
        clearListeners();
    }

    public void setTextAnimated(CharSequence charSequence) {
        animateText(charSequence, 300);
    }

    @Override
    @Keep
    public void setTextColor(int color) {
        // @Keep because the animator finds this setter by name through the "textColor" property.
        // The equality check skips frames where the color has not changed.
        if (getTextColors().getDefaultColor() == color) return;
        super.setTextColor(color);
    }

    public void setTextColorAnimated(@ColorInt int newTextColor) {
        // ArgbEvaluator blends each channel separately; plain integer interpolation of packed
        // colors would pass through unrelated hues.
        ObjectAnimator animator = ObjectAnimator.ofInt(this, "textColor", getTextColors().getDefaultColor(), newTextColor);
        animator.setEvaluator(new ArgbEvaluator());
        animator.addListener(getDefaultListener());
        animator.setDuration(300);
        animator.start();
    }

    public void setTextAnimated(@StringRes int animatedTextRes) {
        animateTextResource(animatedTextRes, 300);
    }

    public AnimatedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private Animator.AnimatorListener getDefaultListener() {
        return new Animator.AnimatorListener() {
            public void onAnimationCancel(Animator animator) {
                dispatchCancel(animator);
            }

            public void onAnimationEnd(Animator animator) {
                dispatchEnd(animator);
            }

            public void onAnimationRepeat(Animator animator) {
                dispatchRepeat(animator);
            }

            public void onAnimationStart(Animator animator) {
                dispatchStart(animator);
            }
        };
    }

    public void addAnimationListener(Animator.AnimatorListener animationListener) {
        listeners.add(animationListener);
    }

    public void clearListeners() {
        listeners.clear();
    }

    public void animateTextResource(@StringRes int resId, int duration) {
        animateTextChange(getResources().getText(resId), duration);
    }

    @Override
    public void setVisibility(int visibility) {
        setVisibilityInternal(visibility, true);
    }

    public void animateText(CharSequence newText, int duration) {
        animateTextChange(newText, duration);
    }

}

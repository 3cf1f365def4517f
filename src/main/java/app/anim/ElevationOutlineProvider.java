/*
 * Base for outline animations: a subclass fills radius and bounds in applyProgress, and getOutline
 * reports them as a rounded rectangle. createAnimator builds a 0→1 ValueAnimator, or 1→0 when
 * reversed. Its start installs this provider and clips the view to it, and each update recomputes
 * and invalidates the outline. An end that was not preceded by a cancel puts back the background
 * outline and stops clipping.
 */
package app.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Outline;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewOutlineProvider;

import com.android.launcher3.FeatureFlags;

public abstract class ElevationOutlineProvider extends ViewOutlineProvider {
    protected float radius;
    protected Rect bounds = new Rect();

    public void getOutline(View view, Outline outline) {
        outline.setRoundRect(bounds, radius);
    }

    abstract void applyProgress(float progress);
    abstract boolean usesTranslationZ();

    public ValueAnimator createAnimator(final View view, boolean reverse) {
        final ValueAnimator animator;
        if (reverse) {
            animator = ValueAnimator.ofFloat(1, 0);
        } else {
            animator = ValueAnimator.ofFloat(0, 1);
        }
        // Read once when the animator is built, so the offset applied at start uses the elevation
        // from this moment.
        final float elevation = view.getElevation();
        animator.addListener(new AnimatorListenerAdapter() {
            // Set on cancel because onAnimationEnd still runs after a cancel; the flag keeps the
            // clipped outline and offset in place.
            private boolean cancelled = false;
            public void onAnimationEnd(Animator animator) {
                if (!cancelled) {
                    view.setOutlineProvider(ViewOutlineProvider.BACKGROUND);
                    view.setClipToOutline(false);
                    if (usesTranslationZ()) {
                        view.setTranslationZ(0);
                    }
                }
            }

            public void onAnimationStart(Animator animator) {
                view.setOutlineProvider(ElevationOutlineProvider.this);
                view.setClipToOutline(true);
                if (usesTranslationZ()) {
                    // A translationZ of minus the elevation brings the view's total Z to zero, so
                    // it casts no shadow while clipped.
                    view.setTranslationZ(-elevation);
                }
            }

            public void onAnimationCancel(Animator animator) {
                cancelled = true;
            }
        });

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator valueAnimator) {
                float progress = (Float) valueAnimator.getAnimatedValue();
                applyProgress(progress);
                view.invalidateOutline();
                // When the feature flag says outline invalidation does not redraw the view, an
                // explicit invalidate forces the new frame.
                if (!FeatureFlags.OUTLINE_INVALIDATION_REDRAWS){
                    view.invalidate();
                }
            }
        });

        return animator;
    }

    public ValueAnimator createEnterAnimator(View view) {
        return createAnimator(view, false);
    }
}

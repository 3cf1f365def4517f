/*
 * Drives a group of spring animations toward one shared final position, with an optional start
 * velocity taken from touch. animateView gives a view a SpringAnimation from the adapter, caches
 * it in a view tag and adds it to the group. addMovement feeds a VelocityTracker. animateTo or
 * fling then moves every spring in the group from a common start value and clears the velocity
 * state. An orientation of 0 tracks vertical velocity, and any other value tracks horizontal
 * velocity.
 */
package app.anim;

import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import androidx.dynamicanimation.animation.FloatPropertyCompat;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;

import java.util.ArrayList;

import mobi.bgn.launcher.R;

public class SpringAnimationController<T> {

    /**
     * The same spring can appear more than once, because each animateView call adds again.
     */
    private ArrayList<SpringAnimation> animations;
    private VelocityTracker velocityTracker;
    private SpringAnimationAdapter<T> adapter;
    private int orientation;

    /**
     * Velocity handed to springs as they are added and, when limit is true, to the whole group on
     * the next animateToPosition; reset to 0 afterwards.
     */
    private float startVelocity = 0;
    private boolean touchActive = false;


    public SpringAnimationController(int orientation, SpringAnimationAdapter<T> adapter) {
        this.animations = new ArrayList<>();
        this.orientation = orientation;
        this.adapter = adapter;
    }

    private void animateToPosition(float position, int resId, boolean limit) {
        if (touchActive) {
            // While a gesture is active, the tracker's velocity replaces the stored one.
            startVelocity = computeVelocity();
        }

        for (int i = 0, l = animations.size(); i < l; i++) {
            // The int in resId becomes every spring's start value, so all springs jump to it
            // before animating.
            animations.get(i).setStartValue(resId);
            // Only when limit is true does the group get startVelocity; otherwise each spring
            // keeps the velocity it was given when added.
            if (limit)
                animations.get(i).setStartVelocity(startVelocity);
            animations.get(i).animateToFinalPosition(position);
        }
        // Clears the tracker and velocity so the next gesture starts from zero.
        resetVelocity();
    }

    private float computeVelocity() {
        // 1000 gives pixels per second, which is then damped by 0.175, e.g. 2000 px/s becomes 350.
        obtainTracker().computeCurrentVelocity(1000);
        float velocity = isVertical() ? obtainTracker().getYVelocity() :
                obtainTracker().getXVelocity();
        return velocity * 0.175f;
    }

    public static SpringAnimation createSpringAnimation(View view, FloatPropertyCompat property, float position) {
        SpringAnimation animation = new SpringAnimation(view, property, position);
        // The spring rests at the same position the animation was created with.
        animation.setSpring(new SpringForce(position));
        return animation;
    }

    private VelocityTracker obtainTracker() {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        return velocityTracker;
    }

    public void animateView(View view, T item) {
        // Reuses the spring cached on the view so that rebinding does not create a new one.
        SpringAnimation animation = (SpringAnimation) view.getTag(R.id.spring_animation_tag);
        if (animation == null) {
            animation = adapter.createAnimation(item);
            view.setTag(R.id.spring_animation_tag, animation);
        }
        adapter.bindAnimation(animation, item);
        // limit false skips the adapter's onAnimationAdded callback.
        addAnimation(animation, false);
    }

    public void addAnimation(SpringAnimation animation, boolean limit) {
        if (limit) {
            adapter.onAnimationAdded(animation);
        }
        animation.setStartVelocity(startVelocity);
        animations.add(animation);
    }

    public void addMovement(MotionEvent ev) {
        int action = ev.getActionMasked();
        // A new or cancelled gesture drops old samples before this event is recorded.
        if (action == MotionEvent.ACTION_DOWN
                || action == MotionEvent.ACTION_CANCEL) {
            resetVelocity();
        }
        obtainTracker().addMovement(ev);
        touchActive = true;
    }

    public void fling(float finalPosition, int position, float velocity) {
        // touchActive false stops animateToPosition from overwriting the given velocity with the
        // tracker's.
        startVelocity = velocity;
        touchActive = false;
        animateToPosition(finalPosition, position, true);
    }

    public void cancelAnimation(SpringAnimation animation) {
        // Jumps to the end first so the view lands at its final value before the spring leaves the
        // group.
        if (animation.canSkipToEnd())
            animation.skipToEnd();
        // Loops to remove every copy, since the list can hold the same spring several times.
        while(animations.contains(animation)) {
            animations.remove(animation);
        }
    }

    public void resetVelocity() {
        if (velocityTracker != null) {
            velocityTracker.recycle();
            velocityTracker = null;
        }
        startVelocity = 0;
        touchActive = false;
    }

    public void skipAll() {
        for (int i = 0, l = animations.size(); i<l; i++) {
            if (animations.get(i).canSkipToEnd()) {
                animations.get(i).skipToEnd();
            }
        }
    }

    private boolean isVertical() {
        return orientation == 0;
    }

    public void animateTo(float finalPosition, int position) {
        // Tracked velocity is applied only while a gesture is in progress.
        animateToPosition(finalPosition, position, touchActive);
    }

    public void cancelView(View view) {
        // Uses the spring that animateView cached on the view.
        cancelAnimation((SpringAnimation) view.getTag(R.id.spring_animation_tag));
    }

    public interface SpringAnimationAdapter<T> {
        SpringAnimation createAnimation(T item);
        void onAnimationAdded(SpringAnimation animation);
        void bindAnimation(SpringAnimation animation, T item);
    }

}

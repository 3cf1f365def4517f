/*
 * Sets a property to a fixed value when an animation ends. Attach it only to an ObjectAnimator,
 * because the target is read by casting the animation to one.
 */
package app.anim;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.util.Property;

public class PropertyResetListener<T, V> extends AnimatorListenerAdapter {
    private Property<T, V> property;
    private V value;

    public PropertyResetListener(Property<T, V> property, V value) {
        this.property = property;
        this.value = value;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        property.set((T) ((ObjectAnimator) animation).getTarget(), value);
    }
}

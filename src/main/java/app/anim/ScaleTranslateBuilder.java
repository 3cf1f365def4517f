/*
 * Collects PropertyValuesHolder targets for view scale and translation, to pass to an animator
 * such as ObjectAnimator.ofPropertyValuesHolder. Each call appends holders, and build returns them
 * in call order. Nothing is merged, so setting one property twice yields two holders.
 */
package app.anim;

import android.animation.PropertyValuesHolder;
import android.view.View;

import java.util.ArrayList;

public class ScaleTranslateBuilder {
    private final ArrayList<PropertyValuesHolder> holders = new ArrayList<>();

    public PropertyValuesHolder[] build() {
        return holders.toArray(new PropertyValuesHolder[holders.size()]);
    }

    public ScaleTranslateBuilder scaleUniform(float scale) {
        scaleX(scale);
        // Appends two holders, SCALE_X then SCALE_Y, with the same value.
        return scaleY(scale);
    }

    public ScaleTranslateBuilder scaleX(float scale) {
        holders.add(PropertyValuesHolder.ofFloat(View.SCALE_X, scale));
        return this;
    }

    public ScaleTranslateBuilder scaleY(float scale) {
        holders.add(PropertyValuesHolder.ofFloat(View.SCALE_Y, scale));
        return this;
    }

    public ScaleTranslateBuilder translationX(float x) {
        holders.add(PropertyValuesHolder.ofFloat(View.TRANSLATION_X, x));
        return this;
    }

    public ScaleTranslateBuilder translationY(float y) {
        holders.add(PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, y));
        return this;
    }
}

/*
 * Checks that SpringAnimationController.animateView creates one spring animation per view and
 * keeps it under the view's spring_animation_tag, reusing it on a second call. The adapter counts
 * its createAnimation calls and builds a TRANSLATION_Y spring toward 0; its other callbacks do
 * nothing.
 */
package app.anim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;

import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import mobi.bgn.launcher.R;

@RunWith(RobolectricTestRunner.class)
public class SpringAnimationControllerTest {

    @Test
    public void animateViewKeepsOneAnimationPerViewUnderItsTag() {
        View view = new View(RuntimeEnvironment.getApplication());
        // A one-element array, so the anonymous adapter can increment a count that the test reads.
        int[] created = {0};
        SpringAnimationController<View> controller = new SpringAnimationController<>(0,
                new SpringAnimationController.SpringAnimationAdapter<View>() {
                    @Override
                    public SpringAnimation createAnimation(View item) {
                        created[0]++;
                        return SpringAnimationController.createSpringAnimation(item, DynamicAnimation.TRANSLATION_Y, 0f);
                    }

                    @Override
                    public void onAnimationAdded(SpringAnimation animation) {
                    }

                    @Override
                    public void bindAnimation(SpringAnimation animation, View item) {
                    }
                });

        // The view is passed as both arguments, and the tag is read after the first call so the
        // second call can be compared against it.
        controller.animateView(view, view);
        Object tagged = view.getTag(R.id.spring_animation_tag);
        controller.animateView(view, view);

        assertEquals(1, created[0]);
        assertSame(tagged, view.getTag(R.id.spring_animation_tag));
    }
}

package com.valsalor.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import com.android.launcher3.b0;
import com.android.launcher3.r1_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StarContainerLayoutTest {

    @Test
    public void bumpsOnItsFirstShowAndAnswersClicksOnlyWhileUnlocked() {
        b0 launcher = Robolectric.buildActivity(b0.class).setup().get();
        StarContainerLayout star = new StarContainerLayout(launcher, null);
        int[] clicks = {0};
        star.setOnClickListener(v -> clicks[0]++);
        ((FrameLayout) launcher.getDragLayer()).addView(star, new FrameLayout.LayoutParams(100, 100));
        shadowOf(Looper.getMainLooper()).idle();

        // The first show plays the bump once and remembers it.
        assertFalse(r1_2.p(launcher).getBoolean("star_bump_animation", true));

        star.performClick();
        assertEquals(1, clicks[0]);

        // Locked, it slides off to the left and drops clicks.
        star.setStayLocked(true);
        shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
        assertTrue(star.isStayLocked());
        assertTrue(star.getTranslationX() <= -star.getWidth());
        star.performClick();
        assertEquals(1, clicks[0]);

        star.setStayLocked(false);
        shadowOf(Looper.getMainLooper()).idleFor(400, TimeUnit.MILLISECONDS);
        assertEquals(0f, star.getTranslationX(), 0.5f);
        star.performClick();
        assertEquals(2, clicks[0]);
    }
}

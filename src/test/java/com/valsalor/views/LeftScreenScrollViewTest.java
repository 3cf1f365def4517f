/*
 * Checks touches and the status bar for the LeftScreenScrollView found under leftScreenContainer
 * in the activity built from b0. The test resets the view and shows that a touch is refused until
 * showActualContent. It then scrolls far enough for the scrim to appear and resets again to see
 * the gestures stop and the scrim go.
 */
package com.valsalor.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.android.launcher3.b0;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import mobi.bgn.launcher.R;

@RunWith(RobolectricTestRunner.class)
public class LeftScreenScrollViewTest {

    @Test
    public void scrollsOnlyOnceContentIsShownAndPutsAScrimBehindTheStatusBarWhenTheCardsReachIt() {
        b0 launcher = Robolectric.buildActivity(b0.class).setup().get();
        LeftScreenScrollView scrollView = launcher.findViewById(R.id.leftScreenContainer);
        shadowOf(Looper.getMainLooper()).idle();
        // reset runs first so the test starts from a known state, whatever the activity did during
        // setup.
        scrollView.reset();

        long now = SystemClock.uptimeMillis();
        // One ACTION_DOWN at 10, 10 is reused for every touch check; only whether onTouchEvent
        // consumes it is asserted.
        MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
        assertFalse(scrollView.onTouchEvent(down));

        // The home screen shows the cards when it builds the left screen.
        scrollView.showActualContent();
        assertTrue(scrollView.onTouchEvent(down));
        // Scrolled until the cards' background passes under the status bar.
        scrollView.scrollTo(0, launcher.getResources().getDisplayMetrics().heightPixels);
        assertTrue(launcher.getSystemBarController().hasTopInset());
        // The scrim is black with alpha 0x66 on the status bar, and the top inset flag is set
        // along with it.
        assertEquals(Color.argb(0x66, 0, 0, 0), launcher.getWindow().getStatusBarColor());

        // Reset, the gestures stop and the scrim goes.
        scrollView.reset();
        assertFalse(scrollView.onTouchEvent(down));
        assertFalse(launcher.getSystemBarController().hasTopInset());
        assertEquals(Color.TRANSPARENT, launcher.getWindow().getStatusBarColor());
    }
}

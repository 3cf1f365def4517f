/*
 * Taps the star on the home activity and checks the lock, a single boost launch and the star's
 * return. The home screen is built with privacy_note_shown stored as true, and the looper is idled
 * so the first show runs. A one-second idle later lets the lock animation end.
 */
package com.valsalor.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.launcher3.r1_2;
import com.google.android.apps.nexuslauncher.NexusLauncherActivity;
import com.valsalor.leftscreenscan.BoostAnimationActivityLocked;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StarContainerLayoutTest {

    @Test
    public void aTapOnTheHomeStarLocksItThenStartsTheBoostAndBringsItBack() {
        r1_2.p(RuntimeEnvironment.getApplication()).edit().putBoolean("privacy_note_shown", true).commit();
        NexusLauncherActivity home = Robolectric.buildActivity(NexusLauncherActivity.class).setup().get();
        StarContainerLayout star = (StarContainerLayout) home.P;
        shadowOf(Looper.getMainLooper()).idle();
        // The first show plays the bump and remembers it.
        assertFalse(r1_2.p(home).getBoolean("star_bump_animation", true));

        // Tapped, the workspace locks and the star slides off, dropping further taps.
        star.performClick();
        assertTrue(home.isWorkspaceLocked());
        assertTrue(star.isStayLocked());
        // A second tap while locked; the count of 1 below shows that it started nothing more.
        star.performClick();

        // The lock animation over, the boost animation starts once and the star comes back.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        int boosts = 0;
        // Drains every activity the shadow recorded as started, counting only those whose class is
        // BoostAnimationActivityLocked.
        for (Intent started; (started = shadowOf(home).getNextStartedActivity()) != null; ) {
            if (BoostAnimationActivityLocked.class.getName().equals(started.getComponent().getClassName())) boosts++;
        }
        assertEquals(1, boosts);
        assertFalse(home.isWorkspaceLocked());
        assertFalse(star.isStayLocked());
        assertTrue(star.getTranslationX() >= 0);
    }
}

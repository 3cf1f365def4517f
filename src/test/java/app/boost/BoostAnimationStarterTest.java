/*
 * Exercises BoostAnimationStarter. With rotation disallowed, startBoost launches the
 * portrait-locked activity; with rotation allowed, startClean launches the rotating one. Each
 * launched intent is used to build that activity, which then runs until its result container
 * shows. The test checks the texts and the static scanIndex and animationViewed fields shared
 * through BoostAnimationBaseActivity.
 */
package app.boost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.android.launcher3.r1_2;
import com.valsalor.leftscreenscan.BoostAnimationActivity;
import com.valsalor.leftscreenscan.BoostAnimationActivityLocked;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import mobi.bgn.launcher.R;

@RunWith(RobolectricTestRunner.class)
public class BoostAnimationStarterTest {

    /**
     * Commits the rotation preference so it is stored before the starter reads it, then returns
     * the intent the starter fired from a fresh plain activity.
     */
    private Intent start(boolean allowRotation, boolean clean) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        r1_2.u(from).edit().putBoolean("pref_allowRotation", allowRotation).commit();
        if (clean) BoostAnimationStarter.startClean(from);
        else BoostAnimationStarter.startBoost(from);
        return shadowOf(from).getNextStartedActivity();
    }

    /** Waits for the boost task (at least 3 s in the background), then plays the end animation and the result. */
    private static void runToResult(Activity activity) throws InterruptedException {
        View result = activity.findViewById(R.id.animationResultContainer);
        // The sleeps let the background task run, while each 100 ms of looper time lets posted
        // steps happen; 2400 rounds cap the wait at about 60 s of real time.
        for (int i = 0; i < 2400 && result.getVisibility() != View.VISIBLE; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Two more seconds of looper time let the result's animation and text settle once the
        // container is visible.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void lockedAndRotatingAnimationsStartFromTheStarterAndEndOnTheResult() throws InterruptedException {
        // Robolectric's window never turns visible, so Lottie would wait for it before playing; with the system's
        // animations off (a device setting) Lottie jumps each animation to its end, as on such a device.
        Settings.Global.putFloat(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 0f);
        Intent locked = start(false, false);
        assertEquals(BoostAnimationActivityLocked.class.getName(), locked.getComponent().getClassName());
        BoostAnimationActivityLocked lockedActivity = Robolectric.buildActivity(BoostAnimationActivityLocked.class, locked).setup().get();
        // The locked variant requests portrait.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, lockedActivity.getRequestedOrientation());
        assertEquals(lockedActivity.getString(R.string.boost_animation_boost_first),
                ((TextView) lockedActivity.findViewById(R.id.animationTextView)).getText().toString());
        // The boost path gives 0; the clean path below gives 1.
        assertEquals(0, BoostAnimationBaseActivity.scanIndex);

        runToResult(lockedActivity);
        assertEquals(View.VISIBLE, lockedActivity.findViewById(R.id.animationResultContainer).getVisibility());
        assertEquals(View.VISIBLE, lockedActivity.findViewById(R.id.endAnimationView).getVisibility());
        // The boost run ends on the third boost text, while the clean run ends on the third
        // battery cleaner text.
        assertEquals(lockedActivity.getString(R.string.boost_animation_boost_third),
                ((TextView) lockedActivity.findViewById(R.id.animationResultTextView)).getText().toString());
        // Set after a full run to the result.
        assertTrue(BoostAnimationBaseActivity.animationViewed);

        Intent rotating = start(true, true);
        assertEquals(BoostAnimationActivity.class.getName(), rotating.getComponent().getClassName());
        BoostAnimationActivity activity = Robolectric.buildActivity(BoostAnimationActivity.class, rotating).setup().get();
        // Set when the activity is created from the clean intent.
        assertEquals(1, BoostAnimationBaseActivity.scanIndex);

        runToResult(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.animationResultContainer).getVisibility());
        assertEquals(activity.getString(R.string.cleaner_animation_battery_third),
                ((TextView) activity.findViewById(R.id.animationResultTextView)).getText().toString());
    }
}

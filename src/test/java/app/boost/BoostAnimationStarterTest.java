package app.boost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.widget.TextView;

import com.android.launcher3.r1_2;
import com.valsalor.leftscreenscan.BoostAnimationActivity;
import com.valsalor.leftscreenscan.BoostAnimationActivityLocked;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import boostscreens.BoostTestApplication;

import java.time.Duration;

import mobi.bgn.launcher.R;

@RunWith(RobolectricTestRunner.class)
@Config(application = BoostTestApplication.class)
public class BoostAnimationStarterTest {

    private Intent start(boolean allowRotation, boolean clean) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        r1_2.u(from).edit().putBoolean("pref_allowRotation", allowRotation).commit();
        if (clean) BoostAnimationStarter.startClean(from);
        else BoostAnimationStarter.startBoost(from);
        return shadowOf(from).getNextStartedActivity();
    }

    @Test
    public void lockedAndRotatingAnimationsStartFromTheStarter() {
        Intent locked = start(false, false);
        assertEquals(BoostAnimationActivityLocked.class.getName(), locked.getComponent().getClassName());
        BoostAnimationActivityLocked lockedActivity = Robolectric.buildActivity(BoostAnimationActivityLocked.class, locked).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, lockedActivity.getRequestedOrientation());
        assertEquals(lockedActivity.getString(R.string.boost_animation_boost_first),
                ((TextView) lockedActivity.findViewById(R.id.animationTextView)).getText().toString());
        assertEquals(0, BoostAnimationBaseActivity.scanIndex);

        Intent rotating = start(true, true);
        assertEquals(BoostAnimationActivity.class.getName(), rotating.getComponent().getClassName());
        BoostAnimationActivity activity = Robolectric.buildActivity(BoostAnimationActivity.class, rotating).setup().get();
        assertEquals(activity.getString(R.string.cleaner_animation_battery_third),
                ((TextView) activity.findViewById(R.id.animationResultTextView)).getText().toString());
        assertEquals(1, BoostAnimationBaseActivity.scanIndex);
    }
}

/*
 * Walks the onboarding from accepting the optimisation step to the home screen. Accepting records
 * completion both as a marker file and as an intro preference, then opens the VIP offer.
 * Continuing with the free version finishes both activities and starts a home intent bound to this
 * app. Main-looper time is advanced after each click so that posted steps run before the checks.
 */
package com.google.android.apps.nexuslauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.valsalor.vip.VIPActivityInitialProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.time.Duration;

import mobi.bgn.launcher.R;

@RunWith(RobolectricTestRunner.class)
public class OptimizationAIActivityTest {

    @Test
    public void acceptingRunsTheStepsAndEndsOnTheVipOfferThenTheHomeScreen() {
        OptimizationAIActivity activity = Robolectric.buildActivity(OptimizationAIActivity.class).setup().get();

        activity.findViewById(R.id.accept_optimizePermission_Button).performClick();
        // One second of looper time lets the delayed steps that follow the click finish before the
        // checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertTrue(new File(activity.getFilesDir(), "activateoptimizationai").exists());
        assertTrue(activity.getSharedPreferences("com.android.launcher3.introprefs", 0)
                .getBoolean("com.martianmode.discoverylauncher.PREF_NOTIFICATIONS_COMPLETE", false));
        // getNextStartedActivity also removes the intent from the shadow's queue, so the later
        // call on vipActivity sees only that activity's start.
        Intent vip = shadowOf(activity).getNextStartedActivity();
        assertEquals(VIPActivityInitialProcess.class.getName(), vip.getComponent().getClassName());

        // The user goes on with the free version: onboarding closes and the home screen opens.
        VIPActivityInitialProcess vipActivity = Robolectric.buildActivity(VIPActivityInitialProcess.class, vip).setup().get();
        vipActivity.findViewById(R.id.continue_vipInitial_Button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertTrue(vipActivity.isFinishing());
        Intent home = shadowOf(vipActivity).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // Binding the home intent to this package means it opens this launcher rather than
        // whichever home app the system would pick.
        assertEquals(activity.getPackageName(), home.getPackage());
    }
}

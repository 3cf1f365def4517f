/*
 * Robolectric tests of the first-start flow. The first test checks that the app's launcher entry
 * resolves to SetupWizardWelcomeActivity, and that the start button stores the welcome-clicked
 * flag in the introprefs file and then starts OptimizationAIActivity. The second test sets that
 * flag in advance. It checks that the wizard then starts the optimization screen as soon as it is
 * set up, and that declining onboarding and then the VIP offer finishes both the onboarding screen
 * and the wizard.
 */
package setupwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.google.android.apps.nexuslauncher.OptimizationAIActivity;
import com.google.android.apps.nexuslauncher.SetupWizardWelcomeActivity;
import com.valsalor.vip.VIPActivityInitialProcess;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import mobi.bgn.launcher.R;

@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {

    @Test
    public void firstStartRunsTheWizardWhichHandsOverToTheOptimizationScreen() {
        // The app's launcher entry is the setup wizard.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0);
        // Only the first activity that resolves is checked.
        assertEquals(SetupWizardWelcomeActivity.class.getName(), found.get(0).activityInfo.name);

        SetupWizardWelcomeActivity wizard = Robolectric.buildActivity(SetupWizardWelcomeActivity.class, launch).setup().get();
        // Runs the work the wizard posted during setup, so the start button is ready before it is
        // clicked.
        shadowOf(Looper.getMainLooper()).idle();
        wizard.findViewById(R.id.setupwizard_start_button).performClick();

        // Mode 0 opens the same private preferences file that the second test writes before
        // building the wizard.
        assertTrue(wizard.getSharedPreferences("com.android.launcher3.introprefs", 0)
                .getBoolean("com.martianmode.discoverylauncher.PREF_WELCOME_CLICKED", false));
        Intent next = shadowOf(wizard).getNextStartedActivity();
        assertEquals(OptimizationAIActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aWizardPastItsWelcomeClosesWhenTheOnboardingAfterItEnds() {
        // commit writes the flag synchronously, so the wizard sees it while it is being set up.
        RuntimeEnvironment.getApplication().getSharedPreferences("com.android.launcher3.introprefs", 0).edit()
                .putBoolean("com.martianmode.discoverylauncher.PREF_WELCOME_CLICKED", true).commit();
        SetupWizardWelcomeActivity wizard = Robolectric.buildActivity(SetupWizardWelcomeActivity.class).setup().get();
        // No click happens first, so this start comes from the wizard's setup alone.
        Intent optimization = shadowOf(wizard).getNextStartedActivity();
        assertEquals(OptimizationAIActivity.class.getName(), optimization.getComponent().getClassName());

        // Later on the onboarding screen, then the free version on the VIP offer.
        OptimizationAIActivity onboarding = Robolectric.buildActivity(OptimizationAIActivity.class, optimization).setup().get();
        // The click starts the VIP activity, and the intent it recorded is used to build that
        // activity below.
        onboarding.findViewById(R.id.later_optimizePermission_Button).performClick();
        VIPActivityInitialProcess vip = Robolectric.buildActivity(VIPActivityInitialProcess.class,
                shadowOf(onboarding).getNextStartedActivity()).setup().get();
        vip.findViewById(R.id.continue_vipInitial_Button).performClick();
        // Runs the posted work, so the finish calls that followed the VIP choice have taken effect
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(onboarding.isFinishing());
        assertTrue(wizard.isFinishing());
    }
}

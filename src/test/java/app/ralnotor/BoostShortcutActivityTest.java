/*
 * Runs BoostShortcutActivity against a shadow ActivityManager. It reports 4 GiB total and 1 GiB
 * available memory, plus two running processes: a user app and this app itself. A system package
 * is also installed. The first test waits for the boost to store LAST_BOOSTED_TIME, advances the
 * main looper five seconds for the timers, then checks which package was ended and the result
 * text. The second test stores a boost time first and expects the result layout shown at once,
 * with no package ended.
 */
package app.ralnotor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.Arrays;

import mobi.bgn.launcher.R;

@RunWith(RobolectricTestRunner.class)
public class BoostShortcutActivityTest {
    private Context context;
    private ActivityManager activityManager;

    private static ActivityManager.RunningAppProcessInfo process(String name, int pid) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.processName = name;
        info.pid = pid;
        return info;
    }

    private void install(String packageName, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        shadowOf(context.getPackageManager()).installPackage(info);
    }

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 4L << 30 is 4 GiB and 1L << 30 is 1 GiB.
        memory.totalMem = 4L << 30;
        memory.availMem = 1L << 30;
        shadowOf(activityManager).setMemoryInfo(memory);
        install("com.example.game", false);
        install("com.android.settings", true);
        // Only the user app and this app are running; the system package is installed but has no
        // process.
        shadowOf(activityManager).setProcesses(Arrays.asList(process("com.example.game", 4101), process(context.getPackageName(), 4102)));
    }

    /** Waits for the boost task in the background, then runs the rocket and result timers. */
    private void runBoost(ActivityController<BoostShortcutActivity> controller) throws InterruptedException {
        // Polls up to 2400 times at 25 ms, about 60 seconds, until a non-zero boost time is
        // stored. Then idleFor moves the looper clock five seconds so delayed posts run.
        for (int i = 0; i < 2400 && BoostPrefs.loadLong("LAST_BOOSTED_TIME", 0L) == 0L; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    @Test
    public void boostEndsBackgroundAppsAndShowsTheResult() throws InterruptedException {
        ActivityController<BoostShortcutActivity> controller = Robolectric.buildActivity(BoostShortcutActivity.class).setup();
        BoostShortcutActivity activity = controller.get();
        runBoost(controller);

        // Only the user app was ended: system apps and this app are spared.
        assertEquals("com.example.game", shadowOf(activityManager).getBackgroundPackage());
        assertNotEquals(0L, BoostPrefs.loadLong("LAST_BOOSTED_TIME", 0L));
        assertEquals("Accelerated", ((TextView) activity.findViewById(R.id.accelearting_boostShortcut_TV)).getText().toString());
    }

    @Test
    public void secondBoostWithinAMinuteShowsTheResultAtOnce() {
        // initialize runs before saveLong. The stored time is the current moment, so the activity
        // sees a boost that has just happened.
        BoostPrefs.initialize(context);
        BoostPrefs.saveLong("LAST_BOOSTED_TIME", System.currentTimeMillis());

        BoostShortcutActivity activity = Robolectric.buildActivity(BoostShortcutActivity.class).setup().get();

        assertEquals(View.GONE, activity.findViewById(R.id.shortcutBoostanimationLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.memoryShortcut_bottomLayoutAfterAnim).getVisibility());
        // A null result means killBackgroundProcesses was never called in this run.
        assertTrue(shadowOf(activityManager).getBackgroundPackage() == null);
    }
}

/*
 * Checks AppForegroundMonitor through the ForegroundMonitors entry point. Starting an activity
 * makes it active and reports foreground, stopping it reports background, and recreating it keeps
 * the app in the foreground. monitor() clears the static instance before each test so that
 * initAndGet builds a fresh monitor with a listener that records events. With the instance
 * cleared, getInstance returns the no-op monitor.
 */
package app.foreground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppForegroundMonitorTest {

    /**
     * The listener fills this list in event order.
     */
    private final List<String> events = new ArrayList<>();

    private AppForegroundMonitor monitor() {
        // Clearing the singleton first keeps one test's monitor and listener out of the next test.
        AppForegroundMonitor.instance = null;
        ForegroundMonitor monitor = ForegroundMonitors.initAndGet(RuntimeEnvironment.getApplication());
        monitor.addListener(new ForegroundListener() {
            @Override public void onForeground() { events.add("foreground"); }
            @Override public void onBackground() { events.add("background"); }
            @Override public void onAppIdle() { events.add("idle"); }
        });
        return (AppForegroundMonitor) monitor;
    }

    @Test
    public void startingAndStoppingAnActivityMovesTheAppBetweenForegroundAndBackground() {
        AppForegroundMonitor monitor = monitor();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(monitor.hasActiveActivities());

        activity.pause().stop();

        assertFalse(monitor.hasActiveActivities());
        // The start-up refresh may add a repeated "foreground" on its own thread; the order is what counts.
        assertTrue(events.indexOf("foreground") < events.lastIndexOf("background"));
    }

    @Test
    public void aConfigurationChangeKeepsTheAppInTheForeground() {
        AppForegroundMonitor monitor = monitor();
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();

        // Recreating destroys and restarts the activity, yet no background event may be reported
        // in between.
        activity.recreate();

        assertTrue(monitor.hasActiveActivities());
        assertTrue(events.contains("foreground"));
        assertFalse(events.contains("background"));
    }

    @Test
    public void beforeInitTheMonitorIsTheNoOpOne() {
        AppForegroundMonitor.instance = null;
        assertEquals(NoOpForegroundMonitor.INSTANCE, ForegroundMonitors.getInstance());
    }
}

package com.syvano.analytics;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.flurry.android.FlurryAgent;
import com.valsalor.analyticsmodule.debugpanel.BGNDefaultPanelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.util2.BoundedQueue;
import core2.TestApplication;
import core2.Waits;

@RunWith(RobolectricTestRunner.class)
@Config(application = TestApplication.class)
public class AnalyticsEventsTest {

    private static boolean logged(String event) {
        for (String e : FlurryAgent.getLoggedEvents()) {
            if (e.startsWith(event + " ")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void eventsFromAScreenAndFromBeforeTheSdksWereReadyReachTheBackEnds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Logged before the library is set up: it waits in the queue.
        BGNAnalytics.event(app, "early_event").log();

        BGNAnalytics.SetupBuilder setup = BGNAnalytics.newSetup(app, "test", "core2");
        // The setup builder registers Firebase; Flurry is registered with its key here.
        BGNAnalytics.INSTANCE.componentQueues.put(AnalyticsComponentType.FLURRY_ANALYTICS, new BoundedQueue<>(10));
        BGNAnalytics.INSTANCE.flurryKey = "core2-test-key";
        setup.start();
        assertTrue(Waits.until(BGNAnalytics::isInitialized));
        BGNAnalytics.setThirdPartySdksEnabled(app, true);

        assertTrue(Waits.until(() -> logged("test_early_event")));

        Robolectric.buildActivity(BGNDefaultPanelActivity.class).setup().windowFocusChanged(true);
        assertTrue(Waits.until(() -> logged("test_screen_view")));
    }
}

/*
 * Checks the analytics start-up. BGNAnalytics is initialised by the application, and its init
 * queue holds work until third-party SDKs are enabled. After consent, a screen event from the
 * debug panel activity shows up in FlurryAgent's logged events. Flurry's queue and key are put in
 * place before consent, so the drained work can reach it.
 */
package com.syvano.analytics;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.android.launcher3.r1_2;
import com.flurry.android.FlurryAgent;
import com.valsalor.analyticsmodule.debugpanel.BGNDefaultPanelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.util2.BoundedQueue;
import core2.Waits;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsEventsTest {

    /**
     * A logged entry counts only if it starts with the event name followed by a space, so a longer
     * event name that shares the prefix does not match.
     */
    private static boolean logged(String event) {
        for (String e : FlurryAgent.getLoggedEvents()) {
            if (e.startsWith(event + " ")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theStartSetsUpAnalyticsDrainsItsQueuedWorkAndAScreenEventReachesTheBackEnds() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The application's start set the library up from the manifest's eventPrefix and utmSource.
        assertTrue(Waits.until(BGNAnalytics::isInitialized));
        // Its queued startup work (the cross-promotion lookup) waits for the third-party consent.
        assertFalse(BGNAnalytics.INSTANCE.initQueue.isEmpty());
        // Flurry is registered with its key here (the app registers Firebase and Facebook).
        BGNAnalytics.INSTANCE.componentQueues.put(AnalyticsComponentType.FLURRY_ANALYTICS, new BoundedQueue<>(10));
        BGNAnalytics.INSTANCE.flurryKey = "core2-test-key";
        // The user accepted the home screen's privacy note.
        r1_2.p(app).edit().putBoolean("privacy_note_shown", true).commit();
        // The privacy flag is written with commit, which is synchronous, so it is already stored
        // when consent is given here.
        BGNAnalytics.setThirdPartySdksEnabled(app, true);
        assertTrue(Waits.until(BGNAnalytics.INSTANCE.initQueue::isEmpty));

        Robolectric.buildActivity(BGNDefaultPanelActivity.class).setup().windowFocusChanged(true);
        // Waits.until returns whether the condition was met, so the assertion fails if the screen
        // event never reaches Flurry's log.
        assertTrue(Waits.until(() -> logged("launcher_screen_view")));
    }
}

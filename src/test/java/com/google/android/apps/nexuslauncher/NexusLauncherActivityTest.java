/*
 * Starts the home activity and follows its receivers through the lifecycle. Background startup
 * registers package-added and user-present receivers. A popup request on the local broadcast bus
 * is answered while the activity is started but not after it stops. Destroying the activity
 * unregisters the global receivers. Because registration happens off the main thread, the helpers
 * poll the application's registered receivers between sleeps and main-looper idles.
 */
package com.google.android.apps.nexuslauncher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.launcher3.r1_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.concurrent.TimeUnit;

import mobi.bgn.launcher.R;

@RunWith(RobolectricTestRunner.class)
public class NexusLauncherActivityTest {

    /**
     * Scans every receiver registered on the application and compares only the action, ignoring
     * data and categories. An intent carrying just an action is therefore enough to find a
     * receiver.
     */
    private static boolean registered(Intent intent) {
        for (ShadowApplication.Wrapper wrapper : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (wrapper.getIntentFilter().matchAction(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** The startup tasks run on a background thread; waits for what they register. */
    private static void awaitRegistered(Intent intent) throws InterruptedException {
        // Polls up to 1200 times, 50 ms apart (about 60 s), idling the main looper each time so
        // that posted registrations run. It returns quietly on timeout and leaves the failure to
        // the caller's assertion.
        for (int i = 0; i < 1200 && !registered(intent); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startsOnTheLauncherAndRegistersItsReceivers() throws Exception {
        // The note is already past, so no dialog covers the home screen.
        r1_2.p(RuntimeEnvironment.getApplication()).edit().putBoolean("privacy_note_shown", true).commit();
        ActivityController<NexusLauncherActivity> controller = Robolectric.buildActivity(NexusLauncherActivity.class).setup();
        NexusLauncherActivity home = controller.get();
        // A non-null popup container shows that setup inflated the launcher layout.
        assertNotNull(home.findViewById(R.id.popupContainer));

        Intent packageAdded = new Intent(Intent.ACTION_PACKAGE_ADDED);
        awaitRegistered(packageAdded);
        assertTrue(registered(packageAdded));
        // Registered after the package receiver, on the same background thread.
        awaitRegistered(new Intent(Intent.ACTION_USER_PRESENT));
        assertTrue(registered(new Intent(Intent.ACTION_USER_PRESENT)));
        // Runs 100 ms of main-looper time so that work posted during startup finishes before the
        // popup check.
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);

        // The popup receiver answers on the local bus while the home screen is started.
        final boolean[] answered = {false};
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(home);
        // Records the home screen's reply, which arrives with the POPUP_RECEIVED action in answer
        // to POPUP_ACTION.
        local.registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(android.content.Context context, Intent intent) {
                answered[0] = true;
            }
        }, new android.content.IntentFilter("com.valsalor.gamelibrary.POPUP_RECEIVED"));
        // sendBroadcastSync delivers pending local broadcasts before it returns, including a reply
        // queued during delivery. answered can therefore be read straight away.
        local.sendBroadcastSync(new Intent("com.valsalor.gamelibrary.POPUP_ACTION"));
        assertTrue(answered[0]);

        // Stopped, the home screen no longer answers popups; destroyed, it drops its receivers.
        controller.pause().stop();
        // Resets the flag so that only a reply sent after stopping could set it again.
        answered[0] = false;
        local.sendBroadcastSync(new Intent("com.valsalor.gamelibrary.POPUP_ACTION"));
        assertFalse(answered[0]);
        controller.destroy();
        // After destroy, neither the package-added nor the user-present receiver may remain
        // registered.
        assertFalse(registered(packageAdded));
        assertFalse(registered(new Intent(Intent.ACTION_USER_PRESENT)));
    }
}

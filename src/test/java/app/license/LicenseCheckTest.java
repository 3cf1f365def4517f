/*
 * Drives a LicenseChecker down its refusal path. The shadow connectivity manager reports an
 * internet-capable active network, the checker is created from a fixed key string, and the
 * callback's three booleans are captured once it fires. Afterwards the checker must not be
 * approved, and its purchase intent must be set.
 */
package app.license;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LicenseCheckTest {

    /** The licence server refuses: the callback hears "not allowed, should upgrade, error" and nothing is approved. */
    @Test
    public void refusedLicenceTakesTheRefusalPath() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Holds the callback's answer across threads; it stays null until the callback runs.
        AtomicReference<boolean[]> result = new AtomicReference<>();
        // The device is online, so the licence server is asked.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);

        LicenseChecker checker = LicenseCheckerProvider.initialize(app, "test-public-key");
        checker.checkLicense(true, (allowed, upgrade, error) -> result.set(new boolean[]{allowed, upgrade, error}));

        // Polls for up to 60 seconds of wall time, idling the main looper every 10 ms so any
        // answer posted there gets delivered. If the time runs out, the null result fails the
        // assertion below with the message "no licence answer".
        long end = System.currentTimeMillis() + 60_000;
        while (result.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertNotNull("no licence answer", result.get());
        // The array order is allowed, upgrade, error, as built in the lambda.
        assertArrayEquals(new boolean[]{false, true, true}, result.get());
        assertFalse(checker.isApproved());
        // The cast reaches purchaseIntent, a field visible here because the test shares the
        // package with LicenseCheckerImpl.
        assertNotNull(((LicenseCheckerImpl) checker).purchaseIntent);
    }
}

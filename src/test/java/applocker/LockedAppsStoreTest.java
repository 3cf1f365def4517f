/*
 * Tests the locked-apps store in two ways. The first test replaces the stored list on a worker
 * thread and reads back both the query result and the in-memory lookup. The second runs end to
 * end: it starts the home activity, installs the locker package and sends the locker's list
 * broadcast. Because the home activity registers its receivers from background work, the second
 * test polls with sleeps and main-looper idles until the package-added receiver appears, or for
 * roughly a minute.
 */
package applocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.android.launcher3.r1_2;
import com.google.android.apps.nexuslauncher.NexusLauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LockedAppsStoreTest {

    /**
     * Runs the action on a new thread and blocks until it ends. Thread.join orders the thread's
     * writes before the caller's later reads, so stored is complete when asserted.
     */
    private static void inBackground(Runnable action) throws InterruptedException {
        Thread thread = new Thread(action);
        thread.start();
        thread.join();
    }

    @Test
    public void theAppsTheLockerReportsAreLockedInTheDatabaseAndTheCache() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<String> stored = new ArrayList<>();

        // The locker's list arrives on a background thread, as the receiver hands it over.
        inBackground(() -> {
            // Loads the cache before any replacement. isLocked below then reads what the two
            // replacements left behind.
            LockedAppsStore.loadIntoCache(app);
            LockedAppsStore.replaceLockedApps(List.of("com.example.chat", "com.example.gallery"));
            // The second call replaces rather than adds, so the gallery entry from the first list
            // must be gone from both the database and the cache.
            LockedAppsStore.replaceLockedApps(List.of("com.example.chat"));
            stored.addAll(LockedAppsStore.queryLockedApps(true));
        });

        assertEquals(List.of("com.example.chat"), stored);
        assertTrue(LockedAppsStore.isLocked("com.example.chat"));
        assertFalse(LockedAppsStore.isLocked("com.example.gallery"));
    }

    @Test
    public void theHomeScreenTakesTheLockedAppsFromTheLockerOnceItIsInstalled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        r1_2.p(app).edit().putBoolean("privacy_note_shown", true).commit();
        NexusLauncherActivity home = Robolectric.buildActivity(NexusLauncherActivity.class).setup().get();
        Intent lockerAdded = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.martianmode.applock"));
        // Waits up to 1200 rounds of 50 ms, about 60 s, for any receiver of the package-added
        // intent. The loop can end without one, in which case the later assertions fail.
        for (int i = 0; i < 1200 && shadowOf(app).getReceiversForIntent(lockerAdded).isEmpty(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }

        // The locker is installed: the home screen starts listening to it.
        PackageInfo locker = new PackageInfo();
        locker.packageName = "com.martianmode.applock";
        locker.applicationInfo = new ApplicationInfo();
        locker.applicationInfo.packageName = locker.packageName;
        // Makes the locker known to the shadow package manager, so the package-added broadcast
        // below names an installed package.
        shadowOf(app.getPackageManager()).installPackage(locker);
        app.sendBroadcast(lockerAdded);
        shadowOf(Looper.getMainLooper()).idle();

        // The locker reports its list; empty entries are dropped.
        app.sendBroadcast(new Intent("lockedapps.request").putExtra("lockedapps", "com.example.notes,,com.example.bank"));
        // Polls for bank, the last item in the list, before asserting on both names.
        for (int i = 0; i < 1200 && !AppLockerLibrary.isLocked("com.example.bank"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(AppLockerLibrary.isLocked("com.example.notes"));
        assertTrue(AppLockerLibrary.isLocked("com.example.bank"));
        // The empty item between the two commas must not have been stored as a locked name.
        assertFalse(AppLockerLibrary.isLocked(""));
        // Handling the locker's list must leave the home activity running.
        assertFalse(home.isFinishing());
    }
}

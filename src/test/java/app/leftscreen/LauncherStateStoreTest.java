/*
 * Checks LauncherStateStore. A pending choice made from settings becomes the stored default state
 * once the package manager reports this app as the home app, and setting a non-pending state from
 * outside throws. The stored value is read from LockedSharedPreferences and polled, because the
 * check completes asynchronously.
 */
package app.leftscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.valsalor.utils.LauncherState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.prefs.LockedSharedPreferences;

@RunWith(RobolectricTestRunner.class)
public class LauncherStateStoreTest {

    @Test
    public void aPendingChoiceFromSettingsIsStoredAsDefaultOnceTheAppIsTheHomeApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo home = new ResolveInfo();
        home.activityInfo = new ActivityInfo();
        home.activityInfo.packageName = app.getPackageName();
        home.activityInfo.name = "Home";
        // Registers this app's Home activity as the resolver for the HOME intent, which the check
        // reads as being the default launcher.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), home);

        LauncherStateStore.setPendingState(app, LauncherState.DEF_LAUNCHER_PENDING_FROM_SETTINGS);
        LauncherStateStore.checkDefaultLauncher(app);

        SharedPreferences prefs = LockedSharedPreferences.open(app);
        long deadline = System.currentTimeMillis() + 60_000;
        // Idles the main looper every 20 ms until the stored int equals DEF_LAUNCHER's value, and
        // fails with the stored value after 60 s.
        while (prefs.getInt("mobi_bgn_launcher_LAST_LAUNCHER_STATE", -1) != LauncherState.DEF_LAUNCHER.getIntValue()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Stored state: " + prefs.getInt("mobi_bgn_launcher_LAST_LAUNCHER_STATE", -1));
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void onlyAPendingStateMayBeSetFromOutside() {
        // Passing DEF_LAUNCHER, which is not a pending state, throws.
        LauncherStateStore.setPendingState(RuntimeEnvironment.getApplication(), LauncherState.DEF_LAUNCHER);
    }
}

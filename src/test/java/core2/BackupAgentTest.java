/*
 * Checks a backup round trip through BGNBackupAgent. After init, setCurrentPlan is read back
 * through getCurrentPlan. onBackup asks for exactly one shared preferences file, and that file
 * exists. Then a different plan is written into pref_subscription_data, and onRestoreFinished
 * makes the agent report it. The metadata has to be in place before init.
 */
package core2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;

import com.syvano.manifest.backupagent.BGNBackupAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataOutputFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import billing.SubscriptionPlan;
import encoding.StringCodec;

@RunWith(RobolectricTestRunner.class)
public class BackupAgentTest {
    @Test
    public void theAgentBacksUpAndRestoresItsSubscriptionPreferences() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The backup key metadata the agent requires ("unused").
        Bundle metaData = new Bundle();
        metaData.putString("com.google.android.backup.api_key", "unused");
        // The Bundle is written into the package info that the shadow package manager holds, so
        // the app's ApplicationInfo carries the key when it is read.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;

        BGNBackupAgent.init(app);
        BGNBackupAgent.setCurrentPlan(SubscriptionPlan.EXPIRED);
        // The plan is not visible at once, so the test polls for it while the main looper runs.
        assertTrue(Waits.until(() -> BGNBackupAgent.getCurrentPlan() == SubscriptionPlan.EXPIRED));

        // The backup helper is asked for the preferences file the agent wrote.
        List<String> backedUp = new ArrayList<>();
        // The wrapper records each preferences name the agent asks for and still returns the real
        // file.
        ContextWrapper context = new ContextWrapper(app) {
            @Override
            public File getSharedPrefsFile(String name) {
                backedUp.add(name);
                return super.getSharedPrefsFile(name);
            }
        };
        BGNBackupAgent agent = new BGNBackupAgent();
        agent.attach(context);
        agent.onCreate();
        File state = new File(app.getFilesDir(), "backup_state");
        // onBackup needs a writable descriptor for its new state, so the file is created in the
        // app's files directory.
        try (ParcelFileDescriptor newState = ParcelFileDescriptor.open(state, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE)) {
            agent.onBackup(null, BackupDataOutputFactory.newInstance(), newState);
        }
        assertEquals(1, backedUp.size());
        assertTrue(app.getSharedPrefsFile(backedUp.get(0)).exists());

        // A restore writes that file back (here: another plan); the agent then reloads it.
        app.getSharedPreferences("pref_subscription_data", Context.MODE_PRIVATE).edit()
                .putString("b", StringCodec.encode(SubscriptionPlan.CANCELED.name())).commit();
        // The stored value is encoded with StringCodec; after this call the agent must pick up
        // CANCELED from the preferences.
        agent.onRestoreFinished();
        assertTrue(Waits.until(() -> BGNBackupAgent.getCurrentPlan() == SubscriptionPlan.CANCELED));
    }
}

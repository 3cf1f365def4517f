/*
 * Sends a debug deep link to BGNBroadcastProcessor and checks two results: the premium marker file
 * in the external files directory is deleted, and DebugFlags.manualPremium stays false.
 */
package core2;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.valsalor.analyticsmodule.BGNBroadcastProcessor;
import com.valsalor.analyticsmodule.DebugFlags;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ManualPremiumTest {
    /** The app is not debuggable and this is no emulator: the debug premium code turns nothing on. */
    @Test
    public void theManualPremiumCodeIsRefusedOnAReleaseBuildAndItsFileRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File premiumFile = new File(app.getExternalFilesDir(null), "activatepurchasesforbgnapps");
        // The file must exist first, so that its removal shows the processor acted on it.
        assertTrue(premiumFile.createNewFile());

        new BGNBroadcastProcessor().onReceive(app, new Intent().setData(Uri.parse("bgn://debug/246362253")));

        // The deletion does not happen at once, so Waits polls until the file is gone.
        assertTrue(Waits.until(() -> !premiumFile.exists()));
        assertFalse(DebugFlags.manualPremium);
    }
}

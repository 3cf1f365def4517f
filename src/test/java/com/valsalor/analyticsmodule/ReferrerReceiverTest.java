/*
 * Sends an INSTALL_REFERRER broadcast to the app's own package and waits for two results. One is
 * the raw referrer string stored under the UTM_DATA key in LockedSharedPreferences. The other is a
 * BGNAnalytics log line carrying the install event key built from that string.
 */
package com.valsalor.analyticsmodule;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.prefs.LockedSharedPreferences;
import core2.Waits;

@RunWith(RobolectricTestRunner.class)
public class ReferrerReceiverTest {
    @Test
    public void theInstallReferrerBroadcastIsStoredAndItsInstallEventLogged() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the broadcast to this app, so its own registered receiver is the one
        // that handles it.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=partner&utm_medium=banner"));

        assertTrue(Waits.until(() -> "utm_source=partner&utm_medium=banner".equals(
                LockedSharedPreferences.getDefault(app).getString("com.acmeapps.analyticsmodule.UTM_DATA", null))));
        // Worked key: utm_source "partner" and utm_medium "banner" become "partner", then
        // "_to_launcher_", then "banner", then "_install".
        assertTrue(Waits.until(() -> ShadowLog.getLogsForTag("BGNAnalytics").stream()
                .anyMatch(l -> l.msg.equals("Found referrer, generated key: partner_to_launcher_banner_install"))));
    }
}

package com.syvano.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.syvano.analytics.BGNAnalytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import core2.HostActivity;
import core2.Waits;

@RunWith(RobolectricTestRunner.class)
public class DynamicLinkTest {
    @Test
    public void aDynamicLinkThatStartsTheAppIsResolved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The link is fetched once analytics is ready.
        BGNAnalytics.newSetup(app, "test", "core2").start();
        assertTrue(Waits.until(BGNAnalytics::isInitialized));
        BGNAnalytics.setThirdPartySdksEnabled(app, true);

        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setData(Uri.parse("https://app.page.link/?link=https://example.com/welcome&utm_campaign=spring"));
        Robolectric.buildActivity(HostActivity.class, intent).setup();

        assertTrue(Waits.until(() -> DynamicLinkHandler.deepLinkQueried));
        assertEquals("https://example.com/welcome", DynamicLinkHandler.deepLinkData.getLink().toString());
        assertEquals("spring", DynamicLinkHandler.deepLinkData.getExtras().getString("utm_campaign"));
    }
}

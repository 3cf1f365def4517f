/*
 * Reads the application's manifest metadata and starts the analytics setup with its eventPrefix
 * and utmSource values. A missing bundle or key yields an empty string. An empty prefix stops the
 * start, and so does an analytics library that is already configured; a warning is logged in both
 * cases.
 */
package library;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.syvano.analytics.BGNAnalytics;

import app.util2.Logger;

/**
 * Starts the analytics library with the event prefix and UTM source the application declares in
 * its manifest metadata ("eventPrefix", "utmSource"), as ReferrerReceiver reads them.
 */
public final class LibraryInit {
    private LibraryInit() {
    }

    public static void start(Application application) {
        Bundle metaData = null;
        try {
            // If the own package is not found, metaData just stays null, and the empty defaults
            // below cover that.
            ApplicationInfo info = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        String eventPrefix = metaData != null ? metaData.getString("eventPrefix", "") : "";
        String utmSource = metaData != null ? metaData.getString("utmSource", "") : "";
        if (eventPrefix.isEmpty() || BGNAnalytics.isConfigured()) {
            Logger.warn("LibraryInit", "Analytics not started: event prefix empty or already configured.");
            return;
        }

        BGNAnalytics.newSetup(application, eventPrefix, utmSource).start();
    }
}

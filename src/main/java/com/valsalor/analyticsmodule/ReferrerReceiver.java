/*
 * Handles the referrer broadcast by reading two keys from the app's manifest metadata. It starts
 * BGNAnalytics only when both keys are non-empty and it is not yet initialized. It then passes the
 * intent to BGNAnalytics.handleInstallReferrer.
 */
package com.valsalor.analyticsmodule;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.syvano.analytics.BGNAnalytics;

import app.util2.Logger;

/**
 * Our implementation of the referrer receiver.
 * <p>
 * This implementation is responsible for receiving the referrer broadcast.
 * Reads eventPrefix and utmSource from the application metadata to initialize analytics.
 *
 */

public class ReferrerReceiver extends BroadcastReceiver {
    private static final String TAG = "ReferrerReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.info(TAG, "Referrer broadcast received.");
        Bundle metaData = null;
        try {
            // If the package can't be found, metaData stays null and nothing further happens,
            // including the referrer handling below.
            metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (metaData != null) {
            String eventKeyPrefix = metaData.getString("eventPrefix", "");
            String utmSource = metaData.getString("utmSource", "");
            Logger.debug(TAG, "Event key: " + eventKeyPrefix);
            // Setup needs an Application, so it is skipped when the application context is some
            // other Context; an instance that is already initialized is never set up again.
            if (!eventKeyPrefix.isEmpty() && !utmSource.isEmpty() && !BGNAnalytics.isInitialized() && context.getApplicationContext() instanceof Application) {
                Logger.info(TAG, "BGNAnalytics initialize called.");
                BGNAnalytics.newSetup((Application) context.getApplicationContext(), eventKeyPrefix, utmSource).start();
            } else {
                Logger.warn(TAG, "BGNAnalytics initialize skipped. Data:"
                        + "\nEvent key empty: " + eventKeyPrefix.isEmpty()
                        + "utmSource empty: " + utmSource.isEmpty() + ", BGNAnalytics initialized: " + BGNAnalytics.isInitialized());
            }
            // This runs whether or not setup just happened, as long as metadata was found.
            BGNAnalytics.handleInstallReferrer(context, intent);
        }
    }
}

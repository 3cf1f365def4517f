/*
 * Handles an install button of a promoted app. It sends the click's analytics event, then opens
 * the app's store listing, with an install referrer that names where the click came from.
 */
package app.ralnotor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.syvano.analytics.BGNAnalytics;

/**
 * Install buttons of the promoted apps: logs the click and opens the app's store page, with the
 * placement as the install referrer's source.
 */
public class ActivityInterceptor {

    public static void handleInstallClick(String clickEvent, String referrerSource, String packageName, Activity activity) {
        BGNAnalytics.event(activity, clickEvent).send();

        // Only the referrer value is encoded, so its "=" becomes %3D; for package pkg and source
        // banner the query is id=pkg&referrer=utm_source%3Dbanner.
        String query = "id=" + packageName + "&referrer=" + Uri.encode("utm_source=" + referrerSource);
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?" + query)));
        } catch (ActivityNotFoundException e) {
            // If no app handles market links, the same query opens as a store web page; a failure
            // there is not caught.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?" + query)));
        }
    }
}

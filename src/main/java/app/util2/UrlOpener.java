/*
 * Sends the click's analytics event first, then opens the link through CollectionUtils.openLink
 * and returns that result; the policy methods pass fixed page addresses to open.
 */
package app.util2;

import android.content.Context;

import androidx.annotation.Size;

import com.syvano.analytics.BGNAnalytics;

/**
 * Opens the app's policy pages and other links in whatever app handles them (see
 * CollectionUtils.openLink), sending eventKey as the analytics event of the click.
 */
public final class UrlOpener {
    private static final String PRIVACY_POLICY_URL = "https://www.vendor.example/privacy-policy";
    private static final String TERMS_OF_USE_URL = "https://www.vendor.example/terms-of-use";

    private UrlOpener() {
    }

    /**
     * The 37-character limit on eventKey is checked by lint only, not at run time, and the event
     * is sent even when opening the link fails.
     */
    public static boolean open(Context context, String url, @Size(max = 37) String eventKey) {
        BGNAnalytics.event(context, eventKey).send();
        return CollectionUtils.openLink(context, url, false);
    }

    public static boolean openPrivacyPolicy(Context context, @Size(max = 37) String eventKey) {
        return open(context, PRIVACY_POLICY_URL, eventKey);
    }

    public static boolean openTermsOfUse(Context context, @Size(max = 37) String eventKey) {
        return open(context, TERMS_OF_USE_URL, eventKey);
    }
}

// Stand-in for the licence-verification library's callback (Google Play Licensing, LVL's LicenseCheckerCallback; the
// library is not served on Maven Central), under the name and method names the code uses.
package app.licensing;

import android.app.PendingIntent;

public interface LicenseClientCallback {
    void onLicensed(String response);

    void onNotLicensed(PendingIntent pendingIntent);

    void onApplicationError(String error);
}

/*
 * Starts, reruns and resets a license check, reports results through LicenseCallback, and exposes
 * whether approval was granted.
 */
package app.license;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

public interface LicenseChecker {
    void checkLicense(boolean isDebugMode, @Nullable LicenseCallback callback);

    void refresh();

    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    void reset();

    boolean isApproved();
}

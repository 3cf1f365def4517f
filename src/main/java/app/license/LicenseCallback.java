/*
 * Receives one license check outcome: allowed, upgrade suggested, and an error flag.
 */
package app.license;

public interface LicenseCallback {
    void onResult(boolean isAllowed, boolean shouldUpgrade, boolean hasError);
}

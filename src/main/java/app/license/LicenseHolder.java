/*
 * Shared lock and early-callback queue used by LicenseCheckerProvider before initialization.
 */
package app.license;

class LicenseHolder {
    static final Object lock = new Object();
    static final PendingCallbackQueue callbackQueue = new PendingCallbackQueue();
}

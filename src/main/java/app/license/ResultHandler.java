/*
 * Receives the outcome of one LicenseClient request started by LicenseCheckerImpl.performCheck and
 * applies it. Each entry point posts its work through CollectionUtils.postMainThread. The handler
 * then writes the outcome into the checker's flags, clears checking, and logs analytics. It
 * notifies the direct callback, the pending callbacks and the listeners under the shared lock, and
 * finally destroys the client. State is written before anyone is notified, so callbacks that read
 * the checker see the new result.
 */
package app.license;

import android.app.PendingIntent;

import com.syvano.analytics.CrashlyticsLogger;

import app.licensing.LicenseClient;
import app.licensing.LicenseClientCallback;
import app.util2.CollectionUtils;
import app.util2.Logger;
import app.util2.ValueSource;

class ResultHandler implements LicenseClientCallback {
    final LicenseCheckerImpl outer;
    final Object lock;
    final LicenseCallback callback;
    /**
     * The pastHandled flag of the starting performCheck call; set to true under lock once the
     * pending callbacks are drained.
     */
    final ValueSource approvedHolder;
    final LicenseClient checker;

    ResultHandler(LicenseCheckerImpl impl, Object lock, LicenseCallback callback, ValueSource approvedHolder, LicenseClient checker) {
        this.outer = impl;
        this.lock = lock;
        this.callback = callback;
        this.approvedHolder = approvedHolder;
        this.checker = checker;
    }

    @Override
    public void onApplicationError(String error) {
        CollectionUtils.postMainThread(() -> onError(error, lock, callback, checker));
    }

    private void onError(String error, Object lock, LicenseCallback callback, LicenseClient checker) {
        Logger.log("BGNLicenseChecker", String.format("Application error while checking license: %s", error));
        // Crash reports are only sent from non-debuggable builds.
        if (!CollectionUtils.isDebuggable()) {
            CrashlyticsLogger.logException(new RuntimeException("Application error while checking license. Check cause for details.", new Error(error)));
        }

        // Only a signature failure denies access: the message "Error verifying payload response
        // signature" gives allowed false and hasError true, while any other message gives allowed
        // true and hasError false.
        boolean hasError = "Error verifying payload response signature".equals(error);
        outer.hasError = hasError;
        outer.allowed = !hasError;
        // Clearing checking lets the next performCheck start a new request.
        outer.checking.set(false);
        outer.initialized = true;
        outer.responded = true;
        outer.approved = false;

        outer.logLicenseEvent("license_app_error");
        outer.logLicenseStatus("fail");

        synchronized (lock) {
            if (callback != null) {
                callback.onResult(outer.allowed, false, hasError);
            }

            // allowed is read from the outer field, which was just set from hasError.
            CollectionUtils.forEachReverse(outer.pendingCallbacks, o -> o.onResult(outer.allowed, false, hasError));
            CollectionUtils.forEachSafe(outer.listeners, o -> o.onResult(outer.allowed, false, hasError));
            outer.pendingCallbacks.clear();
        }

        try {
            // The client is destroyed only after everyone is notified; failures during teardown
            // are ignored.
            checker.destroy();
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onLicensed(String response) {
        CollectionUtils.postMainThread(() -> onApproved(lock, callback, approvedHolder, checker));
    }

    private void onApproved(Object lock, LicenseCallback callback, ValueSource approvedHolder, LicenseClient checker) {
        Logger.log("BGNLicenseChecker", "License approved.");

        outer.allowed = true;
        outer.checking.set(false);
        outer.initialized = true;
        outer.responded = true;
        // With approved true, later performCheck calls start no new request.
        outer.approved = true;
        outer.hasError = false;

        outer.logLicenseEvent("license_approved");
        outer.logLicenseStatus("success");

        synchronized (lock) {
            if (callback != null) {
                callback.onResult(true, false, false);
            }

            CollectionUtils.forEachReverse(outer.pendingCallbacks, o -> o.onResult(true, false, false));
            CollectionUtils.forEachSafe(outer.listeners, o -> o.onResult(true, false, false));
            outer.pendingCallbacks.clear();
            // Set after the pending list is cleared and while still holding the lock, so a caller
            // that sees it true knows its callback would not be drained.
            approvedHolder.set(true);
        }

        try {
            checker.destroy();
        } catch (Exception ignore) {
        }
    }

    @Override
    public void onNotLicensed(PendingIntent pi) {
        CollectionUtils.postMainThread(() -> onNotApproved(pi, lock, callback, approvedHolder, checker));
    }

    private void onNotApproved(PendingIntent pendingIntent, Object lock, LicenseCallback callback, ValueSource approvedHolder, LicenseClient checker) {
        Logger.log("BGNLicenseChecker", "License not approved.");
        if (!CollectionUtils.isDebuggable()) {
            CrashlyticsLogger.logException(new IllegalStateException("License not approved."));
        }
        outer.allowed = false;
        outer.checking.set(false);
        outer.initialized = true;
        outer.responded = true;
        outer.approved = false;
        outer.hasError = true;
        // Kept so registerCallback and notifyCurrentState can later report that an upgrade is
        // possible.
        outer.purchaseIntent = pendingIntent;

        outer.logLicenseEvent("license_not_approved");
        outer.logLicenseStatus("fail");

        synchronized (lock) {
            if (callback != null) {
                // A denial is reported as not allowed, upgrade suggested, and error.
                callback.onResult(false, true, true);
            }

            CollectionUtils.forEachReverse(outer.pendingCallbacks, o -> o.onResult(false, true, true));
            CollectionUtils.forEachSafe(outer.listeners, o -> o.onResult(false, true, true));
            outer.pendingCallbacks.clear();
            approvedHolder.set(true);
        }

        try {
            checker.destroy();
        } catch (Exception ignore) {
        }
    }
}

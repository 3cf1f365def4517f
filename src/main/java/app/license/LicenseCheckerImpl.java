/*
 * Runs the app's license check on request and sends the result to every interested caller.
 * checkLicense records the mode and hands performCheck to CollectionUtils.runAsync. performCheck
 * either grants access outright (exempt device, debuggable build, no network) or starts a
 * LicenseClient, whose ResultHandler writes the shared flags back here. The checking flag allows
 * only one LicenseClient at a time, and callers that arrive meanwhile are queued in
 * pendingCallbacks. Listeners added through registerCallback receive every result, and reset and
 * refresh clear the flags and rerun with the last mode.
 */
package app.license;

import android.app.Application;
import android.app.PendingIntent;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.syvano.analytics.BGNAnalytics;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;

import app.licensing.LicenseClient;
import app.util2.BoundedList;
import app.util2.BuildFlags;
import app.util2.CollectionUtils;
import app.util2.DeviceChecks;
import app.util2.Logger;
import app.util2.ValueSource;

class LicenseCheckerImpl implements LicenseChecker {
    /**
     * Set by LicenseCheckerProvider.initialize under LicenseHolder.lock and read by getInstance
     * under the same lock.
     */
    static LicenseCheckerImpl instance;
    /**
     * One-shot callbacks waiting on a running check; every outcome path notifies them and then
     * clears the list.
     */
    final List<LicenseCallback> pendingCallbacks = new BoundedList<>(50);
    /**
     * Long-lived listeners notified on every outcome and never removed here; the copy-on-write set
     * lets them be iterated while another thread adds one.
     */
    final Set<LicenseCallback> listeners = new CopyOnWriteArraySet<>();
    /**
     * True while a LicenseClient request is outstanding; performCheck sets it with compareAndSet
     * and only ResultHandler clears it.
     */
    final AtomicBoolean checking = new AtomicBoolean(false);
    private final Application application;
    private final String publicKey;
    private final Object lock = new Object();
    PendingIntent purchaseIntent = null;
    /**
     * Mode of the most recent checkLicense call, reused by reset.
     */
    private boolean forceCheck = false;
    /**
     * Plain fields written from ResultHandler and read from performCheck and registerCallback;
     * initialized becomes true once any outcome, including a skip, has been recorded.
     */
    boolean initialized = false, responded = false, allowed = false, hasError = false, approved = false;

    public LicenseCheckerImpl(Application application, String publicKey) {
        this.application = application;
        this.publicKey = publicKey;
    }

    private void performCheck(boolean isDebugMode, LicenseCallback callback) {
        try {
            // Without a key nothing happens and the callback is never called.
            if (TextUtils.isEmpty(publicKey)) {
                return;
            }

            Object callbackLock = new Object();
            // Handed to ResultHandler, which sets it to true under callbackLock after draining the
            // pending callbacks.
            ValueSource<Boolean> pastHandled = new ValueSource<>(false);

            // Precedence makes this (exempt device and exemptions enabled) or (release-mode
            // request in a debuggable build); e.g. checkLicense(false, cb) in a debuggable build
            // skips the real check and answers allowed.
            if (DeviceChecks.isExemptDevice() && BuildFlags.allowExemptDevices || !isDebugMode && CollectionUtils.isDebuggable()) {
                Logger.log("BGNLicenseChecker", "Enabling license by default.");
                allowed = true;
                initialized = true;
                responded = true;
                hasError = false;
                boolean vending;
                try {
                    // Any failure looking up the Play Store package counts as the package being
                    // absent.
                    vending = application.getPackageManager().getLaunchIntentForPackage("com.android.vending") != null;
                } catch (Exception ignore) {
                    vending = false;
                }

                // Here approved is set only on exempt devices lacking the Play Store, which keeps
                // later calls out of the network and no-connection branches.
                if (!vending && DeviceChecks.isExemptDevice())
                    approved = true;
                logLicenseEvent("license_skipped");
                if (callback != null) {
                    callback.onResult(true, false, false);
                }
                // Pending callbacks go first via forEachReverse, then every listener; the list is
                // cleared afterwards so no one-shot callback is answered twice.
                CollectionUtils.forEachReverse(pendingCallbacks, o -> o.onResult(true, false, false));
                CollectionUtils.forEachSafe(listeners, o -> o.onResult(true, false, false));
                pendingCallbacks.clear();
            } else if (!approved && DeviceChecks.isNetworkAvailable(application) && this.checking.compareAndSet(false, true)) {
                Logger.log("BGNLicenseChecker", "Checking license...");
                final LicenseClient checker = new LicenseClient(application, publicKey);

                ResultHandler stateHandler = new ResultHandler(this, callbackLock, callback, pastHandled, checker);

                try {
                    checker.checkAccess(stateHandler);
                } catch (Exception e) {
                    // A synchronous failure in checkAccess goes through the same error path as an
                    // asynchronous one, which also clears checking.
                    stateHandler.onApplicationError(e.getMessage());
                }
            } else if (!approved && !checking.get()) {
                // No internet connection, let the user pass.

                Logger.log("BGNLicenseChecker", "No internet connection while checking license.");

                // hasError keeps its previous value here, unlike in the skip branch above.
                allowed = true;
                initialized = true;
                responded = true;

                logLicenseEvent("license_skipped_no_connection");

                if (callback != null) {
                    callback.onResult(true, false, false);
                }
                CollectionUtils.forEachReverse(pendingCallbacks, o -> o.onResult(true, false, false));
                CollectionUtils.forEachSafe(listeners, o -> o.onResult(true, false, false));
                pendingCallbacks.clear();
            } else if (checking.get() && callback != null) {
                // A check is running, also one that another call started after this one began: wait for its answer.

                synchronized (callbackLock) {

                    // Postpone this until license check has been performed.
                    if (!pastHandled.getOrDefault(false)) {
                        // Queued so the ResultHandler of the running check answers it together
                        // with the other pending callbacks.
                        pendingCallbacks.add(callback);
                    } else {
                        CollectionUtils.postMainThread(() -> notifyCurrentState(callback));
                    }
                }
            }
        } catch (Exception e) {
            // Failures are swallowed in release builds; debuggable builds hand the exception to
            // rethrowInBackground.
            if (CollectionUtils.isDebuggable()) {
                CollectionUtils.rethrowInBackground(e);
            }
        }
    }

    @Override
    @RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
    public void reset() {
        // Ignored while a request is outstanding; responded and purchaseIntent keep their values,
        // and the rerun uses forceCheck, e.g. after checkLicense(false, cb) a refresh reruns with
        // false and no callback.
        if (!checking.get()) {
            allowed = approved = initialized = hasError = false;
            checkLicense(forceCheck, null);
        }
    }

    @Override
    public void checkLicense(boolean isDebugMode, @Nullable LicenseCallback callback) {
        synchronized (lock) {
            forceCheck = isDebugMode;
        }

        // The lock only guards forceCheck; performCheck runs through runAsync with the caller's
        // own arguments.
        CollectionUtils.runAsync(() -> performCheck(isDebugMode, callback));
    }

    public void registerCallback(@NonNull LicenseCallback callback) {
        if (callback == null) {
            return;
        }

        // Before any outcome the listener is stored and a debug-mode check starts unless one is
        // running; afterwards it is answered at once from the stored flags, with shouldUpgrade
        // true whenever purchaseIntent is set.
        if (!initialized) {
            listeners.add(callback);
            if (!checking.get()) {
                checkLicense(true, null);
            }
        } else {
            // Listener added after we checked the license, notify instantly.
            callback.onResult(allowed, purchaseIntent != null, hasError);
        }
    }

    private void notifyCurrentState(LicenseCallback callback) {
        // This is only executed if we already performed the check, postponed result.
        callback.onResult(allowed, !allowed && purchaseIntent != null, hasError);
    }

    private void logEvent(String event) {
        BGNAnalytics.event(application, event).sendUnsentReports();
    }

    final void logLicenseEvent(String event) {
        // The event is sent only once BGNAnalytics has initialised, and unsent reports are flushed
        // with it.
        BGNAnalytics.runAfterInit(application, () -> logEvent(event));
    }

    final void logLicenseStatus(String status) {
        // Stored as the user property license_check_status; ResultHandler passes success or fail.
        BGNAnalytics.setUserProperty(application, "license_check_status", status);
    }

    @Override
    public boolean isApproved() {
        return approved;
    }

    @Override
    public void refresh() {
        reset();
    }
}

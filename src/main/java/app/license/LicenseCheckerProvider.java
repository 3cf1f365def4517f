/*
 * Hands out the single LicenseChecker. Before initialize is called, getInstance returns the shared
 * PendingCallbackQueue so callbacks can be registered early. initialize then passes each queued
 * callback to registerCallback on the new instance and empties the queue, all under
 * LicenseHolder.lock.
 */
package app.license;

import android.app.Application;

import app.util2.CollectionUtils;

public final class LicenseCheckerProvider {
    public static LicenseChecker getInstance() {
        synchronized (LicenseHolder.lock) {
            return LicenseCheckerImpl.instance != null ? LicenseCheckerImpl.instance : LicenseHolder.callbackQueue;
        }
    }

    public static LicenseChecker initialize(Application application, String publicKey) {
        synchronized (LicenseHolder.lock) {
            // Later calls ignore their arguments and return the existing instance.
            if (LicenseCheckerImpl.instance == null) {
                LicenseCheckerImpl.instance = new LicenseCheckerImpl(application, publicKey);

                PendingCallbackQueue callbackQueue = LicenseHolder.callbackQueue;
                CollectionUtils.forEachSafe(callbackQueue.callbacks, o -> LicenseCheckerImpl.instance.registerCallback(o));
                callbackQueue.callbacks.clear();
            }

            return LicenseCheckerImpl.instance;
        }
    }
}

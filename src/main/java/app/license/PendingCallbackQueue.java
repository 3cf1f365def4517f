/*
 * Stands in as a licence checker until the real one exists, storing callbacks for later
 * registration and reporting not approved meanwhile.
 */
package app.license;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The licence checker handed out before LicenseCheckerProvider.initialize: it checks nothing and
 * keeps the callbacks it is given, which initialize then registers on the real checker.
 */
class PendingCallbackQueue implements LicenseChecker {
    /**
     * Copy-on-write, so callbacks added from any thread don't break an iteration running during
     * initialize.
     */
    final List<LicenseCallback> callbacks = new CopyOnWriteArrayList<>();

    @Override
    public void checkLicense(boolean isDebugMode, @Nullable LicenseCallback callback) {
        // A null callback is dropped, and isDebugMode has no effect here.
        if (callback != null) {
            callbacks.add(callback);
        }
    }

    @Override
    public void refresh() {
    }

    @Override
    public void reset() {
    }

    @Override
    public boolean isApproved() {
        return false;
    }
}

/*
 * Location listener base that sets a flag the first time any location arrives, so other code can
 * poll whether one came.
 */
package com.valsalor;

import android.location.Location;
import android.location.LocationListener;

import androidx.annotation.CallSuper;

/**
 * LocationListener that remembers whether a location has been received.
 */
abstract class SingleLocationListener implements LocationListener {
    private boolean locationReceived = false;

    public boolean isLocationReceived() {
        return locationReceived;
    }

    /**
     * Overrides must call this, or the flag is never set.
     */
    @CallSuper
    @Override
    public void onLocationChanged(Location location) {
        locationReceived = true;
    }
}

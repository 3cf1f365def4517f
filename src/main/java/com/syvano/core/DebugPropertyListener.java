package com.syvano.core;

/**
 * Receives debug property changes, whether made by the user or programmatically.
 */
public interface DebugPropertyListener {
    /**
     * Invoked on debug properties changed.
     * @param property The property name.
     * @param enabled true if property has been enabled.
     * @param userAction {@code true} if invoked by user.
     */
    void onDebugPropertyChanged(String property, boolean enabled, boolean userAction);
}

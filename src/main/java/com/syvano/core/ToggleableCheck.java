package com.syvano.core;

/**
 * Constructs a way of checking it's status.
 */
public interface ToggleableCheck {
    /**
     * Gets if processing is enabled.
     * @return true if processing is allowed.
     */
    boolean isEnabled();
}

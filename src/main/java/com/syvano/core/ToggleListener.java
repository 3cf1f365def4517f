package com.syvano.core;

/**
 * Defines a listener to be alerted on changes.
 */
public interface ToggleListener {
    /**
     * Invoked on toggle changed.
     * @param enabled The new toggle state.
     */
    void onToggled(boolean enabled);
}

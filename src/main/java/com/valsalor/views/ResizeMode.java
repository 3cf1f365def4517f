/*
 * Three resize modes, addressable by ordinal.
 */
package com.valsalor.views;

public enum ResizeMode {
    NONE,
    WIDTH,
    HEIGHT;

    /**
     * Unmatched ordinals, such as 5 or -1, return NONE.
     */
    static ResizeMode fromOrdinal(int ordinal) {
        for (ResizeMode mode : values()) {
            if (ordinal == mode.ordinal()) {
                return mode;
            }
        }
        return NONE;
    }
}

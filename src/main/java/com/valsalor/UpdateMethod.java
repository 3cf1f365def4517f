package com.valsalor;

/**
 * Values cross the intent as ordinals, so the declaration order must match fromValue.
 */
enum UpdateMethod {
    /**
     * Default method, updates from the device location.
     */
    UNDEFINED,
    /**
     * Resets the SharedPreference saved parameters.
     */
    RESET_PARAMETERS,
    /**
     * Update from a given location/city.
     */
    UPDATE_FROM_CITY_INPUT;

    /**
     * Get the UpdateMethod for the defined value.
     *
     * @param value parameter to search for UpdateMethod.
     * @return founded UpdateMethod or UNDEFINED if not found.
     */
    public static UpdateMethod fromValue(int value) {
        // Must match the ordinals returned by getValue. Reordering the constants breaks decoding.
        if (value == 1) return RESET_PARAMETERS;
        if (value == 2) return UPDATE_FROM_CITY_INPUT;
        return UNDEFINED;
    }

    /**
     * Returns the value related to the current Update Method
     *
     * @return Int value for the currnet UpdateMethod.
     */
    public int getValue() {
        return ordinal();
    }
}

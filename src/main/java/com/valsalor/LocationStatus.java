package com.valsalor;

/**
 * Defines the location status used for widget.
 */
enum LocationStatus {
    /**
     * Default status.
     */
    UNDEFINED,
    /**
     * Location permission is not granted.
     */
    PERMISSION_NOT_GIVEN,
    /**
     * Internet connection is missing or the weather request failed.
     */
    NO_INTERNET_CONNECTION,
    /**
     * Permission and internet connection are both present, but there are no location providers found.
     */
    NO_PROVIDERS,
    /**
     * No current location could be obtained. If there was location fetched in the past, then it uses this last location.
     */
    NO_PROVIDERS_HAS_LAST_KNOWN_LOCATION,
    /**
     * Neither value is assigned or handled in the shown code, so setViewVisibilities leaves the
     * views unchanged for them.
     */
    GPS_ACTIVE,
    NETWORK_ACTIVE,
    /**
     * Ready for requesting location updates.
     */
    READY,
    /**
     * Waiting for location or weather data.
     */
    LOADING,
    /**
     * Weather data fetched and displayed.
     */
    FETCHED,
    /**
     * No location could be obtained and none was saved before.
     */
    FAILED_TO_FETCH
}

/*
 * Picks Fahrenheit or Celsius from a country code and gives the matching degree symbol.
 */
package com.valsalor;

/**
 * Defines the temperature unit used for widget.
 */
enum TemperatureUnit {
    IMPERIAL,
    METRIC;

    /**
     * Matching ignores case, so "us" gives IMPERIAL; a null code throws NullPointerException.
     */
    public static TemperatureUnit fromCountryCode(String countryCode) {
        switch (countryCode.toUpperCase()) {
            case "MM": // Myanmar
            case "LR": // Liberia
            case "US": // United states
                return IMPERIAL;
            default:
                return METRIC;
        }
    }

    public String getSymbol() {
        switch (this) {
            case IMPERIAL:
                return "°F";
            default:
                return "°C";
        }
    }
}

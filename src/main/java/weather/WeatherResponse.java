/*
 * Gson fills this data holder by reflection from the JSON keys named in each @SerializedName, so
 * the getters only read parsed values and only the country code can be replaced afterwards.
 */
package weather;

import com.google.gson.annotations.SerializedName;

/**
 * The weather service's answer: the temperature in degrees Celsius, the icon key of the sky
 * ("clear-night", "rain", "cloudy", ...) and the country code of the place.
 */
public class WeatherResponse {
    /**
     * The value stays 0.0 when the JSON has no such key, because Gson leaves absent fields at
     * their defaults.
     */
    @SerializedName("temperature")
    private double temperature;

    @SerializedName("icon")
    private String icon;

    @SerializedName("countryCode")
    private String countryCode;

    public double getTemperature() {
        return temperature;
    }

    public String getIcon() {
        return icon;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    @Override
    public String toString() {
        return "WeatherResponse{temperature=" + temperature + ", icon=" + icon + ", countryCode=" + countryCode + "}";
    }
}

/*
 * Retrofit service declaration with a single GET for a forecast, taken by coordinates and city,
 * whose base URL is read from a system property each time it is asked for.
 */
package weather;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The weather service the widget asks for the current weather at a place. Its base URL is the
 * setting {@link #BASE_URL_PROPERTY} (a system property), by default this machine.
 */
public interface WeatherApi {
    String BASE_URL_PROPERTY = "weather.api.url";

    /**
     * The relative path resolves against the base URL, and the three arguments become lat, lon and
     * city query parameters; Retrofit leaves out a null city.
     */
    @GET("forecast")
    Call<WeatherResponse> getWeather(@Query("lat") double latitude,
                                     @Query("lon") double longitude,
                                     @Query("city") String city);

    static String baseUrl() {
        // The fallback ends in a slash because Retrofit rejects a base URL that does not.
        return System.getProperty(BASE_URL_PROPERTY, "http://localhost:8091/");
    }
}

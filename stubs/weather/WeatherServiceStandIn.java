// Stand-in for the weather service (not reachable): a local OkHttp handler that answers the widget's "forecast"
// requests on this machine. client() installs it when the setting weather.api.url (WeatherApi.baseUrl()) points at
// localhost; any other base URL is called as it is. The answer is computed from the request: the temperature from
// the latitude, the season of the current date and the solar hour at the longitude; the sky from the place and day.
package weather;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Calendar;
import java.util.TimeZone;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Answers every request itself and never calls chain.proceed, so once installed no request to the
 * localhost base URL reaches the network. A path not ending in /forecast gets 404. A missing or
 * unparsable lat or lon, or one beyond ±90/±180, gets 400. Otherwise the reply is a 200 JSON body
 * with temperature, icon and an empty countryCode, built from the coordinates and the clock.
 */
public final class WeatherServiceStandIn implements Interceptor {
    private static final MediaType JSON = MediaType.get("application/json");

    public static OkHttpClient client() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if ("localhost".equals(HttpUrl.get(WeatherApi.baseUrl()).host())) {
            builder.addInterceptor(new WeatherServiceStandIn());
        }
        return builder.build();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        HttpUrl url = request.url();
        if (!url.encodedPath().endsWith("/forecast")) {
            return answer(request, 404, "{\"message\":\"Not found.\"}");
        }
        try {
            double lat = Double.parseDouble(url.queryParameter("lat"));
            double lon = Double.parseDouble(url.queryParameter("lon"));
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180) {
                return answer(request, 400, "{\"message\":\"Coordinates out of range.\"}");
            }
            return answer(request, 200, forecast(lat, lon, System.currentTimeMillis()).toString());
        } catch (NullPointerException | NumberFormatException | JSONException e) {
            return answer(request, 400, "{\"message\":\"Bad request.\"}");
        }
    }

    private static JSONObject forecast(double lat, double lon, long now) throws JSONException {
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utc.setTimeInMillis(now);
        int day = utc.get(Calendar.DAY_OF_YEAR);
        double utcHour = utc.get(Calendar.HOUR_OF_DAY) + utc.get(Calendar.MINUTE) / 60.0;
        double solarHour = ((utcHour + lon / 15.0) % 24 + 24) % 24;

        double absLat = Math.abs(lat);
        // +1 at the hemisphere's midsummer, -1 at its midwinter.
        double season = Math.cos(2 * Math.PI * (day - 172) / 365.25) * (lat < 0 ? -1 : 1);
        double temperature = 28 - 0.45 * absLat
                + 0.3 * absLat * season
                + 4 * Math.cos(2 * Math.PI * (solarHour - 15) / 24);
        temperature = Math.round(temperature * 10) / 10.0;

        boolean night = solarHour < 6 || solarHour >= 20;
        double sky = Math.sin(lat * 12.9898 + lon * 78.233 + day * 37.719) * 43758.5453;
        sky -= Math.floor(sky);
        String icon;
        if (sky > 0.85) {
            icon = temperature <= 1 ? "snow" : "rain";
        } else if (sky > 0.7) {
            icon = "cloudy";
        } else if (sky > 0.6) {
            icon = absLat > 45 ? "wind" : "fog";
        } else if (sky > 0.4) {
            icon = night ? "partly-cloudy-night" : "partly-cloudy-day";
        } else {
            icon = night ? "clear-night" : "clear-day";
        }
        // The service cannot tell the country from the coordinates; the widget uses the geocoded one.
        return new JSONObject().put("temperature", temperature).put("icon", icon).put("countryCode", "");
    }

    private static Response answer(Request request, int code, String json) {
        return new Response.Builder()
                .request(request)
                .protocol(Protocol.HTTP_1_1)
                .code(code)
                .message(code == 200 ? "OK" : "Error")
                .body(ResponseBody.create(JSON, json))
                .build();
    }
}

/*
 * Exercises WeatherWidgetProvider by calling onReceive with app-widget update intents for one
 * widget id bound in ShadowAppWidgetManager, then reads the widget's views. A shadow Geocoder
 * resolves every coordinate to a Texas address, which the city-input path shows and saves. Setting
 * WeatherApi.BASE_URL_PROPERTY to a closed local port forces the request to fail, and tearDown
 * clears it so other tests use the default. awaitVisible polls because the result arrives
 * asynchronously.
 */
package com.valsalor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import mobi.bgn.launcher.R;
import weather.WeatherApi;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WeatherWidgetProviderTest.TexasGeocoder.class)
public class WeatherWidgetProviderTest {
    /**
     * Must match both the id bound in setUp and the ids placed in each intent's
     * EXTRA_APPWIDGET_IDS.
     */
    private static final int WIDGET_ID = 7;

    private Application app;
    private ShadowAppWidgetManager widgets;

    /** The device's geocoder: every point lies in Texas. */
    @Implements(Geocoder.class)
    public static class TexasGeocoder {
        /**
         * maxResults is ignored, and a single address carrying the given coordinates always comes
         * back.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.US);
            address.setLatitude(latitude);
            address.setLongitude(longitude);
            address.setAdminArea("Texas");
            address.setCountryName("United States");
            address.setCountryCode("US");
            return Collections.singletonList(address);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Binding the id to the provider gives getViewFor views to return for it.
        widgets.bindAppWidgetId(WIDGET_ID, new ComponentName(app, WeatherWidgetProvider.class));
    }

    @After
    public void tearDown() {
        // Runs after every test, so the failing base URL set in one test never reaches another.
        System.clearProperty(WeatherApi.BASE_URL_PROPERTY);
    }

    @Test
    public void cityInputShowsTheServiceWeatherInFahrenheitAndSavesThePlace() {
        // The coordinates only pass through to the shadow geocoder, which answers Texas for any
        // point.
        new WeatherWidgetProvider().onReceive(app, cityUpdate(30.27, -97.74));

        awaitVisible(R.id.widget_dataViews);
        View widget = widgets.getViewFor(WIDGET_ID);
        assertEquals("Texas", ((TextView) widget.findViewById(R.id.weather_city)).getText().toString());
        String value = ((TextView) widget.findViewById(R.id.weather_value)).getText().toString();
        // The regex accepts an optional minus sign, whole digits and °F, such as "72°F" or "-3°F";
        // it rejects "72.5°F" and "72°C".
        assertTrue(value, value.matches("-?\\d+°F"));
        assertEquals(View.GONE, widget.findViewById(R.id.widget_loading_data).getVisibility());
        // The saved city is read from the same preferences file and key the provider writes; the
        // default of "" makes a missing value fail the check.
        assertEquals("Texas", app.getSharedPreferences("com.martianmode.discoverylauncher.WEATHER", 0)
                .getString("com.martianmode.discoverylauncher.CITY", ""));
    }

    @Test
    public void failedRequestShowsTheConnectionError() throws Exception {
        int closedPort;
        // Port 0 makes the system choose a free port. Closing the socket at the end of the try
        // leaves nothing listening there, so the request fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty(WeatherApi.BASE_URL_PROPERTY, "http://127.0.0.1:" + closedPort + "/");

        new WeatherWidgetProvider().onReceive(app, cityUpdate(30.27, -97.74));

        awaitVisible(R.id.widget_internet_connection_container);
        assertEquals(View.GONE, widgets.getViewFor(WIDGET_ID).findViewById(R.id.widget_dataViews).getVisibility());
    }

    @Test
    public void withoutTheLocationPermissionThePlainUpdateAsksForIt() {
        // This intent has no update-method extra, and the test grants no location permission.
        new WeatherWidgetProvider().onReceive(app, new Intent(app, WeatherWidgetProvider.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{WIDGET_ID}));

        // The views are read without idling the looper, so this path must update the widget before
        // onReceive returns.
        View widget = widgets.getViewFor(WIDGET_ID);
        assertEquals(View.VISIBLE, widget.findViewById(R.id.widget_access_location_txt).getVisibility());
        assertEquals(View.GONE, widget.findViewById(R.id.widget_loading_data).getVisibility());
    }

    /**
     * Builds the city-input update: the update-method extra selects UPDATE_FROM_CITY_INPUT, and
     * the coordinates travel as double extras.
     */
    private Intent cityUpdate(double latitude, double longitude) {
        return new Intent(app, WeatherWidgetProvider.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{WIDGET_ID})
                .putExtra("com.martianmode.discoverylauncher.UPDATE_METHOD_EXTRA", UpdateMethod.UPDATE_FROM_CITY_INPUT.getValue())
                .putExtra("com.martianmode.discoverylauncher.LATITUDE_EXTRA", latitude)
                .putExtra("com.martianmode.discoverylauncher.LONGITUDE_EXTRA", longitude);
    }

    private void awaitVisible(int id) {
        // The deadline uses wall-clock time, about 60 s, checked after each round of idling plus a
        // 20 ms sleep.
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            // Idles before each check so that updates posted back to the main thread get applied.
            shadowOf(Looper.getMainLooper()).idle();
            if (widgets.getViewFor(WIDGET_ID).findViewById(id).getVisibility() == View.VISIBLE) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                fail("The widget never showed view " + id);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The method declares no checked exceptions, so an interruption becomes an
                // assertion failure.
                throw new AssertionError(e);
            }
        }
    }
}

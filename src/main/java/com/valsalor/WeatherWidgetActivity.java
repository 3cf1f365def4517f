/*
 * Dispatches on its intent action. It opens location settings, requests fine location and waits
 * for the answer, shows a city form, or, for any other action, just updates the widget. Every path
 * ends in finish except the city form, which stays open until a lookup succeeds. A typed city is
 * looked up by Geocoder on a background thread, and its coordinates are broadcast to
 * WeatherWidgetProvider as a city-input update.
 */
package com.valsalor;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import app.util2.Logger;
import mobi.bgn.launcher.R;

/**
 * Opened by a click on the weather widget in one of its error states; the intent action tells
 * which: turn location on, grant the location permission, retry, or enter a city by hand.
 */
public class WeatherWidgetActivity extends AppCompatActivity {
    /**
     * The request code matched in onRequestPermissionsResult; results with any other code are
     * ignored.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 1;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Switching on a null String throws NullPointerException, so a missing action becomes the
        // empty string and falls through to default.
        String action = getIntent().getAction() == null ? "" : getIntent().getAction();
        switch (action) {
            case "com.martianmode.discoverylauncher.ACTION_NO_PROVIDERS":
                openSettings(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                finish();
                break;
            case "com.martianmode.discoverylauncher.ACTION_NO_PERMISSION":
                // No finish here: the activity must stay alive for onRequestPermissionsResult to
                // arrive.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
                break;
            case "com.martianmode.discoverylauncher.ACTION_REFRESH":
                showCityInput();
                break;
            default:
                WeatherWidgetProvider.updateWidget(this);
                finish();
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults is not inspected, so the widget is updated whether the permission was
        // granted or denied.
        if (requestCode == LOCATION_PERMISSION_REQUEST) {
            WeatherWidgetProvider.updateWidget(this);
            finish();
        }
    }

    private void openSettings(String settingsAction) {
        try {
            // Any exception, such as no activity handling the settings action, is logged and
            // swallowed, so the caller's finish still runs.
            startActivity(new Intent(settingsAction).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (Exception e) {
            Logger.error("WeatherWidget", "Settings could not be opened.", e);
        }
    }

    private void showCityInput() {
        setContentView(R.layout.weather_city_input);
        final EditText input = findViewById(R.id.weather_city_input);
        findViewById(R.id.weather_city_ok).setOnClickListener(v -> {
            String city = input.getText().toString().trim();
            // An empty or whitespace-only entry is ignored, and no lookup starts.
            if (!TextUtils.isEmpty(city)) {
                // Geocoder blocks on I/O, so the lookup runs off the main thread; each valid click
                // starts a new thread.
                new Thread(() -> findCity(city)).start();
            }
        });
    }

    private void findCity(String city) {
        Address address = null;
        try {
            // Asks for at most one match and takes it. An IOException leaves address null, which
            // onCityFound handles the same as no match.
            List<Address> addresses = new Geocoder(this, Locale.getDefault()).getFromLocationName(city, 1);
            if (addresses != null && !addresses.isEmpty()) {
                address = addresses.get(0);
            }
        } catch (IOException e) {
            Logger.error("WeatherWidget", "City could not be looked up.", e);
        }
        final Address found = address;
        // Views may be touched only on the main thread, so the result is handed back there.
        runOnUiThread(() -> onCityFound(found));
    }

    private void onCityFound(@Nullable Address address) {
        if (address == null) {
            // The form stays open after a failed lookup, so the user can correct the city and try
            // again.
            findViewById(R.id.weather_city_error).setVisibility(View.VISIBLE);
            return;
        }
        // The provider reads the coordinates of a city input from these extras.
        Intent updateIntent = new Intent(this, WeatherWidgetProvider.class)
                .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(this)
                        .getAppWidgetIds(new ComponentName(this, WeatherWidgetProvider.class)))
                .putExtra("com.martianmode.discoverylauncher.UPDATE_METHOD_EXTRA", UpdateMethod.UPDATE_FROM_CITY_INPUT.getValue())
                .putExtra("com.martianmode.discoverylauncher.LATITUDE_EXTRA", address.getLatitude())
                .putExtra("com.martianmode.discoverylauncher.LONGITUDE_EXTRA", address.getLongitude());
        // The update targets every placed instance of the widget, since all their IDs are
        // attached; the activity then closes.
        sendBroadcast(updateIntent);
        finish();
    }
}

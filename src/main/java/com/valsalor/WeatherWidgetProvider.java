/*
 * Drives a home-screen weather widget from update broadcasts that carry an update-method extra.
 * onReceive keeps the intent so that onUpdate can read its extras. onUpdate then takes coordinates
 * from city input, from a live location request, or from coordinates saved in SharedPreferences,
 * depending on provider, permission and connectivity checks. fetchWeather geocodes the
 * coordinates, sends an asynchronous Retrofit request and posts the result to the main thread,
 * where updateWidgetViews draws every widget id for the current status. The status and the timeout
 * timer are static, so every provider instance shares them, and callbacks read them when they run,
 * not when they were queued.
 */
package com.valsalor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import mobi.bgn.launcher.R;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import app.util2.Logger;

import app.prefs.PendingIntentCompat;

import weather.WeatherApi;
import weather.WeatherResponse;
import weather.WeatherServiceStandIn;

public class WeatherWidgetProvider extends AppWidgetProvider {
    /**
     * Last status reached by the update flow. It is static because a broadcast may be handled by a
     * new provider instance while timer and network callbacks still read and change it later.
     */
    private static LocationStatus locationStatus = LocationStatus.UNDEFINED;
    /**
     * Only one timeout runs at a time: starting a new one cancels the previous timer.
     */
    private static CountDownTimer locationTimer;

    /**
     * Intent of the broadcast being handled, set in onReceive before onUpdate reads its extras.
     */
    private Intent lastIntent;

    /**
     * Convenience method for updating the weather widget.
     */
    public static void updateWidget(Context context) {
        Logger.debug("WeatherWidget", "Weather widget updateWidget called.");
        // UNDEFINED makes onUpdate locate the device, instead of using city input or clearing
        // saved data.
        sendUpdateBroadcast(context, UpdateMethod.UNDEFINED);
    }

    /**
     * Sends the update broadcast to all weather widgets with the given update method.
     */
    public static void sendUpdateBroadcast(Context context, UpdateMethod updateMethod) {
        Logger.debug("WeatherWidget", "Weather widget updateWidget called with value " + updateMethod.name());
        Context app = context.getApplicationContext();
        // Clearing the saved coordinates and city here makes hasSavedLocation return false on the
        // next update, so no last known location is used until a fetch succeeds again.
        if (updateMethod == UpdateMethod.RESET_PARAMETERS) {
            context.getSharedPreferences("com.martianmode.discoverylauncher.WEATHER", Context.MODE_PRIVATE).edit().clear().apply();
        }

        Intent updateIntent = new Intent(app, WeatherWidgetProvider.class);
        updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        // Targets every widget instance of this provider, so one broadcast refreshes them all.
        int[] ids = AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(app, WeatherWidgetProvider.class));
        Logger.debug("WeatherWidget", "AppInfo widget IDs: " + TextUtils.join(", ", Collections.singletonList(ids)));
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        // The ordinal is sent, and UpdateMethod.fromValue maps it back: 0 is UNDEFINED, 1 is
        // RESET_PARAMETERS, 2 is UPDATE_FROM_CITY_INPUT.
        updateIntent.putExtra("com.martianmode.discoverylauncher.UPDATE_METHOD_EXTRA", updateMethod.getValue());
        app.sendBroadcast(updateIntent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("WeatherWidget", "onReceive: " + (intent != null ? intent.toString() : ""));
        // Stored before super.onReceive, because AppWidgetProvider dispatches
        // ACTION_APPWIDGET_UPDATE to onUpdate from there, and onUpdate needs this intent's extras.
        lastIntent = intent;
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // A missing extra defaults to 0 and so to UNDEFINED. RESET_PARAMETERS also takes the
        // device-location branch below, with its preferences already cleared by
        // sendUpdateBroadcast.
        UpdateMethod updatedFromExtra = UpdateMethod.fromValue(lastIntent.getIntExtra("com.martianmode.discoverylauncher.UPDATE_METHOD_EXTRA", 0));
        Logger.debug("WeatherWidget", "onUpdate called with\n\tUpdateMethod: "
                + updatedFromExtra.name() + "\n\tIDs: "
                + Collections.singletonList(appWidgetIds));

        if (updatedFromExtra == UpdateMethod.UPDATE_FROM_CITY_INPUT) {
            double lat = lastIntent.getDoubleExtra("com.martianmode.discoverylauncher.LATITUDE_EXTRA", 0);
            double lon = lastIntent.getDoubleExtra("com.martianmode.discoverylauncher.LONGITUDE_EXTRA", 0);
            // Both coordinates default to 0, and a zero in either counts as no input; then nothing
            // is drawn or fetched.
            if (lat != 0 && lon != 0) {
                Location l = new Location("");
                l.setLongitude(lon);
                l.setLatitude(lat);

                // The loading view is drawn before the fetch starts; fetchWeather later redraws
                // with data or an error.
                locationStatus = LocationStatus.LOADING;
                updateWidgetViews(context, appWidgetManager, locationStatus, "", appWidgetIds, null);
                fetchWeather(context, l, appWidgetManager, appWidgetIds);
            }
        } else {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Without a LocationManager, nothing is drawn for this update.
            if (locationManager != null) {
                boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                Logger.debug("WeatherWidget", "isNetworkEnabled: " + isNetworkEnabled);

                boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                Logger.debug("WeatherWidget", "isGPSenabled: " + isGpsEnabled);

                // At most one provider is used: network when it is enabled, and GPS only when
                // network is off. With both off the list stays empty, and the first branch below
                // cannot be taken.
                List<String> providers = new ArrayList<>();
                if (isNetworkEnabled) {
                    providers.add(LocationManager.NETWORK_PROVIDER);
                } else if (isGpsEnabled) {
                    providers.add(LocationManager.GPS_PROVIDER);
                }


                Logger.debug("WeatherWidget", "Used provider: " + TextUtils.join(", ", providers));

                // Only the fine location permission is checked; this value means permission
                // granted, not that location services are on.
                boolean isLocationEnabled = ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                boolean hasInternetConnection = hasInternetConnection(context);
                Logger.debug("WeatherWidget", "isLocationEnabled: " + isLocationEnabled);
                Logger.debug("WeatherWidget", "hasConnection: " + hasInternetConnection);

                // Branch order decides the status. With a provider, permission and a connection,
                // the device is located. Without a provider, the saved location is used, or
                // NO_PROVIDERS is shown. Missing permission is reported before a missing
                // connection. Example: GPS on, permission granted and offline gives
                // NO_INTERNET_CONNECTION.
                if ((isGpsEnabled || isNetworkEnabled) && isLocationEnabled && hasInternetConnection) {
                    Logger.debug("WeatherWidget", "Entered first IF condition.");
                    locationStatus = LocationStatus.READY;
                    // requestLocations ends by setting LOADING, so the draw at the end of this
                    // method shows the loading view while the fix is awaited.
                    requestLocations(context, providers, locationManager, appWidgetManager, appWidgetIds);
                } else if (isLocationEnabled && hasInternetConnection) {
                    Logger.debug("WeatherWidget", "Entered second IF condition.");
                    Location finalLocation = null;

                    // Within this class, coordinates are saved only after a successful weather
                    // response.
                    if (hasSavedLocation(context)) {
                        Logger.debug("WeatherWidget", "Last location is saved.");
                        finalLocation = new Location("");
                        finalLocation.setLatitude(getSavedLatitude(context));
                        finalLocation.setLongitude(getSavedLongitude(context));
                    }

                    if (finalLocation != null) {
                        Logger.debug("WeatherWidget", "Final location is not null, updating...");
                        // Set before fetchWeather, so an error status set there is kept.
                        // The success handler leaves this value in place rather than replacing it
                        // with FETCHED.
                        locationStatus = LocationStatus.NO_PROVIDERS_HAS_LAST_KNOWN_LOCATION;
                        fetchWeather(context, finalLocation, appWidgetManager, appWidgetIds);
                    } else {
                        // No saved location either, so the NO_PROVIDERS text and its click action
                        // are shown.
                        locationStatus = LocationStatus.NO_PROVIDERS;
                    }
                } else if (!isLocationEnabled) {
                    locationStatus = LocationStatus.PERMISSION_NOT_GIVEN;
                } else {
                    locationStatus = LocationStatus.NO_INTERNET_CONNECTION;
                }

                Logger.debug("WeatherWidget", "LocationStatus: " + locationStatus.name());
                // Drawn synchronously for every branch. Results from fetchWeather or the timer
                // arrive later and redraw the same widget ids.
                updateWidgetViews(context, appWidgetManager, locationStatus, "", appWidgetIds, null);
            }
        }
    }

    /**
     * Builds fresh RemoteViews for each widget id and pushes them. A non-null response forces the
     * FETCHED layout and fills in the data, whatever status is passed. The click action is still
     * chosen from status, so a last-known-location result keeps a clickable intent, while a
     * FETCHED one gets none. city is shown only together with data.
     */
    private void updateWidgetViews(Context context,
                                   AppWidgetManager appWidgetManager,
                                   LocationStatus status,
                                   String city,
                                   int[] appWidgetIds,
                                   @Nullable WeatherResponse lastDataResponse) {

        Logger.debug("WeatherWidget", "Update widget internal called. Status: " + status.name() + ", isCurrentlyNull: " + (lastDataResponse == null));
        // One PendingIntent is created per call and shared by all widget ids.
        final PendingIntent pendingIntent = createStatusIntent(context, status);

        for (int widgetId : appWidgetIds) {
            final LocationStatus localStatus = status;
            final RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.weather_widget);

            setViewVisibilities(remoteView, lastDataResponse != null ? LocationStatus.FETCHED : status);
            if (lastDataResponse != null) {
                populateViews(remoteView, city, lastDataResponse);
                status = LocationStatus.UNDEFINED;
            } else if (localStatus == LocationStatus.NO_PROVIDERS) {
                remoteView.setTextViewText(R.id.please_enable_gps_widget_txt, context.getString(R.string.click_to_activate_location));
            } else if (localStatus == LocationStatus.FAILED_TO_FETCH) {
                remoteView.setTextViewText(R.id.please_enable_gps_widget_txt, context.getString(R.string.click_to_add_city_manually));
            }

            // Every layout gets the click handler, a null one included when the status has no
            // action.
            remoteView.setOnClickPendingIntent(R.id.weather_container, pendingIntent);

            // Update the current layout.
            appWidgetManager.updateAppWidget(widgetId, remoteView);
        }

    }

    /**
     * Registers one listener on each given provider, then arms the 15-second timeout that falls
     * back to the saved location. The listener removes itself after its first fix and fetches
     * weather for that fix.
     */
    @SuppressLint("MissingPermission")
    private void requestLocations(Context context,
                                  List<String> providers,
                                  LocationManager locationManager,
                                  AppWidgetManager appWidgetManager,
                                  int[] appWidgetIds) {
        Logger.debug("WeatherWidget", "handleUpdate called. Provider size: " + providers.size());

        final SingleLocationListener listener = new SingleLocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // super sets the received flag that the timeout timer polls.
                super.onLocationChanged(location);
                fetchWeather(context, location, appWidgetManager, appWidgetIds);
                try {
                    // Removal is wrapped so that a failure here does not escape the callback after
                    // the fetch has started.
                    locationManager.removeUpdates(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // ignored
            }

            @Override
            public void onProviderEnabled(String provider) {
                // ignored
            }

            @Override
            public void onProviderDisabled(String provider) {
                // ignored
            }
        };

        for (String provider : providers) {
            // A minTime of 10 ms and a minDistance of 1 m ask for updates as often as the provider
            // gives them; only the first one is used.
            locationManager.requestLocationUpdates(provider, 10, 1, listener);
        }

        // The timer starts after registration, so its 15 seconds cover the whole wait for the
        // first fix.
        startLocationTimeout(context, locationManager, listener, appWidgetManager, appWidgetIds);
        // Overrides the READY set in onUpdate, so the caller's following draw shows the loading
        // view.
        locationStatus = LocationStatus.LOADING;
    }

    /**
     * Starts a 15000 ms countdown that ticks every 1000 ms. CountDownTimer posts to the Looper of
     * the thread that creates it, which here is the receiver's main thread.
     */
    private void startLocationTimeout(final Context context,
                                      final LocationManager locationManager,
                                      final SingleLocationListener listener,
                                      final AppWidgetManager appWidgetManager,
                                      final int[] appWidgetIds) {

        Logger.debug("WeatherWidget", "Location checker called.");
        if (locationTimer != null) {
            Logger.debug("WeatherWidget", "Old timer cancelled.");
            locationTimer.cancel();
        }

        locationTimer = new CountDownTimer(15000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                Logger.debug("WeatherWidget", "Countdown timer counting. Millis left: " + millisUntilFinished);
                // Once a fix has arrived, the timer stops early and onFinish never runs, leaving
                // the listener's fetch to update the widget.
                if (listener != null && listener.isLocationReceived()) {
                    cancel();
                }
            }

            @Override
            public void onFinish() {
                Logger.debug("WeatherWidget", "Location checker finished.");
                // Covers a fix that came between the last tick and the end of the countdown.
                if (listener == null || listener.isLocationReceived()) {
                    Logger.debug("WeatherWidget", "Location was updated, skipped internal check.");
                    return;
                }

                Logger.debug("WeatherWidget", "Trying to remove updates.");

                try {
                    // Stops the pending request, so a late fix does not start a second fetch after
                    // the fallback.
                    locationManager.removeUpdates(listener);
                } catch (Exception ignored) {
                }

                // Fallback: with saved coordinates, the status becomes
                // NO_PROVIDERS_HAS_LAST_KNOWN_LOCATION and weather is fetched for them; otherwise
                // the FAILED_TO_FETCH text is shown.
                if (hasSavedLocation(context)) {
                    Logger.debug("WeatherWidget", "Last location is present.");
                    Location location = new Location("");
                    location.setLatitude(getSavedLatitude(context));
                    location.setLongitude(getSavedLongitude(context));

                    locationStatus = LocationStatus.NO_PROVIDERS_HAS_LAST_KNOWN_LOCATION;
                    fetchWeather(context, location, appWidgetManager, appWidgetIds);
                } else {
                    locationStatus = LocationStatus.FAILED_TO_FETCH;
                }

                // Draws right away: the loading view while the fallback fetch runs, or the error.
                // A geocoder failure inside fetchWeather has already changed locationStatus before
                // this line.
                updateWidgetViews(context, appWidgetManager, locationStatus, "", appWidgetIds, null);
            }
        };
        locationTimer.start();
        Logger.debug("WeatherWidget", "Countdown timer started.");
    }

    /**
     * Turns coordinates into a place name and requests weather for them. Geocoder.getFromLocation
     * runs synchronously on the calling thread and may throw IOException, which is shown as
     * NO_INTERNET_CONNECTION. With a null or empty address list, no request is sent and the widget
     * is not redrawn here. The request is enqueued, so its result arrives later through the
     * callback.
     */
    private void fetchWeather(Context context,
                              final Location location,
                              AppWidgetManager appWidgetManager,
                              int[] appWidgetIds) {
        Logger.debug("WeatherWidget", "Update location called with: " + location.toString());
        final Context appContext = context;
        final Geocoder geo = new Geocoder(context, Locale.getDefault());

        try {
            // Try Extracting city / country name from location.
            List<Address> addresses = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (addresses != null && addresses.size() > 0) {
                Address addr = addresses.get(0);
                String adminArea = addr.getAdminArea();
                // Display name for the widget; the request and the saved preferences still use the
                // raw admin area.
                String finalCity = resolveCityName(adminArea, addr);

                Logger.debug("WeatherWidget", "Current country code is: " + addr.getCountryCode());
                Logger.debug("WeatherWidget", "Sending request for: " + finalCity);

                // If everything is fine, get the data.
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(WeatherApi.baseUrl())
                        .client(WeatherServiceStandIn.client())
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();

                WeatherApi weatherApi = retrofit.create(WeatherApi.class);
                final Address finalAddr = addr;
                final String finalCityRef = finalCity;
                // The callbacks run later, read locationStatus as it is at that moment, and post
                // the redraw to the main looper.
                weatherApi.getWeather(location.getLatitude(), location.getLongitude(), adminArea).enqueue(new Callback<WeatherResponse>() {
                    @Override
                    public void onResponse(Call<WeatherResponse> call, final Response<WeatherResponse> response) {
                        Logger.debug("WeatherWidget", "Request succesful, processing...");

                        if (response.isSuccessful() && response.body() != null) {
                            // Only a successful response with a body saves the coordinates, which
                            // later serve as the last known location.
                            saveLocation(appContext, location.getLatitude(), location.getLongitude(), adminArea);
                            final WeatherResponse weatherResponse = response.body();
                            // Use the address's country code when present
                            if (finalAddr.getCountryCode() != null) {
                                // The address's code replaces the response's own, and
                                // formatTemperature uses it to pick the unit; for example, US
                                // selects Fahrenheit.
                                weatherResponse.setCountryCode(finalAddr.getCountryCode());
                            }

                            // A fetch for saved coordinates keeps
                            // NO_PROVIDERS_HAS_LAST_KNOWN_LOCATION, so the drawn widget stays
                            // clickable with that status's action; any other successful fetch
                            // becomes FETCHED.
                            if (locationStatus != LocationStatus.NO_PROVIDERS_HAS_LAST_KNOWN_LOCATION) {
                                locationStatus = LocationStatus.FETCHED;
                            }

                            Logger.debug("WeatherWidget", "Final location status after response: " + locationStatus.name());
                            // To make sure to update on UI Thread.
                            new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> sendSuccessUpdate(appContext, appWidgetManager, finalCityRef, appWidgetIds, weatherResponse));
                        } else {
                            // An unsuccessful HTTP status or an empty body is shown as
                            // FAILED_TO_FETCH, with no data.
                            locationStatus = LocationStatus.FAILED_TO_FETCH;
                            new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> sendFailureUpdate(appContext, appWidgetManager, finalCityRef, appWidgetIds));
                        }
                    }

                    @Override
                    public void onFailure(Call<WeatherResponse> call, Throwable t) {
                        Logger.error("WeatherWidget", "Request failed.", t);
                        // Any request failure is shown as a missing connection, including server
                        // errors that were thrown as exceptions. A non-successful HTTP response
                        // is handled in onResponse instead.
                        locationStatus = LocationStatus.NO_INTERNET_CONNECTION;
                        // To make sure to update on UI Thread.
                        new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> sendFailureUpdate(appContext, appWidgetManager, finalCityRef, appWidgetIds));
                    }

                    // Passes the status as it is when the posted task runs, together with the data
                    // that forces the FETCHED layout.
                    private void sendSuccessUpdate(Context context,
                                                   AppWidgetManager appWidgetManager,
                                                   String city,
                                                   int[] appWidgetIds,
                                                   WeatherResponse weatherResponse) {
                        updateWidgetViews(context, appWidgetManager, locationStatus, city, appWidgetIds, weatherResponse);
                    }

                    private void sendFailureUpdate(Context context,
                                                   AppWidgetManager appWidgetManager,
                                                   String city,
                                                   int[] appWidgetIds) {
                        updateWidgetViews(context, appWidgetManager, locationStatus, city, appWidgetIds, null);
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The redraw is posted to the front of the main queue, so it runs once the current
            // main-thread work ends, after any draw the caller makes itself.
            locationStatus = LocationStatus.NO_INTERNET_CONNECTION;
            new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> refreshWithCurrentStatus(context, appWidgetManager, appWidgetIds));
        }
    }

    /**
     * Redraws without data, using whatever locationStatus holds when it runs.
     */
    private void refreshWithCurrentStatus(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        updateWidgetViews(context, appWidgetManager, locationStatus, "", appWidgetIds, null);
    }

    /**
     * Maps each clickable status to the action set on the WeatherWidgetActivity intent.
     */
    private String getActionForStatus(LocationStatus locationStatus) {
        switch (locationStatus) {
            case NO_PROVIDERS:
                return "com.martianmode.discoverylauncher.ACTION_NO_PROVIDERS";
            case PERMISSION_NOT_GIVEN:
                return "com.martianmode.discoverylauncher.ACTION_NO_PERMISSION";
            case NO_INTERNET_CONNECTION:
                return "com.martianmode.discoverylauncher.ACTION_NO_CONNECTION";
            case NO_PROVIDERS_HAS_LAST_KNOWN_LOCATION:
                return "com.martianmode.discoverylauncher.ACTION_HAS_LOCATION";
            case FAILED_TO_FETCH:
                return "com.martianmode.discoverylauncher.ACTION_REFRESH";
            default:
                return "com.syvano.weather";
        }
    }

    /**
     * Only the five error or fallback statuses get a PendingIntent; READY, LOADING, FETCHED and
     * the rest return null. Each passes request code 0 and flags 0, and the intents differ only by
     * action, which Intent.filterEquals compares, so each status gets its own PendingIntent.
     */
    private PendingIntent createStatusIntent(Context context, LocationStatus locationStatus) {
        switch (locationStatus) {
            case NO_PROVIDERS:
            case PERMISSION_NOT_GIVEN:
            case NO_INTERNET_CONNECTION:
            case NO_PROVIDERS_HAS_LAST_KNOWN_LOCATION:
            case FAILED_TO_FETCH:
                Intent intentActivateLocation = new Intent(context, WeatherWidgetActivity.class);
                intentActivateLocation.setAction(getActionForStatus(locationStatus));
                return PendingIntentCompat.getActivityCompat(context, 0, intentActivateLocation, 0);
            case FETCHED:
            default:
                return null;
        }
    }

    /**
     * Fills in date, city, temperature and icon. The date uses the pattern dd MMM EEE in the
     * default locale: day of month, short month name, short weekday. A null or literal "null" icon
     * code becomes empty and gets the default icon.
     */
    private void populateViews(RemoteViews remoteViews, String displayCity, @NonNull WeatherResponse weatherResponse) {
        Logger.debug("WeatherWidget", "setRemoveViewItems called with: " + displayCity + ", " + weatherResponse);
        String currentDateTimeString = new SimpleDateFormat("dd MMM EEE", Locale.getDefault()).format(new Date(System.currentTimeMillis()));
        String temperatureText = formatTemperature(weatherResponse.getTemperature(), weatherResponse.getCountryCode());
        int icon = getWeatherIcon(sanitizeString(weatherResponse.getIcon()));

        remoteViews.setTextViewText(R.id.weather_day, currentDateTimeString);
        remoteViews.setTextViewText(R.id.weather_city, displayCity);
        remoteViews.setTextViewText(R.id.weather_value, temperatureText);
        remoteViews.setImageViewResource(R.id.weather_icon, icon);
    }

    /**
     * Each named status shows one container and hides the other five;
     * NO_PROVIDERS_HAS_LAST_KNOWN_LOCATION shares the loading view with LOADING. UNDEFINED, READY,
     * GPS_ACTIVE and NETWORK_ACTIVE change nothing, leaving the layout's own visibilities.
     */
    private void setViewVisibilities(RemoteViews remoteViews, LocationStatus locationStatus) {
        Logger.debug("WeatherWidget", "setRemoteViewVisibilites called with: " + locationStatus.name());
        switch (locationStatus) {
            case LOADING:
            case NO_PROVIDERS_HAS_LAST_KNOWN_LOCATION:
                remoteViews.setViewVisibility(R.id.widget_loading_data, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.widget_dataViews, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_access_location_txt, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_internet_connection_container, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_current_location_txt, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_general_error_txt, View.GONE);
                break;
            case NO_PROVIDERS:
                remoteViews.setViewVisibility(R.id.widget_current_location_txt, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.widget_dataViews, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_access_location_txt, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_internet_connection_container, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_loading_data, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_general_error_txt, View.GONE);
                break;
            case PERMISSION_NOT_GIVEN:
                remoteViews.setViewVisibility(R.id.widget_access_location_txt, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.widget_dataViews, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_internet_connection_container, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_current_location_txt, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_loading_data, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_general_error_txt, View.GONE);
                break;
            case NO_INTERNET_CONNECTION:
                remoteViews.setViewVisibility(R.id.widget_internet_connection_container, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.widget_dataViews, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_access_location_txt, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_current_location_txt, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_loading_data, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_general_error_txt, View.GONE);
                break;
            case FAILED_TO_FETCH:
                remoteViews.setViewVisibility(R.id.widget_general_error_txt, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.widget_dataViews, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_access_location_txt, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_internet_connection_container, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_loading_data, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_current_location_txt, View.GONE);
                break;
            case FETCHED:
                remoteViews.setViewVisibility(R.id.widget_dataViews, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.widget_loading_data, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_access_location_txt, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_internet_connection_container, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_current_location_txt, View.GONE);
                remoteViews.setViewVisibility(R.id.widget_general_error_txt, View.GONE);
                break;
            default:
                break;
        }
    }


    /**
     * Only checks that an active network exists. A missing service or any exception gives false.
     */
    private boolean hasInternetConnection(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm != null && cm.getActiveNetworkInfo() != null;
        } catch (Exception ignored) {
            return false;
        }
    }

    private String sanitizeString(String s) {
        return (s == null || s.equals("null")) ? "" : s;
    }

    /**
     * The temperature is taken as Celsius, converted only for IMPERIAL, then truncated toward zero
     * by the int cast. Example: 21.5 with US gives 21.5*1.8+32 = 70.7, shown as 70°F; -3.9 with DE
     * gives -3°C.
     */
    private String formatTemperature(double temperature, String countryCode) {
        TemperatureUnit tempUnit = TemperatureUnit.fromCountryCode(countryCode);
        double temp = tempUnit == TemperatureUnit.IMPERIAL ? (temperature * 1.8 + 32) : temperature;
        return String.valueOf((int) temp) + tempUnit.getSymbol();
    }

    /**
     * Starts from the passed admin area. If the address text does not contain it, the locality
     * replaces it, or the admin area stays when locality is null. When the resulting name equals
     * the country name, ignoring case, the feature name is used if present. Otherwise that name is
     * returned. Example: admin area and country both Singapore give the feature name. A null admin
     * area returns the input unchanged.
     */
    private String resolveCityName(String finalCity, Address addr) {
        if (addr.getAdminArea() != null) {
            String area = addr.getAdminArea();
            if (!addr.toString().contains(area)) {
                if (addr.getLocality() != null) {
                    area = addr.getLocality();
                } else {
                    area = finalCity;
                }
            }

            if (addr.getCountryName().toLowerCase().equals(area.toLowerCase())) {
                String tmpCity = addr.getFeatureName();
                if (tmpCity != null) {
                    finalCity = tmpCity;
                }
            } else {
                finalCity = area;
            }
        }
        return finalCity;
    }

    /**
     * A saved location needs both coordinates non-zero and a non-empty city, so a coordinate of
     * exactly 0 reads as unsaved. Values are stored as strings and parsed back; X holds latitude
     * and Y holds longitude.
     */
    private boolean hasSavedLocation(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.martianmode.discoverylauncher.WEATHER", Context.MODE_PRIVATE);
        double x = Double.parseDouble(prefs.getString("com.martianmode.discoverylauncher.X", "0"));
        double y = Double.parseDouble(prefs.getString("com.martianmode.discoverylauncher.Y", "0"));
        String city = prefs.getString("com.martianmode.discoverylauncher.CITY", "");

        return x != 0. && y != 0. && !city.isEmpty();
    }

    /**
     * apply writes asynchronously. A null city removes that key, so hasSavedLocation then reports
     * no saved location.
     */
    private void saveLocation(Context context, double x, double y, String city) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.martianmode.discoverylauncher.WEATHER", Context.MODE_PRIVATE).edit();
        editor.putString("com.martianmode.discoverylauncher.X", String.valueOf(x));
        editor.putString("com.martianmode.discoverylauncher.Y", String.valueOf(y));
        editor.putString("com.martianmode.discoverylauncher.CITY", city);
        editor.apply();
    }

    /**
     * Returns 0 when nothing is saved, which is why callers check hasSavedLocation first.
     */
    private double getSavedLatitude(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.martianmode.discoverylauncher.WEATHER", Context.MODE_PRIVATE);
        return Double.parseDouble(prefs.getString("com.martianmode.discoverylauncher.X", "0"));
    }

    private double getSavedLongitude(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.martianmode.discoverylauncher.WEATHER", Context.MODE_PRIVATE);
        return Double.parseDouble(prefs.getString("com.martianmode.discoverylauncher.Y", "0"));
    }

    /**
     * Maps the response's icon code to a drawable. Any unmatched code, including the empty string
     * from sanitizeString, gets ic_mostly_sunny.
     */
    @DrawableRes
    private int getWeatherIcon(@NonNull String icon) {
        switch (icon) {
            case "clear-night":
                return R.drawable.ic_clear_night_blueback;
            case "rain":
                return R.drawable.ic_rain_blueback;
            case "snow":
                return R.drawable.ic_sleet_blueback;
            case "wind":
                return R.drawable.ic_breezy_blueback;
            case "fog":
                return R.drawable.ic_fog_new_blueback;
            case "cloudy":
                return R.drawable.ic_mostly_cloudy_blueback;
            case "partly-cloudy-day":
                return R.drawable.ic_party_cloudy_blueback;
            case "partly-cloudy-night":
                return R.drawable.ic_party_cloudy_night_blueback;
            default:
                return R.drawable.ic_mostly_sunny;
        }
    }
}

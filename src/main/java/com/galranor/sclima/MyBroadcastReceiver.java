/*
 * Turns broadcasts into weather refreshes for a notification service and a home-screen widget. A
 * CREATE action republishes the weather row already stored in the database. An UPDATE action
 * connects a Google Play services location client; the first fix starts three zipped requests to
 * the chosen weather provider, and their results replace the stored current, hourly and daily rows
 * before the same republish runs. Boot actions only start the notification service when
 * notifications are enabled. onReceive must run first, because it fills the context, the service
 * intent and the location client that every later callback reads.
 */
package com.galranor.sclima;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.galranor.sclima.Helpers.MyApplication;
import com.galranor.sclima.Helpers.WeatherFormatter;
import com.galranor.sclima.Service.MyService;
import com.galranor.sclima.ServiceWeb.WeatherServiceForecastIo;
import com.galranor.sclima.ServiceWeb.WeatherServiceOpenWeatherMap;
import com.galranor.sclima.database.WeatherDbHelper;
import com.galranor.sclima.model.ForecastItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.functions.Func3;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import java.util.HashMap;
import java.util.List;

/**
 * One instance handles the broadcast, the location client's connection callbacks and the location
 * fix, so the whole chain shares the fields below, which are set in onReceive and read by later
 * asynchronous callbacks.
 */
public class MyBroadcastReceiver extends BroadcastReceiver implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private static final String LOG_TAG = MyBroadcastReceiver.class.getSimpleName();

    /**
     * Intent for MyService that gathers extras: notify_color when the broadcast arrives, then
     * temperature, localization, sumary and icon each time updateWidget runs.
     */
    private Intent serviceIntent;
    /**
     * Kept from onReceive so the location callbacks and the Rx subscriber can reach system
     * services, resources and the database.
     */
    private Context context;

    /**
     * Created at most once per instance by buildGoogleApiClient; connected only on UPDATE when
     * fine location permission is granted, and disconnected by stopLocationUpdates.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Holds the fetch in progress; each update method replaces it, and updateWidget unsubscribes
     * it first, so republishing ends any fetch still pending.
     */
    private CompositeSubscription weatherSubscription;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A new intent is made on every broadcast, so extras from an earlier broadcast are not
        // carried over.
        this.serviceIntent = new Intent(context, MyService.class);
        serviceIntent.putExtra("notify_color", MyApplication.getInstance().getPreferences().getNotifyColor());
        this.context = context;
        // Built before dispatch because the UPDATE path connects it, and onConnected and
        // stopLocationUpdates use it without a null check.
        buildGoogleApiClient();
        // Actions are matched by exact string; any other action falls to default and does nothing.
        switch (intent.getAction()) {
            case "sclima.intent.action.CREATE":
                updateWidget();
                break;
            case "sclima.intent.action.UPDATE":
                connectLocationClient();
                break;
            // The custom BOOT action shares the system boot path: it starts the service with only
            // the color extra and no weather data, and does nothing when notifications are off.
            case "sclima.intent.action.BOOT":
            case Intent.ACTION_BOOT_COMPLETED:
                if(MyApplication.getInstance().getPreferences().isNotificationEnabled()){
                    context.startService(serviceIntent);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Builds a GoogleApiClient.
     */
    private void buildGoogleApiClient() {
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(context)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // Location mode 0 asks for network-based fixes at low power and mode 1 asks for GPS at
        // high accuracy. If the matching provider is disabled, the client is disconnected and the
        // stored row is republished instead.
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (MyApplication.getInstance().getPreferences().getLocationMode() == 0) {
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
                // Updates are requested every 500 ms and at most every 300 ms, but
                // onLocationChanged disconnects on the first fix, so each UPDATE uses a single
                // location.
                locationRequest.setInterval(500L);
                locationRequest.setFastestInterval(300L);
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            } else {
                stopLocationUpdates();
                updateWidget();
            }
        } else {
            if (MyApplication.getInstance().getPreferences().getLocationMode() == 1) {
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    LocationRequest locationRequest = LocationRequest.create();
                    locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    locationRequest.setInterval(500L);
                    locationRequest.setFastestInterval(300L);
                    LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
                } else {
                    stopLocationUpdates();
                    updateWidget();
                }
            } else {
                // Any other mode disconnects without calling updateWidget, so nothing is refreshed
                // for that broadcast.
                stopLocationUpdates();
            }
        }
    }

    /**
     * Left empty, so a suspended connection never leads to a fetch or a widget refresh.
     */
    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Left empty as well; after a failed connection the widget keeps whatever it last showed.
     */
    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    private void connectLocationClient() {
        // Fine location is checked in both modes. Without it the client never connects, and the
        // stored row is shown instead of a new fetch.
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleApiClient.connect();
        } else {
            updateWidget();
        }
    }

    /**
     * Copies the first row with estado 1 into the service intent, with the temperature formatted
     * in the user's preferred unit. The service is started and all WidgetProvider instances are
     * told to update only when notifications are enabled. For example, with notifications off, a
     * completed fetch still writes the database, but no broadcast is sent.
     */
    private void updateWidget() {
        // Runs first so that a fetch still in progress cannot deliver results after this
        // republish.
        unsubscribeWeather();

        Cursor cursor = WeatherDbHelper.getInstance(context).queryCurrentlyByEstado(1);
        // The reads below need at least one row with estado 1 to exist; the column getters depend
        // on the cursor being positioned on it.
        cursor.moveToFirst();
        // The stored temperature is a double that formatTemperature turns into display text using
        // the temperature unit from preferences.
        serviceIntent.putExtra("temperature", WeatherFormatter.formatTemperature(
                cursor.getDouble(cursor.getColumnIndex("temperature")),
                MyApplication.getInstance().getPreferences().getTemperatureUnit()));

        serviceIntent.putExtra("localization", cursor.getString(cursor.getColumnIndex("localization")));
        serviceIntent.putExtra("sumary", cursor.getString(cursor.getColumnIndex("sumary")));
        serviceIntent.putExtra("icon", cursor.getString(cursor.getColumnIndex("icon")));
        // Closed as soon as every needed value has been copied into extras, before the service is
        // started.
        cursor.close();

        if (MyApplication.getInstance().getPreferences().isNotificationEnabled()) {
            context.startService(serviceIntent);

            Intent intent = new Intent(context, WidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            // The ids of every WidgetProvider instance are passed explicitly so the provider's
            // update handling receives all of its widgets.
            intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, WidgetProvider.class)));
            context.sendBroadcast(intent);
        }
    }

    /**
     * The field is null until the first fetch starts, so the CREATE and no-permission paths have
     * nothing to cancel.
     */
    private void unsubscribeWeather() {
        if (weatherSubscription != null) weatherSubscription.unsubscribe();
    }

    /**
     * Receives an open cursor positioned on the current row and takes ownership of it: the
     * subscriber closes it in both onNext and onError. The three requests are zipped, so the
     * subscriber gets a single map only after all three have emitted, and a failure in any one
     * goes to onError.
     */
    private void updateWeatherForecastIo(final Cursor cursor, Location location) {
        weatherSubscription = new CompositeSubscription();
        // Raw Observable type; the map holds one ForecastItem and two lists, and the subscriber
        // reads it as HashMap<String, ForecastItem>, casting the list values back.
        final Observable hashMapObservable = Observable.just(location).flatMap(new Func1<Location, Observable<HashMap<String, WeatherServiceForecastIo>>>() {
            @Override
            public Observable<HashMap<String, WeatherServiceForecastIo>> call(Location location) {

                WeatherServiceForecastIo forecast = new WeatherServiceForecastIo(context);
                double latitude;
                double longitude;
                String language;

                // When first is 1, the coordinates of the fix just received are used. Otherwise
                // the row's stored latitude and longitude are used, and the fix only triggers the
                // refresh.
                if (cursor.getInt(cursor.getColumnIndex("first")) == 1) {
                    latitude = location.getLatitude();
                } else {
                    latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                }

                if (cursor.getInt(cursor.getColumnIndex("first")) == 1) {
                    longitude = location.getLongitude();
                } else {
                    longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                }
                // Any resource value other than exactly "ENGLISH" falls back to "es".
                if (context.getResources().getString(R.string.lenguaje).equals("ENGLISH"))
                    language = "en";
                else
                    language = "es";

                // The same row _id goes to all three requests, and the writes in onNext key every
                // row on currentForecast.getId().
                return Observable.zip(
                        forecast.fetchCurrentWeather(latitude, longitude, cursor.getLong(cursor.getColumnIndex("_id")), language),
                        forecast.fetchHourWeather(latitude, longitude, cursor.getLong(cursor.getColumnIndex("_id")), language),
                        forecast.fetchDayWeather(latitude, longitude, cursor.getLong(cursor.getColumnIndex("_id")), language),
                        new Func3<ForecastItem, List<ForecastItem>, List<ForecastItem>, HashMap<String, WeatherServiceForecastIo>>() {
                            @Override
                            public HashMap<String, WeatherServiceForecastIo> call(ForecastItem currentForecast, List<ForecastItem> hourForecasts, List<ForecastItem> dayForecasts) {
                                HashMap hm = new HashMap<>();
                                hm.put("key_current_weather", currentForecast);
                                hm.put("key_hour_forecasts", hourForecasts);
                                hm.put("key_day_forecasts", dayForecasts);
                                return hm;
                            }
                        }
                );
            }
        });

        // subscribeOn(io) runs the flatMap body, including the cursor reads and the requests, off
        // the main thread; observeOn delivers onNext and onError on the main thread, where the
        // database writes and updateWidget run.
        weatherSubscription.add(hashMapObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<HashMap<String, ForecastItem>>() {

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // A failed fetch still closes the cursor and republishes the stored row, so the
                // notification shows the last saved weather.
                Log.e(LOG_TAG, "onError");
                cursor.close();
                updateWidget();
            }

            @Override
            public void onNext(HashMap<String, ForecastItem> hashMap) {
                // The cursor is no longer needed, because everything else comes from the zipped
                // map.
                cursor.close();

                ForecastItem currentForecast = hashMap.get("key_current_weather");
                // The place name is built from the response coordinates through
                // getAddressFromLocation and formatAddress, not read from the response.
                WeatherDbHelper.getInstance(context).updateCurrently(
                        currentForecast.getId(),
                        currentForecast.getServer(),
                        WeatherFormatter.formatAddress(WeatherFormatter.getAddressFromLocation(context, currentForecast.getLatitude(), currentForecast.getLongitude())),
                        currentForecast.getLatitude(),
                        currentForecast.getLongitude(),
                        currentForecast.getIcon(),
                        currentForecast.getTemperature(),
                        currentForecast.getSummary(),
                        currentForecast.getWindSpeed(),
                        currentForecast.getWindBearing(),
                        currentForecast.getHumidity(),
                        currentForecast.getApparentTemperature(),
                        currentForecast.getPressure(),
                        currentForecast.getPrecipIntensity(),
                        currentForecast.getPrecipProbability(),
                        currentForecast.getTime(),
                        1,
                        currentForecast.getPrecipType(),
                        currentForecast.getSunrise(),
                        currentForecast.getSunset(),
                        currentForecast.getCloudiness()
                );

                // Deleting before inserting replaces the hourly rows for this id; without the
                // delete, every refresh would append another full set.
                WeatherDbHelper.getInstance(context).deleteHourlyByCurrentId(currentForecast.getId());
                List<ForecastItem> hourForecasts = (List<ForecastItem>) hashMap.get("key_hour_forecasts");
                for (ForecastItem hourForecast : hourForecasts) {
                    WeatherDbHelper.getInstance(context).insertHourly(
                            hourForecast.getTime(),
                            hourForecast.getIcon(),
                            hourForecast.getTemperature(),
                            currentForecast.getId(),
                            hourForecast.getSummary(),
                            hourForecast.getWindSpeed(),
                            hourForecast.getHumidity(),
                            hourForecast.getPressure(),
                            hourForecast.getCloudiness(),
                            hourForecast.getSunrise(),
                            hourForecast.getSunset());
                }

                WeatherDbHelper.getInstance(context).deleteDailyByCurrentId(currentForecast.getId());
                List<ForecastItem> dayForecasts = (List<ForecastItem>) hashMap.get("key_day_forecasts");
                // Only the first day gets the flag 1; for three days the flags are 1, 0, 0. The
                // counter keeps rising, but only equality with 1 matters.
                int firstDay = 1;
                for (ForecastItem dayForecast : dayForecasts) {
                    WeatherDbHelper.getInstance(context).insertDaily(
                            dayForecast.getTime(),
                            dayForecast.getIcon(),
                            dayForecast.getTemperature(),
                            dayForecast.getTemperatureMax(),
                            currentForecast.getId(),
                            firstDay == 1 ? 1 : 0,
                            dayForecast.getSummary(),
                            dayForecast.getWindSpeed(),
                            dayForecast.getHumidity(),
                            dayForecast.getPressure(),
                            dayForecast.getCloudiness(),
                            dayForecast.getSunrise(),
                            dayForecast.getSunset()
                    );
                    firstDay++;
                }
                // Republishes from the database, so the service and widget read the row just
                // written rather than the in-memory forecast.
                updateWidget();
            }
        }));
    }

    /**
     * Follows the same flow as updateWeatherForecastIo. The differences are that the place name
     * comes from the response and summary text goes through formatText.
     */
    private void updateWeatherOpenWeatherMap(final Cursor cursor, Location location) {

        // Replaces any earlier subscription object; updateWidget at the end of the fetch
        // unsubscribes this one.
        weatherSubscription = new CompositeSubscription();
        final Observable hashMapObservable = Observable.just(location).flatMap(new Func1<Location, Observable<HashMap<String, WeatherServiceOpenWeatherMap>>>() {
            @Override
            public Observable<HashMap<String, WeatherServiceOpenWeatherMap>> call(Location location) {

                WeatherServiceOpenWeatherMap forecast = new WeatherServiceOpenWeatherMap(context);
                double latitude;
                double longitude;
                String language;

                // Chooses coordinates by the same first-row rule as the Forecast.io path.
                if (cursor.getInt(cursor.getColumnIndex("first")) == 1) {
                    latitude = location.getLatitude();
                } else {
                    latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
                }

                if (cursor.getInt(cursor.getColumnIndex("first")) == 1) {
                    longitude = location.getLongitude();
                } else {
                    longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
                }
                if (context.getResources().getString(R.string.lenguaje).equals("ENGLISH"))
                    language = "en";
                else
                    language = "es";

                // Zipped the same way, so a failure in any of the three requests skips the writes
                // entirely.
                return Observable.zip(
                        forecast.fetchCurrentWeather(latitude, longitude, cursor.getLong(cursor.getColumnIndex("_id")), language),
                        forecast.fetchHourWeather(latitude, longitude, cursor.getLong(cursor.getColumnIndex("_id")), language),
                        forecast.fetchDayWeather(latitude, longitude, cursor.getLong(cursor.getColumnIndex("_id")), language),
                        new Func3<ForecastItem, List<ForecastItem>, List<ForecastItem>, HashMap<String, WeatherServiceOpenWeatherMap>>() {
                            @Override
                            public HashMap<String, WeatherServiceOpenWeatherMap> call(ForecastItem currentForecast, List<ForecastItem> hourForecasts, List<ForecastItem> dayForecasts) {
                                HashMap hm = new HashMap<>();
                                hm.put("key_current_weather", currentForecast);
                                hm.put("key_hour_forecasts", hourForecasts);
                                hm.put("key_day_forecasts", dayForecasts);
                                return hm;
                            }
                        }
                );
            }
        });

        weatherSubscription.add(hashMapObservable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Subscriber<HashMap<String, ForecastItem>>() {

            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                // Unlike the Forecast.io path, errors are not logged here; the cursor is still
                // closed and the stored row republished.
                cursor.close();
                updateWidget();
            }

            @Override
            public void onNext(HashMap<String, ForecastItem> hashMap) {
                cursor.close();

                ForecastItem currentForecast = hashMap.get("key_current_weather");
                // The current temperature goes through kelvinToFahrenheit before storage; apparent
                // temperature, wind, humidity and pressure are passed as received.
                WeatherDbHelper.getInstance(context).updateCurrently(
                        currentForecast.getId(),
                        currentForecast.getServer(),
                        currentForecast.getCity(),
                        currentForecast.getLatitude(),
                        currentForecast.getLongitude(),
                        currentForecast.getIcon(),
                        WeatherFormatter.kelvinToFahrenheit(currentForecast.getTemperature()),
                        WeatherFormatter.formatText(currentForecast.getSummary()),
                        currentForecast.getWindSpeed(),
                        currentForecast.getWindBearing(),
                        currentForecast.getHumidity(),
                        currentForecast.getApparentTemperature(),
                        currentForecast.getPressure(),
                        currentForecast.getPrecipIntensity(),
                        currentForecast.getPrecipProbability(),
                        currentForecast.getTime(),
                        1,
                        currentForecast.getPrecipType(),
                        currentForecast.getSunrise(),
                        currentForecast.getSunset(),
                        currentForecast.getCloudiness()
                );

                // Hourly rows for this id are cleared first so the loop replaces them instead of
                // adding to them.
                WeatherDbHelper.getInstance(context).deleteHourlyByCurrentId(currentForecast.getId());
                List<ForecastItem> hourForecasts = (List<ForecastItem>) hashMap.get("key_hour_forecasts");
                for (ForecastItem hourForecast : hourForecasts) {
                    // Each hourly temperature is converted with kelvinToFahrenheit and each
                    // summary passes through formatText before insertion.
                    WeatherDbHelper.getInstance(context).insertHourly(
                            hourForecast.getTime(),
                            hourForecast.getIcon(),
                            WeatherFormatter.kelvinToFahrenheit(hourForecast.getTemperature()),
                            currentForecast.getId(),
                            WeatherFormatter.formatText(hourForecast.getSummary()),
                            hourForecast.getWindSpeed(),
                            hourForecast.getHumidity(),
                            hourForecast.getPressure(),
                            hourForecast.getCloudiness(),
                            hourForecast.getSunrise(),
                            hourForecast.getSunset());
                }

                // Daily rows for this id are cleared first, for the same replace-not-append
                // reason.
                WeatherDbHelper.getInstance(context).deleteDailyByCurrentId(currentForecast.getId());
                List<ForecastItem> dayForecasts = (List<ForecastItem>) hashMap.get("key_day_forecasts");
                int firstDay = 1;
                for (ForecastItem dayForecast : dayForecasts) {
                    // Both the daily temperature and the daily maximum are converted with
                    // kelvinToFahrenheit; the first-day flag works as in the Forecast.io path.
                    WeatherDbHelper.getInstance(context).insertDaily(
                            dayForecast.getTime(),
                            dayForecast.getIcon(),
                            WeatherFormatter.kelvinToFahrenheit(dayForecast.getTemperature()),
                            WeatherFormatter.kelvinToFahrenheit(dayForecast.getTemperatureMax()),
                            currentForecast.getId(),
                            firstDay == 1 ? 1 : 0,
                            WeatherFormatter.formatText(dayForecast.getSummary()),
                            dayForecast.getWindSpeed(),
                            dayForecast.getHumidity(),
                            dayForecast.getPressure(),
                            dayForecast.getCloudiness(),
                            dayForecast.getSunrise(),
                            dayForecast.getSunset()
                    );
                    firstDay++;
                }
                // The stored rows, now replaced, are read back and sent to the service and widget.
                updateWidget();
            }
        }));
    }

    /**
     * Disconnecting drops the location request registered in onConnected, so no further fixes
     * arrive; when the client is not connected, nothing happens.
     */
    private void stopLocationUpdates() {
        if (googleApiClient.isConnected()) googleApiClient.disconnect();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Disconnecting first stops later fixes, which can arrive every 300 to 500 ms, from
        // starting a second fetch for the same broadcast.
        stopLocationUpdates();

        // The cursor is left open and positioned on row 1, because the fetch reads it later and
        // closes it when it ends.
        Cursor cursor = WeatherDbHelper.getInstance(context).queryCurrentlyByEstado(1);
        // Moving to the first row before the fetch means the flatMap body can read first,
        // latitude, longitude and _id directly.
        cursor.moveToFirst();

        // Provider 0 is Forecast.io, any other value is OpenWeatherMap
        if(MyApplication.getInstance().getPreferences().getServer() == 0){
            updateWeatherForecastIo(cursor, location);
        }else{
            updateWeatherOpenWeatherMap(cursor, location);
        }
    }
}

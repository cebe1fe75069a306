/*
 * Shows weather for the active place. A refresh from the menu checks the location permission,
 * connects a Google API client, takes the first location fix and fetches current, hourly and daily
 * data from one of two web services picked by a stored preference. Each fetch reads the place with
 * estado 1 from the database to choose between device coordinates and stored ones, and zips three
 * service calls into one map. A background thread then replaces that place's stored rows and tells
 * the pager pages to reload through local broadcasts. The stored theme is applied before the
 * layout is inflated, and the settings and places menu items can pass through an interstitial ad
 * first.
 */
package com.galranor.sclima;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galranor.sclima.Fragments.ForecastPagerAdapter;
import com.galranor.sclima.Helpers.MyApplication;
import com.galranor.sclima.Helpers.WeatherFormatter;
import com.galranor.sclima.RecyclerSwipe.PkSwipeRefreshLayout;
import com.galranor.sclima.ServiceWeb.WeatherServiceForecastIo;
import com.galranor.sclima.ServiceWeb.WeatherServiceOpenWeatherMap;
import com.galranor.sclima.model.ForecastItem;
import com.galranor.sclima.database.WeatherDbHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import retrofit2.adapter.rxjava.HttpException;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.functions.Func3;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;


/**
 * The activity is its own Google API connection callback, connection-failure listener and location
 * listener. The chain runs refreshLocation, then apiClient.connect, then onConnected, then
 * onLocationChanged, then a fetch method.
 */
public class MainActivity extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * These view fields are null until ButterKnife.bind runs in onCreate after setContentView, so
     * no setup helper that touches them may run earlier.
     */
    @BindView(R.id.appbar)
    Toolbar mToolbar;

    @BindView(R.id.tabs)
    TabLayout mTablayout;

    @BindView(R.id.container)
    ViewPager mViewPager;

    @BindView(R.id.swipe_refresh)
    PkSwipeRefreshLayout mSwipeRefresh;

    @BindView(R.id.mainAdview)
    AdView mAdview;



    /**
     * Created in setupViewPager. The OpenWeatherMap path calls notifyDataSetChanged on it after
     * reopening its cursors.
     */
    private ForecastPagerAdapter pagerAdapter;

    /**
     * Used only to ask whether the GPS or network provider is enabled before location updates are
     * requested.
     */
    private LocationManager locationManager;
    /**
     * Built once in buildApiClient. It is connected for each refresh and disconnected as soon as
     * one fix arrives, and again in onStop.
     */
    private GoogleApiClient apiClient;
    /**
     * Replaced with a new instance by each fetch, so disposeSubscriptions in onStop unsubscribes
     * the most recent fetch.
     */
    private CompositeSubscription subscriptions;

    /**
     * The three cursors are opened together on the UI thread by the OpenWeatherMap path. A null
     * locationCursor therefore means none of them is open yet.
     */
    private Cursor locationCursor;
    private Cursor weatherCursor;
    private Cursor forecastCursor;

    private InterstitialAd interstitialAd;
    /**
     * 0 means no navigation is waiting, 1 means settings and 2 means places. It is set before the
     * interstitial is shown and read in onAdClosed.
     */
    private int pendingAction = 0;


    /**
     * Fetches from OpenWeatherMap for the active place, stores the result in the database and then
     * refreshes the UI. Every temperature goes through kelvinToFahrenheit before it is stored.
     */
    private void fetchWeatherFromOpenWeatherMap(final Location location)
    {
        // Each call installs a fresh container. Only this fetch's subscription is added to it.
        subscriptions = new CompositeSubscription();

        //noinspection unchecked
        Observable<HashMap<String, Object>> observable = Observable.just(location)
                .flatMap(new Func1<Location, Observable<HashMap<String, Object>>>() {
                    // Because of subscribeOn(Schedulers.io()) below, this query and the creation
                    // of the three service observables run on an io thread and not on the main
                    // thread.
                    @Override
                    public Observable<HashMap<String, Object>> call(Location loc) {

                        //Buscamos el lugar activo(si existe) paraobtener la latitud y longitud del mismo
                        Cursor defaultLocationCursor = WeatherDbHelper.getInstance(MainActivity.this.getApplicationContext())
                                .queryCurrentlyByEstado(1);
                        // The reads below assume at least one row has estado 1. moveToFirst puts
                        // the cursor on that row before any column is read.
                        defaultLocationCursor.moveToFirst();

                        WeatherServiceOpenWeatherMap weatherService = new WeatherServiceOpenWeatherMap(MainActivity.this.getApplicationContext());

                        // When the row's first column is 1, the device fix supplies the
                        // coordinates. Otherwise the stored latitude and longitude are used,
                        // whatever the device reported. For example, first = 0 with a stored
                        // latitude of 40.4 sends 40.4 even if the fix says 10.0.
                        double la = defaultLocationCursor.getInt(defaultLocationCursor.getColumnIndex("first")) == 1?
                                loc.getLatitude() : defaultLocationCursor.getDouble(defaultLocationCursor.getColumnIndex("latitude"));
                        double lo = defaultLocationCursor.getInt(defaultLocationCursor.getColumnIndex("first")) == 1?
                                loc.getLongitude() : defaultLocationCursor.getDouble(defaultLocationCursor.getColumnIndex("longitude"));
                        // The row id is passed to every service call and later keys the update,
                        // delete and insert statements for this place.
                        long id = defaultLocationCursor.getLong(defaultLocationCursor.getColumnIndex("_id"));
                        // Closed here because only these three values are needed from the row.
                        defaultLocationCursor.close();

                        // Only the exact resource value "ENGLISH" selects "en". Every other value
                        // requests "es".
                        String language = MainActivity.this.getResources().getString(R.string.lenguaje).equals("ENGLISH")? "en" : "es";

                        // zip emits one combined value once all three calls have emitted. If any
                        // call fails, onError runs and onNext never does.
                        return Observable.zip(
                                weatherService.fetchCurrentWeather(la, lo,
                                                        id, language),
                                weatherService.fetchHourWeather(la, lo,
                                                        id, language),
                                weatherService.fetchDayWeather(la, lo,
                                                        id, language),

                                new Func3<ForecastItem, List<ForecastItem>, List<ForecastItem>, HashMap<String, Object>>() {
                                    @Override
                                    public HashMap<String, Object> call(ForecastItem currentForecast,
                                                                        List<ForecastItem> hourForecasts,
                                                                        List<ForecastItem> dayForecasts) {
                                        // These three key strings must match the ones onNext reads
                                        // back, or the casts there get null.
                                        HashMap<String, Object> results = new HashMap<>();
                                        results.put("key_current_weather", currentForecast);
                                        results.put("key_hour_forecasts", hourForecasts);
                                        results.put("key_day_forecasts", dayForecasts);
                                        return results;
                                    }
                                }
                        );
                    }
                });

        // observeOn(AndroidSchedulers.mainThread()) delivers every subscriber callback on the UI
        // thread. For that reason onNext hands the database writes to a separate thread.
        subscriptions.add(observable.subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Subscriber<HashMap<String, Object>>() {
                                        // onNext returns as soon as it starts its thread, so this
                                        // toast can appear while the database writes are still
                                        // running.
                                        @Override
                                        public void onCompleted() {
                                            Toast.makeText(MainActivity.this.getApplicationContext(),
                                                    MainActivity.this.getResources().getString(R.string.complete_update),
                                                    Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            // The spinner stops first so that it is off whichever
                                            // snackbar follows.
                                            stopRefreshing();

                                            // A timeout gets the timeout message. The indefinite
                                            // snackbar stays up until its action is pressed.
                                            if (e instanceof TimeoutException) {
                                                Snackbar.make(MainActivity.this.findViewById(R.id.container),
                                                        MainActivity.this.getResources().getString(R.string.mensaje_timeout),
                                                        Snackbar.LENGTH_INDEFINITE)
                                                        .setActionTextColor(MainActivity.this.getResources()
                                                                .getColor(R.color.md_deep_orange_500))
                                                        .setAction(MainActivity.this.getResources()
                                                                .getString(R.string.cerrar),
                                                                new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        // The only action the snackbar offers is to close
                                                                        // the activity.
                                                                        MainActivity.this.finish();
                                                                    }
                                                                }).show();
                                            }
                                            else if (e instanceof HttpException) {
                                                // An HTTP error response from the Retrofit adapter
                                                // gets its own message. All other handling matches
                                                // the timeout branch.
                                                Snackbar.make(MainActivity.this.findViewById(R.id.container),
                                                        MainActivity.this.getResources().getString(R.string.mensaje_retrofit),
                                                        Snackbar.LENGTH_INDEFINITE)
                                                        .setActionTextColor(MainActivity.this.getResources()
                                                                .getColor(R.color.md_deep_orange_500))
                                                        .setAction(MainActivity.this.getResources()
                                                                        .getString(R.string.cerrar),
                                                                new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        MainActivity.this.finish();
                                                                    }
                                                                }).show();
                                            }
                                            else {
                                                // Errors other than timeouts and HTTP errors are
                                                // logged and shown with the timeout message.
                                                e.printStackTrace();
                                                // Same snackbar as the timeout branch, reached after
                                                // the stack trace is printed.
                                                Snackbar.make(MainActivity.this.findViewById(R.id.container),
                                                        MainActivity.this.getResources().getString(R.string.mensaje_timeout),
                                                        Snackbar.LENGTH_INDEFINITE)
                                                        .setActionTextColor(MainActivity.this.getResources()
                                                                .getColor(R.color.md_deep_orange_500))
                                                        .setAction(MainActivity.this.getResources()
                                                                        .getString(R.string.cerrar),
                                                                new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        MainActivity.this.finish();
                                                                    }
                                                                }).show();
                                            }
                                        }

                                        @Override
                                        public void onNext(final HashMap<String, Object> data) {
                                            // onNext runs on the UI thread, so the inserts and
                                            // deletes run on a plain new thread. That thread is
                                            // not tied to the subscription, so unsubscribing in
                                            // onStop does not stop it once started.
                                            new Thread( new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The stored row keeps its id, gets estado 1 (the
                                                    // literal 1 argument) and the city name the service
                                                    // returned.
                                                    ForecastItem weatherObj = (ForecastItem) data.get("key_current_weather");

                                                    //UPDATE ONE CityObj
                                                    WeatherDbHelper.getInstance(MainActivity.this)
                                                                .updateCurrently(weatherObj.getId(),
                                                                                 weatherObj.getServer(),
                                                                                 weatherObj.getCity(),
                                                                                 weatherObj.getLatitude(),
                                                                                 weatherObj.getLongitude(),
                                                                                 weatherObj.getIcon(),
                                                                                 WeatherFormatter.kelvinToFahrenheit(weatherObj.getTemperature()),
                                                                                 weatherObj.getSummary(),
                                                                                 weatherObj.getWindSpeed(),
                                                                                 weatherObj.getWindBearing(),
                                                                                 weatherObj.getHumidity(),
                                                                                 weatherObj.getApparentTemperature(),
                                                                                 weatherObj.getPressure(),
                                                                                 weatherObj.getPrecipIntensity(),
                                                                                 weatherObj.getPrecipProbability(),
                                                                                 weatherObj.getTime(),
                                                                                 1,
                                                                                 weatherObj.getPrecipType(),
                                                                                 weatherObj.getSunrise(),
                                                                                 weatherObj.getSunset(),
                                                                                 weatherObj.getCloudiness());
                                                    // The place's old hourly rows are deleted before the
                                                    // new ones are inserted, so a refresh replaces them
                                                    // instead of adding to them. For example, 40 old
                                                    // rows and 40 new rows leave 40, not 80.
                                                    WeatherDbHelper.getInstance(MainActivity.this.getApplicationContext())
                                                                .deleteHourlyByCurrentId(weatherObj.getId());

                                                    //Insert new Weather objects
                                                    List<ForecastItem> hourObjects = (List<ForecastItem>) data.get("key_hour_forecasts");
                                                    // Hourly rows are inserted one call at a time, each
                                                    // pointing at weatherObj's id as its parent place.
                                                    for (ForecastItem hourObj :hourObjects) {
                                                        WeatherDbHelper.getInstance(MainActivity.this)
                                                                .insertHourly(hourObj.getTime(),
                                                                              hourObj.getIcon(),
                                                                              WeatherFormatter.kelvinToFahrenheit(hourObj.getTemperature()),
                                                                              weatherObj.getId(),
                                                                              hourObj.getSummary(),
                                                                              hourObj.getWindSpeed(),
                                                                              hourObj.getHumidity(),
                                                                              hourObj.getPressure(),
                                                                              hourObj.getCloudiness(),
                                                                              hourObj.getSunrise(),
                                                                              hourObj.getSunset());
                                                    }

                                                    // The daily rows are replaced in the same
                                                    // delete-then-insert way as the hourly rows.
                                                    List<ForecastItem> dayObjects = (List<ForecastItem>) data.get("key_day_forecasts");
                                                    // Delete here
                                                    WeatherDbHelper.getInstance(MainActivity.this.getApplicationContext())
                                                                .deleteDailyByCurrentId(weatherObj.getId());

                                                    // Counts the daily items so that the flag argument
                                                    // is 1 only for the first inserted day.
                                                    int first = 1;
                                                    // For three days, the counter reads 1, 2 and 3, so
                                                    // the flags passed are 1, 0 and 0.
                                                    for (ForecastItem dayObj: dayObjects) {
                                                        WeatherDbHelper.getInstance(MainActivity.this)
                                                                .insertDaily(dayObj.getTime(),
                                                                             dayObj.getIcon(),
                                                                             WeatherFormatter.kelvinToFahrenheit(dayObj.getTemperature()),
                                                                             WeatherFormatter.kelvinToFahrenheit(dayObj.getTemperatureMax()),
                                                                             weatherObj.getId(),
                                                                             first == 1? 1 : 0,
                                                                             dayObj.getSummary(),
                                                                             dayObj.getWindSpeed(),
                                                                             dayObj.getHumidity(),
                                                                             dayObj.getPressure(),
                                                                             dayObj.getCloudiness(),
                                                                             dayObj.getSunrise(),
                                                                             dayObj.getSunset());
                                                        // The counter keeps rising past 1, so no later day
                                                        // is ever flagged.
                                                        first++;
                                                    }

                                                    //Update adapters in the UI thread
                                                    MainActivity.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // The active place is read again on the UI thread.
                                                            // The place must still exist with estado 1 when this
                                                            // runs. The cursors of the previous refresh are closed first.
                                                            if (locationCursor != null) {
                                                                // All three are closed together because they were
                                                                // opened together in an earlier run of this block.
                                                                locationCursor.close();
                                                                weatherCursor.close();
                                                                forecastCursor.close();
                                                            }
                                                            // Reopened on the UI thread, so the adapter and
                                                            // pages never see a half-replaced cursor set.
                                                            locationCursor = WeatherDbHelper.getInstance(MainActivity.this.getApplicationContext()).queryCurrentlyByEstado(1);
                                                            locationCursor.moveToFirst();

                                                            //Update hourly and daily cursors
                                                            weatherCursor = WeatherDbHelper.getInstance(MainActivity.this.getApplicationContext())
                                                                    .queryHourlyByCurrentId(locationCursor.getInt(locationCursor.getColumnIndex("_id")));
                                                            // The hourly cursor is keyed by the _id of the
                                                            // active place just read, not by weatherObj's id.
                                                            // The two agree while that place still has estado 1.
                                                            weatherCursor.moveToFirst();

                                                            forecastCursor = WeatherDbHelper.getInstance(MainActivity.this.getApplicationContext())
                                                                    .queryDailyByCurrentId(locationCursor.getInt(locationCursor.getColumnIndex("_id")));
                                                            forecastCursor.moveToFirst();

                                                            // The adapter is told its data changed only after
                                                            // all three cursors point at the fresh rows.
                                                            pagerAdapter.notifyDataSetChanged();
                                                            // The pages hold their own cursors: they re-read them on these broadcasts.
                                                            MyApplication.getInstance().getPreferences().setCurrentId(weatherObj.getId());
                                                            // One broadcast per page kind, in the order
                                                            // currently, hourly, daily.
                                                            for (String action : new String[]{"currently", "hourly", "daily"}) {
                                                                LocalBroadcastManager.getInstance(MainActivity.this.getApplicationContext()).sendBroadcast(new Intent(action));
                                                            }
                                                            // The spinner stops only after the UI update is
                                                            // queued, so it stays visible for the whole database
                                                            // write.
                                                            stopRefreshing();
                                                        }
                                                    });

                                                }
                                            }).start();
                                        }
                                    })
        );
    }

    /**
     * Same flow as fetchWeatherFromOpenWeatherMap, but against Forecast.io. Temperatures are
     * stored as received, the place name comes from reverse geocoding, rows are written in
     * batches, and the UI learns of the change only through broadcasts.
     */
    private void fetchWeatherFromForecastIo(final Location location) {
        // As in the other fetch, the previous container is replaced, not unsubscribed.
        subscriptions = new CompositeSubscription();

        //noinspection unchecked
        Observable<HashMap<String, Object>> observable = Observable.just( location )
                .flatMap(new Func1<Location, Observable<HashMap<String, Object>>>() {
                    @Override
                    public Observable<HashMap<String, Object>> call(Location loc) {

                        //Buscamos el lugar activo para obtener la latitud y longitud del mismo
                        Cursor defaultLocationCursor = WeatherDbHelper.getInstance(MainActivity.this.getApplicationContext())
                                .queryCurrentlyByEstado(1);
                        // Also assumes a row with estado 1 exists. The cursor is moved onto it
                        // before any column is read.
                        defaultLocationCursor.moveToFirst();

                        WeatherServiceForecastIo weatherService = new WeatherServiceForecastIo(MainActivity.this.getApplicationContext());

                        // Same rule as in the other fetch: first = 1 uses the device fix, anything
                        // else uses the stored coordinates.
                        double la = defaultLocationCursor.getInt(defaultLocationCursor.getColumnIndex("first")) == 1?
                                loc.getLatitude() : defaultLocationCursor.getDouble(defaultLocationCursor.getColumnIndex("latitude"));
                        double lo = defaultLocationCursor.getInt(defaultLocationCursor.getColumnIndex("first")) == 1?
                                loc.getLongitude() : defaultLocationCursor.getDouble(defaultLocationCursor.getColumnIndex("longitude"));
                        // This id is passed to the three service calls and reused for all database
                        // writes.
                        long id = defaultLocationCursor.getLong(defaultLocationCursor.getColumnIndex("_id"));
                        defaultLocationCursor.close();

                        // As in the other fetch, anything other than "ENGLISH" gives "es".
                        String language = MainActivity.this.getResources().getString(R.string.lenguaje).equals("ENGLISH")? "en" : "es";

                        // One combined map is emitted only if all three Forecast.io calls succeed.
                        return Observable.zip(
                                weatherService.fetchCurrentWeather(la, lo, id, language),
                                weatherService.fetchHourWeather(la, lo, id, language),
                                weatherService.fetchDayWeather(la, lo, id, language),

                                new Func3<ForecastItem, List<ForecastItem>, List<ForecastItem>, HashMap<String, Object>>() {
                                    @Override
                                    public HashMap<String, Object> call(ForecastItem currentForecast,
                                                                        List<ForecastItem> hourForecasts,
                                                                        List<ForecastItem> dayForecasts) {
                                        // The keys must match the strings read in onNext below.
                                        HashMap<String, Object> results = new HashMap<>();
                                        results.put("key_current_weather", currentForecast);
                                        results.put("key_hour_forecasts", hourForecasts);
                                        results.put("key_day_forecasts", dayForecasts);
                                        return results;
                                    }
                                }
                        );
                    }
                });

        // The io thread runs the query and the calls, and the UI thread receives the results, as
        // in the other fetch.
        subscriptions.add(observable.subscribeOn(Schedulers.io())
                                    .observeOn(AndroidSchedulers.mainThread())
                                    .subscribe(new Subscriber<HashMap<String, Object>>() {
                                        @Override
                                        public void onCompleted() {
                                            // Can show before the database thread started in
                                            // onNext has finished.
                                            Toast.makeText(MainActivity.this.getApplicationContext(),
                                                    MainActivity.this.getResources().getString(R.string.complete_update),
                                                    Toast.LENGTH_SHORT).show();
                                        }

                                        @Override
                                        public void onError(Throwable e) {
                                            // The spinner stops before any snackbar is shown.
                                            stopRefreshing();

                                            // The error branches are the same as in the other
                                            // fetch: timeout message, Retrofit message, then
                                            // timeout message for anything else.
                                            if (e instanceof TimeoutException) {
                                                Snackbar.make(MainActivity.this.findViewById(R.id.container),
                                                        MainActivity.this.getResources().getString(R.string.mensaje_timeout),
                                                        Snackbar.LENGTH_INDEFINITE)
                                                        .setActionTextColor(MainActivity.this.getResources()
                                                                .getColor(R.color.md_deep_orange_500))
                                                        .setAction(MainActivity.this.getResources()
                                                                        .getString(R.string.cerrar),
                                                                new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        // Pressing the action closes the activity.
                                                                        MainActivity.this.finish();
                                                                    }
                                                                }).show();
                                            }
                                            else if (e instanceof HttpException) {
                                                // HTTP error responses get the Retrofit message.
                                                Snackbar.make(MainActivity.this.findViewById(R.id.container),
                                                        MainActivity.this.getResources().getString(R.string.mensaje_retrofit),
                                                        Snackbar.LENGTH_INDEFINITE)
                                                        .setActionTextColor(MainActivity.this.getResources()
                                                                .getColor(R.color.md_deep_orange_500))
                                                        .setAction(MainActivity.this.getResources()
                                                                        .getString(R.string.cerrar),
                                                                new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        // Closes the activity.
                                                                        MainActivity.this.finish();
                                                                    }
                                                                }).show();
                                            }
                                            else {
                                                // Unclassified errors are printed, then reported
                                                // with the timeout message.
                                                e.printStackTrace();
                                                Snackbar.make(MainActivity.this.findViewById(R.id.container),
                                                        MainActivity.this.getResources().getString(R.string.mensaje_timeout),
                                                        Snackbar.LENGTH_INDEFINITE)
                                                        .setActionTextColor(MainActivity.this.getResources()
                                                                .getColor(R.color.md_deep_orange_500))
                                                        .setAction(MainActivity.this.getResources()
                                                                        .getString(R.string.cerrar),
                                                                new View.OnClickListener() {
                                                                    @Override
                                                                    public void onClick(View v) {
                                                                        // Closes the activity.
                                                                        MainActivity.this.finish();
                                                                    }
                                                                }).show();
                                            }
                                        }

                                        @Override
                                        public void onNext(final HashMap<String, Object> data) {
                                            //Update Stored weather object
                                            new Thread( new Runnable() {
                                                @Override
                                                public void run() {
                                                    // Declared final because the UI-thread runnable
                                                    // below also reads its id. The city column gets
                                                    // formatAddress applied to getAddressFromLocation
                                                    // for the item's coordinates, and that runs on this
                                                    // background thread. Temperature goes in without the
                                                    // kelvinToFahrenheit step of the other path.
                                                    final ForecastItem weatherObj = (ForecastItem) data.get("key_current_weather");

                                                    //UPDATE ONE CityObj
                                                    WeatherDbHelper.getInstance(MainActivity.this)
                                                            .updateCurrently(weatherObj.getId(),
                                                                             weatherObj.getServer(),
                                                                             WeatherFormatter.formatAddress(WeatherFormatter.getAddressFromLocation(MainActivity.this.getApplicationContext(),
                                                                                                                                           weatherObj.getLatitude(),
                                                                                                                                           weatherObj.getLongitude())),
                                                                             weatherObj.getLatitude(),
                                                                             weatherObj.getLongitude(),
                                                                             weatherObj.getIcon(),
                                                                             weatherObj.getTemperature(),
                                                                             weatherObj.getSummary(),
                                                                             weatherObj.getWindSpeed(),
                                                                             weatherObj.getWindBearing(),
                                                                             weatherObj.getHumidity(),
                                                                             weatherObj.getApparentTemperature(),
                                                                             weatherObj.getPressure(),
                                                                             weatherObj.getPrecipIntensity(),
                                                                             weatherObj.getPrecipProbability(),
                                                                             weatherObj.getTime(),
                                                                             1,
                                                                             weatherObj.getPrecipType(),
                                                                             weatherObj.getSunrise(),
                                                                             weatherObj.getSunset(),
                                                                             weatherObj.getCloudiness());

                                                    //Insert new Weather objects
                                                    List<ForecastItem> hourlyWeathers = (List<ForecastItem>) data.get("key_hour_forecasts");
                                                    // Deleting first means the batch insert replaces
                                                    // this place's hourly rows rather than adding to
                                                    // them.
                                                    WeatherDbHelper.getInstance(MainActivity.this).deleteHourlyByCurrentId(weatherObj.getId());
                                                    // The whole hourly list is inserted in one call,
                                                    // with weatherObj's id as the parent place.
                                                    WeatherDbHelper.getInstance(MainActivity.this).insertHourlyBatch(hourlyWeathers, weatherObj.getId());

                                                    // Daily rows follow the same
                                                    // delete-then-batch-insert order. No per-day first
                                                    // flag is computed here.
                                                    List<ForecastItem> dailyWeathers = (List<ForecastItem>) data.get("key_day_forecasts");
                                                    // Old daily rows for this place are removed before
                                                    // the batch insert.
                                                    WeatherDbHelper.getInstance(MainActivity.this).deleteDailyByCurrentId(weatherObj.getId());
                                                    // The whole daily list is inserted in one call under
                                                    // the same parent id.
                                                    WeatherDbHelper.getInstance(MainActivity.this).insertDailyBatch(dailyWeathers, weatherObj.getId());

                                                    //Update adapters in the UI thread
                                                    MainActivity.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // Unlike the OpenWeatherMap path, no activity
                                                            // cursors are reopened and the adapter is not
                                                            // notified. The pages pick up the new data from the
                                                            // three broadcasts alone.
                                                            MyApplication.getInstance().getPreferences().setCurrentId(weatherObj.getId());
                                                            //Send broadcast for notify DataChange
                                                            LocalBroadcastManager.getInstance(MainActivity.this.getApplicationContext())
                                                                .sendBroadcast(new Intent("currently"));
                                                            // Each page kind gets its own action string,
                                                            // matching the OpenWeatherMap path.
                                                            LocalBroadcastManager.getInstance(MainActivity.this.getApplicationContext())
                                                                .sendBroadcast(new Intent("hourly"));
                                                            // The daily broadcast is the last of the three.
                                                            LocalBroadcastManager.getInstance(MainActivity.this.getApplicationContext())
                                                                .sendBroadcast(new Intent("daily"));

                                                            // The spinner stops once the broadcasts are queued.
                                                            stopRefreshing();
                                                        }
                                                    });

                                                }
                                            }).start();
                                        }
                                    })
        );
    }



    /**
     * Maps the stored theme index to a style. It must run before setContentView so the inflated
     * views use that style.
     */
    private void applyTheme(int index){
        // Indexes 1 to 10 pick AppTheme to AppTheme10. Any other value, such as 0 or 11, falls
        // back to AppTheme, the same as index 1.
        switch (index) {
            case 1:
                setTheme(R.style.AppTheme);
                break;
            case 2:
                setTheme(R.style.AppTheme2);
                break;
            case 3:
                setTheme(R.style.AppTheme3);
                break;
            case 4:
                setTheme(R.style.AppTheme4);
                break;
            case 5:
                setTheme(R.style.AppTheme5);
                break;
            case 6:
                setTheme(R.style.AppTheme6);
                break;
            case 7:
                setTheme(R.style.AppTheme7);
                break;
            case 8:
                setTheme(R.style.AppTheme8);
                break;
            case 9:
                setTheme(R.style.AppTheme9);
                break;
            case 10:
                setTheme(R.style.AppTheme10);
                break;
            default:
                setTheme(R.style.AppTheme);
                break;
        }
    }

    /**
     * Creates the interstitial, makes its close listener carry out the navigation that was
     * waiting, and starts loading both the banner and the interstitial.
     */
    private void setupInterstitialAd() {
        interstitialAd = new InterstitialAd(MainActivity.this);
        interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");

        interstitialAd.setAdListener(new AdListener(){
            @Override
            public void onAdClosed() {
                // Reads the choice stored by onOptionsItemSelected. A value of 0 or anything else
                // besides 1 and 2 opens nothing, and the user stays here.
                switch (pendingAction) {
                    case 1:
                        MainActivity.this.startActivity(new Intent(MainActivity.this, SettingsActivity.class));
                        break;
                    case 2:
                        MainActivity.this.startActivity(new Intent(MainActivity.this, PlacesActivity.class));
                        break;
                }
            }
        });

        // Shared request for the banner and the interstitial
        AdRequest adRequest = new AdRequest.Builder().build();

        //Request Bottom banner Ad
        if (mAdview != null) {
            mAdview.loadAd(adRequest);
        }
        // Set after loadAd is called. The listener is still in place before the asynchronous load
        // can report.
        mAdview.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Pads the bottom of the pager by the banner's measured height once the banner has
                // loaded, so the last rows of the pages are not hidden under it.
                mViewPager.setPadding(0, 0, 0, mAdview.getHeight());
                super.onAdLoaded();
            }
        });

        // Loading is asynchronous. Until it finishes, isLoaded returns false and the menu handlers
        // navigate directly.
        interstitialAd.loadAd(adRequest);
    }

    /**
     * The client is built only once, even if this method is called again. Connecting is left to
     * refreshLocation.
     */
    private void buildApiClient() {
        if (apiClient == null) {
            // Registers this activity for connection results and adds the location services API
            // needed by requestLocationUpdates.
            apiClient = new GoogleApiClient.Builder(this)
                                        .addConnectionCallbacks(this)
                                        .addOnConnectionFailedListener(this)
                                        .addApi(LocationServices.API)
                                        .build();
        }
    }

    /**
     * Creates the pager adapter and opens the pager on a fixed starting page.
     */
    private void setupViewPager() {
        pagerAdapter = new ForecastPagerAdapter(getSupportFragmentManager(),
                                               getApplicationContext());
        mViewPager.setAdapter(pagerAdapter);
        // Keeps up to two pages on each side of the current one alive, so pages that are off
        // screen stay loaded and can still react to the refresh broadcasts.
        mViewPager.setOffscreenPageLimit(2);
        // Opens on the page at index 1, the second page, not the first.
        mViewPager.setCurrentItem(1);
    }

    /**
     * Reads the theme index from preferences. Any value outside 1 to 10 ends up as AppTheme.
     */
    private void applyStoredTheme() {
        applyTheme(MyApplication.getInstance().getPreferences().getTheme());
    }

    /**
     * The bound toolbar becomes the action bar, which is where onCreateOptionsMenu puts its items.
     */
    private void setupToolbar() {
        setSupportActionBar(mToolbar);
    }

    /**
     * The manager is used only for provider checks in onConnected.
     */
    private void initLocationManager() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * With the permission granted, it shows the spinner and connects the client, which leads to
     * onConnected. Without it, the permission is requested under code 2, and
     * onRequestPermissionsResult calls this method again after a grant.
     */
    private void refreshLocation() {
        //Request refresh locations data
        if (ActivityCompat.checkSelfPermission(MainActivity.this,
                                                            android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // The spinner is started here and stopped by whichever later step succeeds or fails.
            mSwipeRefresh.setRefreshing(true);
            // Connecting is asynchronous. The result arrives in onConnected or onConnectionFailed.
            apiClient.connect();
        } else {
            // Request code 2 must match the check in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(MainActivity.this,
                                                      new String[]{ android.Manifest.permission.ACCESS_FINE_LOCATION },
                                                      2);
        }
    }



    /**
     * Called from both fetch paths, on success and on error, always on the UI thread.
     */
    private void stopRefreshing()
    {
        mSwipeRefresh.setRefreshing(false);
    }

    /**
     * Unsubscribing stops further callbacks from the last fetch. A database thread it has already
     * started keeps running.
     */
    private void disposeSubscriptions()
    {
        if(subscriptions != null){
            subscriptions.unsubscribe();
        }
    }

    /**
     * Updates are stopped by disconnecting the whole client. A later refresh connects it again.
     */
    private void stopLocationUpdates()
    {
        // Checking isConnected avoids disconnecting a client that never connected, for example
        // when onStop runs without any refresh.
        if (apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    // ********** Google API Callbacks **********

    @Override
    public void onLocationChanged(Location location)
    {
        // Disconnecting on the first callback means only one fix is used per refresh, and a second
        // update cannot start a second fetch.
        stopLocationUpdates();

        // A server preference of 0 selects Forecast.io. Every other value selects OpenWeatherMap.
        if(MyApplication.getInstance().getPreferences().getServer() == 0) {
            fetchWeatherFromForecastIo(location);
        }
        else {
            fetchWeatherFromOpenWeatherMap(location);
        }
    }

    @Override
    public void onConnected(Bundle bundle)
    {
        // GPS is preferred when it is enabled.
        // The short intervals get a first fix quickly, and only that first fix is used.
        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            // With GPS on, updates are requested at high accuracy, every 500 ms and at most every
            // 300 ms.
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setInterval(500L);
            locationRequest.setFastestInterval(300L);
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,locationRequest, this);
        }
        else if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            // With only network location on, the same intervals are used at low-power priority.
            LocationRequest locationRequest = new LocationRequest();
            locationRequest.setInterval(500L);
            locationRequest.setFastestInterval(300L);
            locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
            LocationServices.FusedLocationApi.requestLocationUpdates(apiClient,locationRequest, this);
        }
        else {
            // With no provider enabled, the spinner stops, the client disconnects and a toast asks
            // the user to turn location on.
            mSwipeRefresh.setRefreshing( false );
            stopLocationUpdates();
            Toast.makeText(getApplicationContext(),
                    getResources().getString(R.string.activar_gps),
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        // A failed connection only stops the spinner, with no message shown.
        mSwipeRefresh.setRefreshing( false );
    }

    @Override
    public void onConnectionSuspended(int i)
    {
        // A suspended connection also just stops the spinner, without trying to reconnect.
        mSwipeRefresh.setRefreshing( false );
    }


    //********** Materal Design animations **********

    public void setupSwipeRefresh() {
        // Sets the four colors the spinner cycles through.
        mSwipeRefresh.setColorSchemeResources(R.color.action_swipe_1,
                 R.color.action_swipe_2,
                 R.color.action_swipe_3,
                 R.color.action_swipe_4);
    }

    //********** Activity lifecycle **********

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied after super.onCreate and before setContentView, which is when the
        // views take on that style.
        super.onCreate(savedInstanceState);
        applyStoredTheme();
        setContentView(R.layout.activity_main);
        // Binding must come before setupInterstitialAd and setupViewPager, which read mAdview and
        // mViewPager.
        ButterKnife.bind(MainActivity.this);

        setupInterstitialAd();

        // Clears the stored theme-changed flag right after the stored theme has been applied.
        MyApplication.getInstance().getPreferences().setThemeChanged(false);

        setupViewPager();

        //Build the TabLayout
        if (mTablayout != null) {
            // Tab titles and selection are tied to the pager, so setupViewPager must run before
            // this.
            mTablayout.setupWithViewPager(mViewPager);
        }

        setupToolbar();
        setupSwipeRefresh();
        initLocationManager();
        // onCreate starts no refresh. refreshLocation is reached from the refresh menu item and
        // from a granted permission result.
        buildApiClient();
    }

    /**
     * Holds the refresh item once the menu has been inflated. It stays null before
     * onCreateOptionsMenu runs.
     */
    MenuItem refreshMenuItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Looked up right after the menu is inflated into the action bar.
        refreshMenuItem = menu.findItem(R.id.action_refresh);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //Handle action bar item clicks here. The action bar will automatically handle clicks on the Home/Up button, so long
        //as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {

            // Starts the whole chain: permission check, client connect, one location fix, fetch.
            case R.id.action_refresh:
                refreshLocation();
                break;

            case R.id.action_places:
                // pendingAction is set before show, so onAdClosed knows to open places once the ad
                // is dismissed.
                pendingAction = 2;
                // When no interstitial has loaded, the screen opens directly and pendingAction is
                // never read for this click.
                if(interstitialAd.isLoaded()){
                    interstitialAd.show();
                }
                else {
                    // Direct navigation, with no ad shown.
                    startActivity(new Intent( this, PlacesActivity.class ));
                }
                break;

            case R.id.action_settings:
                // 1 makes onAdClosed open settings.
                pendingAction = 1;
                if(interstitialAd.isLoaded()){
                    interstitialAd.show();
                }
                else {
                    // Direct navigation, with no ad shown.
                    startActivity(new Intent( this, SettingsActivity.class ) );
                }
                break;

            case R.id.action_about:
                // The about dialog has no title bar and shows a fixed version text in
                // txtVersionName.
                Dialog dialog = new Dialog( this );
                dialog.requestWindowFeature( Window.FEATURE_NO_TITLE );
                dialog.setContentView( R.layout.about_dialog );
                TextView textView = (TextView)dialog.findViewById( R.id.txtVersionName );
                textView.setText( "1.3.6" );
                dialog.show();
                break;

            case R.id.action_rate:
                // Opens the app store listing through the market scheme. The shown code does not
                // check whether any app can handle the intent.
                Intent intent = new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=com.example.weatherapp" ));
                startActivity( intent );
                break;
        }
        // Every branch falls through to the superclass result, including ids the switch does not
        // handle.
        return super.onOptionsItemSelected( item );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],int[] grantResults){
        // Only code 2, the one used by refreshLocation, is handled. Other codes are ignored.
        if (requestCode == 2) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                refreshLocation();
            } else {
                // When the user denies or cancels, which gives empty grantResults, an indefinite
                // snackbar is shown whose only action closes the activity.
                Snackbar.make( MainActivity.this.findViewById(R.id.container),
                                                     MainActivity.this.getResources().getString(R.string.mensaje_permission),
                                                     Snackbar.LENGTH_INDEFINITE)
                         .setActionTextColor( MainActivity.this.getResources()
                                              .getColor(R.color.md_deep_orange_500) )
                         .setAction( MainActivity.this.getResources().getString(R.string.cerrar),
                                  new View.OnClickListener() {
                                      @Override
                                      public void onClick(View v) {
                                          // Closes the activity.
                                          MainActivity.this.finish();
                                      }
                                  }).show();
            }
        }
    }


    @Override
    protected void onStop() {
        // On stop, the location client is disconnected and the last fetch is unsubscribed, so no
        // callbacks from them reach a stopped activity.
        super.onStop();
        // This works even when no refresh ever ran, because stopLocationUpdates checks isConnected
        // first.
        stopLocationUpdates();
        // Unsubscribing has no effect on a database thread that onNext has already started.
        disposeSubscriptions();
    }
}

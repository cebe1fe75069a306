/*
 * On first launch, obtains a device location through the Google Play services location client,
 * asking for fine location permission if needed. It then fetches current, hourly and daily
 * forecasts in parallel, stores them in the database on a background thread, clears the
 * first-launch flag and opens MainActivity. On later launches it opens MainActivity straight away.
 * onStart starts this flow and onStop disconnects the client and drops the forecast subscription.
 * Any failure shows an indefinite Snackbar whose action closes the activity.
 */
package com.galranor.sclima;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.galranor.sclima.Helpers.MyApplication;
import com.galranor.sclima.Helpers.WeatherFormatter;
import com.galranor.sclima.ServiceWeb.WeatherServiceForecastIo;
import com.galranor.sclima.database.WeatherDbHelper;
import com.galranor.sclima.model.ForecastItem;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import retrofit2.adapter.rxjava.HttpException;

import rx.functions.Func3;
import rx.Subscriber;
import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeoutException;

public class LaunchActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    private static final String TAG = LaunchActivity.class.getSimpleName();

    /**
     * Holds the forecast subscription so onStop can unsubscribe it. It stays null until the first
     * fetch.
     */
    private CompositeSubscription subscriptions;
    /**
     * Built once in onCreate and connected only from requestLocation when permission is granted.
     * Its callbacks are this activity.
     */
    private GoogleApiClient googleApiClient;
    /**
     * Used in onConnected to choose between GPS and network location requests when no last
     * location is known.
     */
    private LocationManager locationManager;

    /**
     * Builds a chain that turns one Location into a single map of current, hourly and daily
     * forecasts. It subscribes on the IO scheduler and delivers on the main thread. The map is
     * built as a raw HashMap, so onNext gets the hour and day lists back through casts.
     */
    private void fetchWeather(Location location) {
        subscriptions = new CompositeSubscription();
        // Current, hourly and daily forecasts are fetched together and combined into one map.
        Observable forecastObservable = Observable.just(location)
                .flatMap(new Func1<Location,
                        Observable<HashMap<String, WeatherServiceForecastIo>>>() {
                    @Override
                    public Observable<HashMap<String, WeatherServiceForecastIo>> call(final Location location) {
                        WeatherServiceForecastIo service = new WeatherServiceForecastIo(getApplicationContext());
                        double lat = location.getLatitude();
                        double lon = location.getLongitude();
                        String locale;
                        // The locale sent to the service depends only on whether the string
                        // resource reads exactly "ENGLISH". Any other value, including another
                        // English spelling, sends "es".
                        if(getResources().getString(R.string.lenguaje).equals("ENGLISH"))
                            locale = "en";
                        else
                            locale = "es";

                        // zip emits only after each of the three calls has produced its item. The
                        // first call to fail sends its error to onError instead, and no partial
                        // map is produced.
                        return Observable.zip(
                                service.fetchCurrentWeather(lat, lon, 0, locale),
                                service.fetchHourWeather(lat, lon, 0, locale),
                                service.fetchDayWeather(lat, lon, 0, locale),
                                new Func3<ForecastItem,
                                        List<ForecastItem>,
                                        List<ForecastItem>, HashMap<String, WeatherServiceForecastIo>>() {
                                    @Override
                                    public HashMap<String, WeatherServiceForecastIo> call(ForecastItem currentWeather, List<ForecastItem> hourList, List<ForecastItem> dayList) {
                                        HashMap hashMap = new HashMap<>();
                                        hashMap.put("key_current_weather", currentWeather);
                                        hashMap.put("key_hour_forecasts", hourList);
                                        hashMap.put("key_day_forecasts", dayList);
                                        return hashMap;
                                    }
                                });
                    }
                });


        // Observing on the main thread lets onError build Snackbars and touch views directly.
        subscriptions.add(forecastObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HashMap<String, ForecastItem>>() {
                    @Override
                    public void onError(Throwable e) {
                        // Each error branch shows an indefinite Snackbar whose only action
                        // finishes the activity, so the user can't retry from here.
                        if (e instanceof TimeoutException){
                            Snackbar.make(findViewById(R.id.container), getResources().getString(R.string.mensaje_timeout), Snackbar.LENGTH_INDEFINITE)
                                    .setActionTextColor(getResources().getColor(R.color.md_deep_orange_500))
                                    .setAction(getResources().getString(R.string.cerrar), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {finish();
                                        }
                                    }).show();
                        }
                        else if (e instanceof HttpException){
                            Snackbar.make(findViewById(R.id.container), getResources().getString(R.string.mensaje_retrofit), Snackbar.LENGTH_INDEFINITE)
                                    .setActionTextColor(getResources().getColor(R.color.md_deep_orange_500))
                                    .setAction(getResources().getString(R.string.cerrar), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {finish();
                                        }
                                    }).show();
                        }
                        else {
                            // Any error that is neither a timeout nor an HttpException is logged and shown
                            // with the timeout message.
                            e.printStackTrace();
                            Snackbar.make(findViewById(R.id.container), getResources().getString(R.string.mensaje_timeout), Snackbar.LENGTH_INDEFINITE)
                                    .setActionTextColor(getResources().getColor(R.color.md_deep_orange_500))
                                    .setAction(getResources().getString(R.string.cerrar), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {finish();
                                        }
                                    }).show();
                        }
                    }

                    @Override
                    public void onNext(final HashMap<String, ForecastItem> weatherMap) {
                        // Store the forecasts off the main thread, then open the main screen.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ForecastItem currentWeather = weatherMap.get("key_current_weather");
                                // The row id returned for the current weather is passed to both
                                // batch inserts below, which links the hourly and daily rows to
                                // this row. The address string is resolved here from the stored
                                // latitude and longitude, off the main thread.
                                long currentId = WeatherDbHelper.getInstance(LaunchActivity.this)
                                        .insertCurrently(
                                                currentWeather.getServer(),
                                                WeatherFormatter.formatAddress(
                                                        WeatherFormatter.getAddressFromLocation(
                                                                getApplicationContext(),
                                                                currentWeather.getLatitude(), currentWeather.getLongitude())),
                                                currentWeather.getLatitude(),
                                                currentWeather.getLongitude(),
                                                currentWeather.getIcon(),
                                                currentWeather.getTemperature(),
                                                currentWeather.getSummary(),
                                                currentWeather.getWindSpeed(),
                                                currentWeather.getWindBearing(),
                                                currentWeather.getHumidity(),
                                                currentWeather.getApparentTemperature(),
                                                currentWeather.getPressure(),
                                                currentWeather.getPrecipIntensity(),
                                                currentWeather.getPrecipProbability(),
                                                currentWeather.getTime(),
                                                1,
                                                1, currentWeather.getPrecipType(), currentWeather.getSunrise(), currentWeather.getSunset(), currentWeather.getCloudiness());

                                List<ForecastItem> hourList = (List<ForecastItem>) weatherMap.get("key_hour_forecasts");
                                WeatherDbHelper.getInstance(LaunchActivity.this).insertHourlyBatch(hourList, currentId);

                                List<ForecastItem> dayList = (List<ForecastItem>) weatherMap.get("key_day_forecasts");
                                WeatherDbHelper.getInstance(LaunchActivity.this).insertDailyBatch(dayList, currentId);
                                // Cleared only after all three inserts, so if the process dies
                                // before this point the next start fetches again.
                                MyApplication.getInstance().getPreferences().setFirstLaunch(false);

                                // The switch to MainActivity is posted back to the UI thread.
                                // finish removes this screen from the back stack.
                                LaunchActivity.this.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                        startActivity(intent);
                                        finish();
                                    }
                                });
                            }
                        }).start();
                    }

                    @Override
                    public void onCompleted() {
                    }
                }));
    }

    /**
     * The null check keeps repeated calls from replacing a client that may already be connected.
     */
    private void buildGoogleApiClient() {
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    /**
     * Only an Animatable drawable is started. Any other drawable stays static, and no error is
     * raised.
     */
    private void startLogoAnimation() {
        ImageView logo = (ImageView) findViewById(R.id.logo);
        Drawable logo_drawable = logo.getDrawable();
        if (logo_drawable instanceof Animatable) {
            ((Animatable) logo_drawable).start();
        }
    }

    private void requestLocation() {
        // After the first launch, location is skipped entirely and the main screen
        // opens at once.
        if(MyApplication.getInstance().getPreferences().isFirstLaunch()) {
            startLogoAnimation();
            // With permission granted, connect leads to onConnected. Without it, the request uses
            // code 2, which onRequestPermissionsResult matches before calling this method again.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED) {
                googleApiClient.connect();
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        2);
            }
        }else{
            // The main screen opens without a transition animation. Finishing here means Back
            // won't return to the launch screen.
            Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Used after the first fix arrives, when no provider is enabled, and from onStop. The
     * isConnected check allows it to run before connect or after an earlier disconnect.
     */
    private void stopLocationUpdates() {
        if(googleApiClient.isConnected()) {
            googleApiClient.disconnect();
        }
    }

    /**
     * Only the first update is used: the client is disconnected before fetching. This keeps the
     * 300 to 500 ms updates from starting repeated fetches.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.e(TAG, "onLocationChanged()");
        stopLocationUpdates();
        fetchWeather(location);
    }

    @Override
    public void onConnected(Bundle dataBundle) {
        Log.e(TAG, "onConnected()");
        // A cached last location skips waiting for a new fix. If there is none, updates are
        // requested.
        Location location = LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        if(location == null){
            // GPS is preferred with high accuracy. If only the network provider is enabled, a
            // low-power request is used instead. With neither enabled, the client is disconnected
            // and only a toast is shown, so the screen stays open with no fetch until the activity
            // is started again.
            if(locationManager.isProviderEnabled( LocationManager.GPS_PROVIDER )){
                LocationRequest locationRequest = new LocationRequest();
                locationRequest.setInterval(500L);
                locationRequest.setFastestInterval(300L);
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            }else if(locationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER )){
                LocationRequest locationRequest = new LocationRequest();
                locationRequest.setInterval(500L);
                locationRequest.setFastestInterval(300L);
                locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            }else{
                stopLocationUpdates();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.activar_gps),
                        Toast.LENGTH_LONG).show();
            }
        }else{
            fetchWeather(location);
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.e(TAG, "onConnectionFailed()");
        // Without the location client no fix comes, so the user is told and can only leave.
        Snackbar.make(findViewById(R.id.container), getResources().getString(R.string.mensaje_timeout), Snackbar.LENGTH_INDEFINITE)
                .setActionTextColor(getResources().getColor(R.color.md_deep_orange_500))
                .setAction(getResources().getString(R.string.cerrar), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {finish();
                    }
                }).show();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.e(TAG, "onConnectionSuspended()");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launch);

        MyApplication.getInstance().getPreferences().resetPreferences();
        locationManager = (LocationManager) getSystemService( LOCATION_SERVICE );

        buildGoogleApiClient();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    requestLocation();
                } else {
                    Snackbar.make(findViewById(R.id.container), getResources().getString(R.string.mensaje_permission), Snackbar.LENGTH_INDEFINITE)
                            .setActionTextColor(getResources().getColor(R.color.md_deep_orange_500))
                            .setAction(getResources().getString(R.string.cerrar), new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {finish();
                                }
                            }).show();
                }
                break;
        }
    }

    @Override
    protected void onStart() {
        requestLocation();
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopLocationUpdates();
        if (subscriptions != null) {
            subscriptions.unsubscribe();
        }
    }
}

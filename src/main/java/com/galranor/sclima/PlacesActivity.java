/*
 * Lists the weather locations saved in the local database and lets the user add one, either by
 * tapping a Places autocomplete suggestion in the toolbar search field or by picking a point on
 * the map picker. Both paths end by storing the place's coordinates in mLatitude and mLongitude
 * and calling loadWeather. loadWeather chooses a weather service from the server preference and
 * zips its current, hourly and daily requests into one map. A background thread writes that map to
 * WeatherDbHelper, and showLocationAdded then swaps a fresh cursor into the recycler. The
 * swipe-refresh indicator is shared state: the tap or menu action turns it on, and the lookup or
 * fetch callbacks turn it off.
 */
package com.galranor.sclima;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.galranor.sclima.Helpers.ClearableAutoCompleteTextView;
import com.galranor.sclima.Helpers.MyApplication;
import com.galranor.sclima.Helpers.WeatherFormatter;
import com.galranor.sclima.RecyclerSwipe.PkSwipeRefreshLayout;
import com.galranor.sclima.ServiceWeb.WeatherServiceForecastIo;
import com.galranor.sclima.ServiceWeb.WeatherServiceOpenWeatherMap;
import com.galranor.sclima.adapter.LocationRecyclerAdapter;
import com.galranor.sclima.adapter.PlacesAutocompleteAdapter;
import com.galranor.sclima.model.ForecastItem;
import com.galranor.sclima.database.WeatherDbHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.PlaceBuffer;
import com.google.android.gms.location.places.Places;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import rx.Observable;
import rx.Subscriber;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.functions.Func3;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

import java.util.HashMap;
import java.util.List;

public class PlacesActivity extends AppCompatActivity {

    private static final String TAG = PlacesActivity.class.getSimpleName();
    private ClearableAutoCompleteTextView mAutocompleteView;
    private PlacesAutocompleteAdapter mAutocompleteAdapter;
    /**
     * True while the toolbar search field is shown. openSearch sets it and closeSearch and onPause
     * clear it, and the add-location menu item reads it to decide whether to open or close the
     * field.
     */
    private boolean mAddLocationMode;
    private RecyclerView mRecyclerView;
    private LocationRecyclerAdapter mPlacesAdapter;
    /**
     * Coordinates of the place being added. The place callback or the picker result writes them
     * just before loadWeather, and the fetch methods read them later on the io scheduler.
     */
    private double mLatitude;
    private double mLongitude;
    /**
     * Holds only the most recent weather fetch. Each load method replaces it with a new
     * CompositeSubscription, and unsubscribeWeather cancels it before the next fetch and in
     * onDestroy.
     */
    private CompositeSubscription mSubscriptions;

    /**
     * Filled by ButterKnife.bind in onCreate through the generated binding class, so it is null
     * before that call.
     */
    @BindView(R.id.swipe_refresh)
    PkSwipeRefreshLayout mSwipeRefresh;

    /**
     * Built in onCreate with only the Places geo data API. It is connected in onResume and
     * disconnected in onPause, so place lookups only work while the activity is in the foreground.
     */
    private GoogleApiClient mGoogleApiClient;


    /**
     * Applies the UI theme for the application
     *
     * @param theme theme number stored in the preferences
     */
    private void applyTheme(int theme) {
        // Values 1 to 10 select the style with the matching number, and any other value, such as
        // 0, a negative number or 11, falls back to AppTheme. For example, 4 gives AppTheme4 and
        // 11 gives AppTheme.
        switch (theme) {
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
     * Configuro los anuncios de Google AdMob
     */

    private void setupAdView() {
        final String TEST_DEVICE_ID = "YOUR_TEST_DEVICE_ID";

        AdView mAdView = (AdView) findViewById(R.id.adView);
        // Requests are tagged with the given test device. The null check skips loading when the
        // layout has no view with this id.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(TEST_DEVICE_ID).build();
        if (mAdView != null) {
            mAdView.loadAd(adRequest);
        }
    }

    /**
     * Applies UI theme
     */
    private void applySavedTheme() {
        // Called from onCreate before setContentView, because setTheme only affects views inflated
        // after it runs.
        applyTheme(MyApplication.getInstance().getPreferences().getTheme());
    }

    /**
     * Sets up the toolbar
     */
    private void setupToolbar() {
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);

        // The inflated search layout becomes the action bar's custom view. It stays hidden until
        // openSearch turns on custom display.
        Toolbar.LayoutParams lp = new Toolbar.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        final FrameLayout view = (FrameLayout)
                ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(
                        R.layout.search_location, null);

        // getSupportActionBar is not null here, because setSupportActionBar has just installed the
        // toolbar.
        getSupportActionBar().setCustomView(view, lp);
        getSupportActionBar().setTitle(R.string.places);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The autocomplete field lives inside the action bar's custom view, so it is looked up
        // there and not in the activity's content view.
        mAutocompleteView =
                (ClearableAutoCompleteTextView) getSupportActionBar().getCustomView().findViewById(R.id.autocomplete_places);
    }

    /**
     * Loads and render the weather data for this location
     */
    private void loadWeather() {
        // Cancels any earlier fetch so its subscriber stops receiving results. A database thread
        // that an earlier onNext already started keeps running.
        unsubscribeWeather();

        // A server preference of 0 selects WeatherServiceForecastIo. Any other value, including
        // values the preferences may never produce, selects WeatherServiceOpenWeatherMap.
        if (MyApplication.getInstance().getPreferences().getServer() == 0) {
            loadForecastIoData();
        } else {
            loadOpenWeatherMapData();
        }
    }

    /*
     * GET WEATHER FROM OPENWEATHERMAP
     */

    private void loadOpenWeatherMapData() {
        // A new composite is created for every fetch, and the previous one has already been
        // unsubscribed by loadWeather.
        mSubscriptions = new CompositeSubscription();
        // just(null).flatMap defers building the service and the three request observables until
        // subscription, so that work runs on the io scheduler instead of the calling thread. The
        // emitted null is ignored.
        Observable weatherGroupObservable =
                Observable.just((Object) null).flatMap(new Func1<Object, Observable<HashMap<String, WeatherServiceOpenWeatherMap>>>() {
                    @Override
                    public Observable<HashMap<String, WeatherServiceOpenWeatherMap>> call(
                            final Object ignored) {
                        return fetchForLocation(ignored);
                    }

                    Observable<HashMap<String, WeatherServiceOpenWeatherMap>> fetchForLocation(
                            final Object obj) {

                        WeatherServiceOpenWeatherMap weatherService = new WeatherServiceOpenWeatherMap(getApplicationContext());

                        String language;
                        // "en" is sent only when the lenguaje resource is exactly "ENGLISH". Any
                        // other value sends "es".
                        if (getResources().getString(R.string.lenguaje).equals("ENGLISH")) {
                            language = "en";
                        } else {
                            language = "es";
                        }

                        Observable<ForecastItem> current =
                                weatherService.fetchCurrentWeather(mLatitude, mLongitude, 0L, language);

                        Observable<List<ForecastItem>> hourly =
                                weatherService.fetchHourWeather(mLatitude, mLongitude, 0L, language);

                        Observable<List<ForecastItem>> daily =
                                weatherService.fetchDayWeather(mLatitude, mLongitude, 0L, language);

                        // zip waits for one item from each of the three sources before it combines
                        // them, and an error from any source goes to onError. The raw map holds
                        // one ForecastItem and two lists under three fixed keys, and onNext reads
                        // them back with casts.
                        return Observable.zip(current, hourly, daily,
                                new Func3<ForecastItem, List<ForecastItem>, List<ForecastItem>,
                                        HashMap<String, WeatherServiceOpenWeatherMap>>() {
                                    @Override
                                    public HashMap<String, WeatherServiceOpenWeatherMap> call(
                                            final ForecastItem current,
                                            final List<ForecastItem> hourly,
                                            final List<ForecastItem> daily) {

                                        HashMap results =
                                                new HashMap<>();

                                        results.put("key_current_weather", current);

                                        results.put("key_hour_forecasts", hourly);

                                        results.put("key_day_forecasts", daily);

                                        return results;
                                    }
                                }
                        );
                    }
                });

        // Requests run on the io scheduler and callbacks arrive on the main thread, so the
        // subscriber can touch the refresh indicator and show a Snackbar.
        mSubscriptions.add(weatherGroupObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HashMap<String, ForecastItem>>() {
                    @Override
                    public void onCompleted() {
                        // Ends the indicator that the tap or the picker turned on. The database
                        // thread started in onNext may still be running at this point.
                        mSwipeRefresh.setRefreshing(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        // On any failure the indicator stops, and an indefinite Snackbar offers an
                        // action that closes the activity.
                        mSwipeRefresh.setRefreshing(false);

                        Snackbar.make(findViewById(R.id.container), getResources().getString(R.string.mensaje_timeout), Snackbar.LENGTH_INDEFINITE)
                                .setActionTextColor(getResources().getColor(R.color.md_deep_orange_500))
                                .setAction(getResources().getString(R.string.cerrar), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        finish();
                                    }
                                })
                                .show();
                    }

                    @Override
                    public void onNext(final HashMap<String, ForecastItem> results) {
                        // onNext runs on the main thread because of observeOn, so the database
                        // inserts are moved to a separate thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // populate database here
                                ForecastItem currentWeather = results.get("key_current_weather");
                                // The current-weather row is inserted first because its returned
                                // id links the hourly and daily rows. This path takes the city
                                // from the item and converts the temperature with
                                // kelvinToFahrenheit. The two literal zeros are passed as given.
                                long currentId = WeatherDbHelper.getInstance(PlacesActivity.this).insertCurrently(currentWeather.getServer(), currentWeather.getCity(), currentWeather.getLatitude(), currentWeather.getLongitude(),
                                        currentWeather.getIcon(), WeatherFormatter.kelvinToFahrenheit(currentWeather.getTemperature()), currentWeather.getSummary(), currentWeather.getWindSpeed(), currentWeather.getWindBearing(), currentWeather.getHumidity(), currentWeather.getApparentTemperature(), currentWeather.getPressure(), currentWeather.getPrecipIntensity(), currentWeather.getPrecipProbability(), currentWeather.getTime(), 0, 0,
                                        currentWeather.getPrecipType(), currentWeather.getSunrise(), currentWeather.getSunset(), currentWeather.getCloudiness());

                                // Each hourly item is inserted on its own and tied to currentId.
                                for (ForecastItem weather : (List<ForecastItem>) results.get("key_hour_forecasts")) {
                                    WeatherDbHelper.getInstance(PlacesActivity.this).insertHourly(weather.getTime(), weather.getIcon(), WeatherFormatter.kelvinToFahrenheit(weather.getTemperature()), currentId,
                                            weather.getSummary(), weather.getWindSpeed(), weather.getHumidity(), weather.getPressure(), weather.getCloudiness(), weather.getSunrise(), weather.getSunset());
                                }

                                // first starts at 1, so only the first daily item passes flag 1
                                // and every later item passes 0. For three days the flags are 1,
                                // 0, 0.
                                int first = 1;
                                for (ForecastItem weather : (List<ForecastItem>) results.get("key_day_forecasts")) {
                                    WeatherDbHelper.getInstance(PlacesActivity.this).insertDaily(weather.getTime(), weather.getIcon(), WeatherFormatter.kelvinToFahrenheit(weather.getTemperature()), WeatherFormatter.kelvinToFahrenheit(weather.getTemperatureMax()), currentId,
                                            first == 1 ? 1 : 0, weather.getSummary(), weather.getWindSpeed(), weather.getHumidity(), weather.getPressure(), weather.getCloudiness(), weather.getSunrise(), weather.getSunset());
                                    first += 1;
                                }

                                // The adapter and the Toast must be touched on the UI thread, so
                                // showLocationAdded is posted back after all inserts finish.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showLocationAdded();
                                    }
                                });
                            }
                        }).start();
                    }
                }));
    }


    /*
     * GET WEATHER FROM FORECAST.IO
     */

    private void loadForecastIoData() {
        // Has the same request and zip shape as the OpenWeatherMap path. The only difference is
        // how onNext stores the results.
        mSubscriptions = new CompositeSubscription();
        Observable weatherGroupObservable =
                Observable.just((Object) null).flatMap(new Func1<Object, Observable<HashMap<String, WeatherServiceForecastIo>>>() {
                    @Override
                    public Observable<HashMap<String, WeatherServiceForecastIo>> call(
                            final Object ignored) {
                        return fetchForLocation(ignored);
                    }

                    Observable<HashMap<String, WeatherServiceForecastIo>> fetchForLocation(
                            final Object obj) {

                        WeatherServiceForecastIo weatherService = new WeatherServiceForecastIo(getApplicationContext());

                        String language;
                        if (getResources().getString(R.string.lenguaje).equals("ENGLISH")) {
                            language = "en";
                        } else {
                            language = "es";
                        }


                        Observable<ForecastItem> current =
                                weatherService.fetchCurrentWeather(mLatitude, mLongitude, 0L, language);

                        Observable<List<ForecastItem>> hourly =
                                weatherService.fetchHourWeather(mLatitude, mLongitude, 0L, language);

                        Observable<List<ForecastItem>> weekly =
                                weatherService.fetchDayWeather(mLatitude, mLongitude, 0L, language);

                        return Observable.zip(current, hourly, weekly,
                                new Func3<ForecastItem, List<ForecastItem>, List<ForecastItem>,
                                        HashMap<String, WeatherServiceForecastIo>>() {
                                    @Override
                                    public HashMap<String, WeatherServiceForecastIo> call(
                                            final ForecastItem current,
                                            final List<ForecastItem> hourly,
                                            final List<ForecastItem> weekly) {

                                        HashMap results =
                                                new HashMap<>();

                                        results.put("key_current_weather", current);

                                        results.put("key_hour_forecasts", hourly);

                                        results.put("key_day_forecasts", weekly);

                                        return results;
                                    }
                                }
                        );
                    }
                });

        mSubscriptions.add(weatherGroupObservable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<HashMap<String, ForecastItem>>() {
                    @Override
                    public void onCompleted() {
                        mSwipeRefresh.setRefreshing(false);
                    }

                    @Override
                    public void onError(Throwable e) {
                        mSwipeRefresh.setRefreshing(false);

                        Snackbar.make(findViewById(R.id.container), getResources().getString(R.string.mensaje_timeout), Snackbar.LENGTH_INDEFINITE)
                                .setActionTextColor(getResources().getColor(R.color.md_deep_orange_500))
                                .setAction(getResources().getString(R.string.cerrar), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        finish();
                                    }
                                })
                                .show();
                    }

                    @Override
                    public void onNext(final HashMap<String, ForecastItem> results) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // populate database here
                                ForecastItem currentWeather = results.get("key_current_weather");
                                // Unlike the OpenWeatherMap path, the city name comes from a
                                // reverse lookup of the item's coordinates through
                                // getAddressFromLocation and formatAddress, and the temperature is
                                // stored without conversion.
                                long currentId = WeatherDbHelper.getInstance(PlacesActivity.this).insertCurrently(currentWeather.getServer(), WeatherFormatter.formatAddress(WeatherFormatter.getAddressFromLocation(getApplicationContext(), currentWeather.getLatitude(), currentWeather.getLongitude())), currentWeather.getLatitude(), currentWeather.getLongitude(),
                                        currentWeather.getIcon(), currentWeather.getTemperature(), currentWeather.getSummary(), currentWeather.getWindSpeed(), currentWeather.getWindBearing(), currentWeather.getHumidity(), currentWeather.getApparentTemperature(), currentWeather.getPressure(), currentWeather.getPrecipIntensity(), currentWeather.getPrecipProbability(), currentWeather.getTime(), 0, 0,
                                        currentWeather.getPrecipType(), currentWeather.getSunrise(), currentWeather.getSunset(), currentWeather.getCloudiness());

                                List<ForecastItem> hourly = (List) results.get("key_hour_forecasts");
                                // Hourly and daily lists are written with batch helpers tied to
                                // currentId, not with a per-item loop.
                                WeatherDbHelper.getInstance(PlacesActivity.this).insertHourlyBatch(hourly, currentId);

                                List<ForecastItem> weekly = (List) results.get("key_day_forecasts");
                                WeatherDbHelper.getInstance(PlacesActivity.this).insertDailyBatch(weekly, currentId);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        showLocationAdded();
                                    }
                                });
                            }
                        }).start();
                    }
                }));
    }

    /**
     * Retrieves a cursor with all the places added to the database, renders a list in the recycler
     * and tells the user that the location was added
     */
    private void showLocationAdded() {
        // Queries the whole current-weather table again so the new location appears, and then
        // replaces the adapter's cursor with the result.
        Cursor weatherDb = WeatherDbHelper.getInstance(getApplicationContext()).queryCurrently();
        mPlacesAdapter.swapCursor(weatherDb);
        Toast.makeText(getApplicationContext(), getResources().getString(R.string.ubicacion_agregada), Toast.LENGTH_SHORT).show();
    }

    /**
     * Receives the callbacks with the places found
     */
    private final ResultCallback<PlaceBuffer> mPlaceDetailCallback
            = new ResultCallback<PlaceBuffer>() {
        // The PlaceBuffer must be released, so both branches release it. A failed lookup also
        // stops the indicator that the tap started, because loadWeather will not run.
        @Override
        public void onResult(PlaceBuffer places) {
            // release() is called on both branches. A failed lookup stops the indicator the tap
            // started and tells the user.
            if (!places.getStatus().isSuccess()) {
                // Request did not complete successfully
                places.release();
                mSwipeRefresh.setRefreshing(false);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.mensaje_timeout), Toast.LENGTH_SHORT).show();
            } else {
                // Only the first place in the buffer is used. Its coordinates are copied into
                // fields before release, and the indicator stays on until the fetch subscriber
                // ends.
                Place place = places.get(0);

                mLatitude = place.getLatLng().latitude;
                mLongitude = place.getLatLng().longitude;
                loadWeather();

                places.release();

            }
        }
    };

    /**
     * Hides the keyboard
     */
    private void hideKeyboard() {
        // Hides the keyboard by using the autocomplete field's window token. Unlike closeSearch,
        // it does not check isActive and does not change the search mode.
        InputMethodManager imm = (InputMethodManager) getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mAutocompleteView.getWindowToken(), 0);
    }

    /**
     * Closes the search bar
     */
    private void closeSearch() {
        // Clears focus first, hides the keyboard only when the input method is active, then hides
        // the custom view and resets the mode flag.
        mAutocompleteView.clearFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.hideSoftInputFromWindow(mAutocompleteView.getWindowToken(), 0);
        }
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        mAddLocationMode = false;
    }

    /**
     * Opens the search bar
     */
    private void openSearch() {
        // Focus is requested before the soft input is toggled so the keyboard targets the search
        // field. Then the custom view is shown and the mode flag is set.
        mAutocompleteView.requestFocus();
        InputMethodManager imgr = (InputMethodManager) getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        mAddLocationMode = true;
    }

    /**
     * Unsubscribes the weather service
     */
    private void unsubscribeWeather() {
        // Null until the first fetch creates a composite, so this is a no-op before then.
        if (mSubscriptions != null) {
            mSubscriptions.unsubscribe();
        }
    }

    /**
     * Handles the places loading task
     */
    private class LoadPlacesTask extends
            AsyncTask<Void, Void, Cursor> {

        /**
         * Loads the saved locations: the query runs on a background thread, and the cursor swap
         * and indicator stop run on the UI thread.
         */
        @Override
        protected Cursor doInBackground(Void... arg0) {
            return queryPlaces(arg0);
        }

        @Override
        protected void onPostExecute(Cursor result) {
            onPlacesLoaded(result);
        }

        protected Cursor queryPlaces(Void... arg0) {
            return WeatherDbHelper.getInstance(getApplicationContext()).queryCurrently();
        }

        protected void onPlacesLoaded(Cursor result) {
            // The adapter starts with no cursor, and this first load fills it.
            mPlacesAdapter.swapCursor(result);
            mSwipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Sets the colors of the swipe refresh indicator
     */
    public void setupSwipeRefresh() {

        // Sets four colours that the indicator cycles through while refreshing.
        mSwipeRefresh.setColorSchemeResources(R.color.action_swipe_1, R.color.action_swipe_2, R.color.action_swipe_3, R.color.action_swipe_4);
    }

    private final AdapterView.OnItemClickListener mOnItemClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The indicator stays on until the place lookup or the weather subscriber fails, or
            // the subscriber finishes.
            mSwipeRefresh.setRefreshing(true);

            // Reads the place id of the tapped prediction before the field is cleared. The
            // asynchronous lookup then continues without the text or the keyboard.
            final String placeId = mAutocompleteAdapter.getPrediction(position).getPlaceId();
            mAutocompleteView.setText("");
            hideKeyboard();

            // The result arrives in mPlaceDetailCallback. The lookup relies on mGoogleApiClient,
            // which onResume connects.
            Places.GeoDataApi
                    .getPlaceById(mGoogleApiClient, placeId)
                    .setResultCallback(mPlaceDetailCallback);
        }
    };

    /**
     * Receives the place picked on the map and loads its weather
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 matches the picker started from the map menu item. A cancelled or failed
        // pick only stops the indicator that was turned on there.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                Place place = PlacePicker.getPlace(this, data);
                mLatitude = place.getLatLng().latitude;
                mLongitude = place.getLatLng().longitude;
                loadWeather();
            } else {
                mSwipeRefresh.setRefreshing(false);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        applySavedTheme();
        setContentView(R.layout.activity_places);
        ButterKnife.bind(this);

        mAddLocationMode = false;

        setupToolbar();
        setupSwipeRefresh();

        // Only the Places geo data API is added. The connection itself is started in onResume.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addApi(Places.GEO_DATA_API)
                .build();

        mAutocompleteView = (ClearableAutoCompleteTextView)
                getSupportActionBar().getCustomView().findViewById(R.id.autocomplete_places);
        mAutocompleteView.setDropDownBackgroundResource(R.color.md_grey_500_75);
        mAutocompleteView.setOnItemClickListener(mOnItemClickListener);

        // Fixed bounds are passed to the autocomplete adapter together with the shared API client.
        LatLngBounds bounds = new LatLngBounds(new LatLng(39.906374, -105.122337), new LatLng(39.949552, -105.068779));
        mAutocompleteAdapter = new PlacesAutocompleteAdapter(this, mGoogleApiClient, bounds, null);
        mAutocompleteView.setAdapter(mAutocompleteAdapter);

        mRecyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(RecyclerView.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Starts with a null cursor. LoadPlacesTask fills it later.
        mPlacesAdapter = new LocationRecyclerAdapter(this, null);
        mPlacesAdapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row's temperature view carries the row id as an Integer tag. selectCurrently
                // receives that id, and the list is then queried again so the adapter shows the
                // new selection.
                View v = view.findViewById(R.id.temperature);
                WeatherDbHelper.getInstance(getApplicationContext()).selectCurrently((Integer) v.getTag());
                Cursor weatherDb = WeatherDbHelper.getInstance(getApplicationContext()).queryCurrently();
                mPlacesAdapter.swapCursor(weatherDb);
            }
        });
        mRecyclerView.setAdapter(mPlacesAdapter);

        // Swiping a row to the left removes the location
        ItemTouchHelper.SimpleCallback touchHelperCallback = new ItemTouchHelper.SimpleCallback
                (0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // Removal, including any database change, is left to the adapter, which receives
                // the swiped row's current adapter position.
                mPlacesAdapter.removeLocation(viewHolder.getAdapterPosition(), mRecyclerView);
            }
        };
        ItemTouchHelper touchHelper = new ItemTouchHelper(touchHelperCallback);
        touchHelper.attachToRecyclerView(mRecyclerView);

        // Loads the initial list asynchronously so the database query stays off the main thread.
        new PlacesActivity.LoadPlacesTask().execute();

        // La primera vez se muestra un cuadro de dialogo de ayuda para deslizar y eliminar ubicaciones

        if (MyApplication.getInstance().getPreferences().isSwipeDismissEnabled()) {

            MyApplication.getInstance().getPreferences().setSwipeDismissEnabled(false);

            final Dialog dialog = new Dialog(this);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            dialog.setContentView(R.layout.help_ui_swipe_dismiss);

            dialog.show();
            // Tapping either the text or the icon dismisses the dialog.
            View.OnClickListener hideDialog = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            };

            TextView text = (TextView) dialog.findViewById(R.id.texto);
            ImageView icon = (ImageView) dialog.findViewById(R.id.help_icon);
            text.setOnClickListener(hideDialog);
            icon.setOnClickListener(hideDialog);

        }

        setupAdView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_places, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_add_location:
                // The same menu item toggles the search field open and closed.
                if (mAddLocationMode) {
                    closeSearch();
                } else {
                    openSearch();
                }
                break;
            case R.id.action_map:
                // The indicator is stopped in onActivityResult once the picker returns, or below
                // when the picker cannot start.
                mSwipeRefresh.setRefreshing(true);
                PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
                try {
                    // Request code 1 is the code that onActivityResult checks for.
                    startActivityForResult(builder.build(this), 1);
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                    mSwipeRefresh.setRefreshing(false);
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                    mSwipeRefresh.setRefreshing(false);
                }
                break;
            case R.id.action_about:
                // Shows an untitled about dialog with a fixed version label.
                final Dialog about = new Dialog(this);
                about.requestWindowFeature(Window.FEATURE_NO_TITLE);
                about.setContentView(R.layout.about_dialog);
                TextView txtVersion = (TextView) about.findViewById(R.id.txtVersionName);
                txtVersion.setText("1.3.6");
                about.show();
                break;
        }

        // Every case, handled or not, ends by returning the superclass result.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Disconnects the client here, paired with the connect in onResume.
        mGoogleApiClient.disconnect();
        hideKeyboard();
        // Hides the search field and resets the mode so the activity comes back with search
        // closed.
        getSupportActionBar().setDisplayShowCustomEnabled(false);
        mAddLocationMode = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the latest subscription so its callbacks never reach a destroyed activity. A
        // database thread that is already running is not stopped.
        unsubscribeWeather();
    }


}

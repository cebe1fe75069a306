/*
 * The static block runs once when the class loads, before any test, and the @Before method runs
 * before every test method. Together they give each test a server answering 200, an empty geocoder
 * list and a database helper built afresh. Subclasses set up the device with fix and
 * locationManager, or the data with storePlace, start an activity, then call settle or drag so
 * that work posted to the main looper, including results from background threads, actually runs
 * before they assert.
 */
package com.galranor.sclima;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.galranor.sclima.database.WeatherDbHelper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import weatherserver.WeatherServer;

/**
 * What the tests share: the stand-in weather server that both providers point at (set before either
 * service class loads), and a fresh database for each test (the helper is a process-wide singleton).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Declared above the static block, so the server is already started when the block reads its
     * URL; textual order decides static initialisation.
     */
    protected static final WeatherServer SERVER = new WeatherServer().start();

    static {
        System.setProperty("sclima.forecastio.url", SERVER.url());
        System.setProperty("sclima.openweathermap.url", SERVER.url());
    }

    @Before
    public void resetState() throws Exception {
        // Clears the private static field "instance" by reflection, so the next getInstance builds
        // a new helper. Renaming that field breaks this only at run time, with
        // NoSuchFieldException.
        Field instance = WeatherDbHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Tests such as anHttpErrorShowsTheServerErrorSnackbar switch the server to errors;
        // without these two resets the next test would get them too.
        SERVER.setStatus(200);
        SERVER.setOpenWeatherMapCod(200);
        // The list is static and shared by every Geocoder, so one test's addresses would otherwise
        // answer the next test's lookups.
        FakeGeocoder.addresses.clear();
    }

    /**
     * Returns the helper cached after the first call since resetState. Every test therefore shares
     * one database with the app it starts.
     */
    protected static WeatherDbHelper db() {
        return WeatherDbHelper.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Stores a place as the app does, with one hourly and one daily row; returns its id. */
    protected static long storePlace(String address, double temperature, int estado, int first) {
        // Coordinates, provider name and times are fixed; only the address, temperature, estado
        // and first vary. temperature - 2 is what the screen shows as the apparent temperature:
        // storePlace("Spain, Madrid", 70, 1, 1) shows 70°F and 68°F.
        long id = db().insertCurrently("Forecast.io", address, 40.4, -3.7, "clear-day", temperature, "Clear", "5",
                90, "0.5", temperature - 2, "1015", "0", "0", 1500000000L, estado, first, "rain",
                1499990000L, 1500040000L, 10);
        // The hourly row is one degree warmer than the current reading. With 70 it holds 71, which
        // reads 22° in Celsius.
        db().insertHourly(1500000000L, "rain", temperature + 1, id, "Rain", "6", "0.8", "1010", 80, 0, 0);
        // The daily row's minimum and maximum are 10 below and 10 above the current reading. With
        // 70 they are 60 and 80, shown as 16° and 27° in Celsius.
        db().insertDaily(1500000000L, "snow", temperature - 10, temperature + 10, id, 1, "Snow", "7", "0.7", "1000", 90,
                1499990000L, 1500040000L);
        return id;
    }

    protected static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A fix from the provider at these coordinates, taken now. */
    protected static Location fix(String provider, double latitude, double longitude) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    /**
     * Resolves through the app's resources, so an assertion compares with the same text the app
     * shows.
     */
    protected static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A finger dragged in a straight line across the view, then the animations it started run out. */
    protected static void drag(View view, float fromX, float fromY, float toX, float toY) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        // Ten MOVE events, each one tenth further and 10 ms later. From (0,0) to (100,0) they land
        // at x = 10, 20, ..., 100 at +10 to +100 ms, and UP follows at +110 ms.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 10, MotionEvent.ACTION_MOVE,
                    fromX + i * (toX - fromX) / 10, fromY + i * (toY - fromY) / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 110, MotionEvent.ACTION_UP, toX, toY, 0));
        // Advances the paused main looper's clock by one second, running the animations and
        // delayed posts the drag started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Runs what the app posted to the main thread, waiting for work on other threads to post back. */
    protected static void settle(BooleanSupplier done) throws InterruptedException {
        // At most 800 rounds of 25 ms sleep, about 20 seconds, stopping as soon as done is true.
        // Sleeping lets background threads finish and post back. It never fails on timeout, so the
        // caller must assert afterwards.
        for (int i = 0; i < 800 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // One more pass runs whatever was posted in the last round, or by the work that made done
        // true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

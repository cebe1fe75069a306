/*
 * Drives MainActivity's refresh action under Robolectric against the test server, then checks what
 * ends up in the database and on screen. The helpers give the device a GPS fix, tap the menu item
 * and wait for the spinner to stop. They then read the server's JSON and the stored rows, so each
 * assertion compares a stored value with the same answer the app received. refreshTwice is the
 * shared path for both providers: it picks the server, stores one selected place, refreshes twice
 * and checks the toast, the row counts and the displayed temperature. The remaining tests cover
 * location off, a pull gesture, an HTTP 500 and a denied permission.
 */
package com.galranor.sclima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.widget.TextView;

import com.galranor.sclima.Helpers.MyApplication;
import com.galranor.sclima.Helpers.WeatherFormatter;
import com.galranor.sclima.RecyclerSwipe.PkSwipeRefreshLayout;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.URL;

public class MainRefreshTest extends AppTest {

    /** Gives the device a GPS fix at (10, 20), with fine location granted if asked. */
    private static void deviceAt(boolean granted) {
        if (granted) {
            // Without this grant the refresh asks for fine location with request code 2 instead of
            // fetching, as deniedPermissionShowsThePermissionMessage shows.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        // The fix at (10, 20) is why the Forecast.io test reads the request path "10.0,20.0" back
        // from the server.
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 10, 20));
    }

    /** Taps the refresh action as the user does and runs the app until the spinner stops. */
    private static void refresh(MainActivity activity) throws InterruptedException {
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        PkSwipeRefreshLayout spinner = activity.findViewById(R.id.swipe_refresh);
        // The assertion after settle fails the test if the spinner was still running when the wait
        // ended.
        settle(() -> !spinner.isRefreshing());
        assertFalse(spinner.isRefreshing());
    }

    /**
     * Requests the same URL the app requested, so assertions compare against the server's answer
     * rather than fixed numbers.
     */
    private static JsonObject serverJson(String path) throws Exception {
        try (InputStreamReader in = new InputStreamReader(new URL(SERVER.url() + path).openStream())) {
            return JsonParser.parseReader(in).getAsJsonObject();
        }
    }

    private static Cursor row(String sql, long id) {
        // The cursor is returned already on its first row; a count(*) query always yields exactly
        // one row.
        Cursor c = db().getReadableDatabase().rawQuery(sql, new String[]{String.valueOf(id)});
        c.moveToFirst();
        return c;
    }

    private static double number(Cursor c, String column) {
        return c.getDouble(c.getColumnIndex(column));
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }


    /** Stores the place, refreshes twice with the given provider, checks row counts and the screen. */
    private static Cursor refreshTwice(int server, int first, int hours, int days) throws Exception {
        // Server 0 is used by the Forecast.io test and 1 by the OpenWeatherMap test.
        MyApplication.getInstance().getPreferences().setServer(server);
        // The third argument 1 makes the place the selected one; first decides whether the request
        // uses the device fix or the stored coordinates.
        long id = storePlace("Spain, Madrid", 70, 1, first);
        deviceAt(true);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Two refreshes check that a refresh replaces rows rather than adding to them: for
        // Forecast.io the hourly count must stay 25, not 50.
        refresh(activity);
        refresh(activity);
        assertEquals(string(R.string.complete_update), ShadowToast.getTextOfLatestToast());
        assertEquals(hours, row("select count(*) from hourly where id_currently=?", id).getInt(0));
        assertEquals(days, row("select count(*) from daily where id_currently=?", id).getInt(0));
        Cursor place = row("select * from currently where _id=?", id);
        // The screen shows the stored temperature formatted with 0 decimals, so screen and row
        // must agree.
        assertEquals(WeatherFormatter.formatTemperature(number(place, "temperature"), 0), text(activity, R.id.text_temperature));
        return place;
    }

    @Test
    public void forecastIoRefreshRewritesTheDevicePlaceAndShowsIt() throws Exception {
        // The geocoder's address for the fix becomes the stored localization "Chad, Ndjamena".
        FakeGeocoder.addresses.add(FakeGeocoder.address("Chad", "Ndjamena", 10, 20));
        // Server 0 with a first place: expects 25 hourly and 8 daily rows.
        Cursor place = refreshTwice(0, 1, 25, 8);
        JsonObject now = serverJson("forecast/key/10.0,20.0?units=us&lang=en");
        assertEquals(now.getAsJsonObject("currently").get("temperature").getAsDouble(), number(place, "temperature"), 0.01);
        // The stored latitude 40.4 is overwritten by the fix's 10.
        assertEquals(10, number(place, "latitude"), 0.001);
        assertEquals("Chad, Ndjamena", place.getString(place.getColumnIndex("localization")));
        // Ordered by time, so the first row lines up with daily data[0].
        Cursor day = row("select * from daily where id_currently=? order by time", place.getLong(0));
        JsonObject firstDay = now.getAsJsonObject("daily").getAsJsonArray("data").get(0).getAsJsonObject();
        assertEquals(firstDay.get("temperatureMax").getAsDouble(), number(day, "temperaturemax"), 0.01);
    }

    @Test
    public void openWeatherMapRefreshStoresFahrenheitForAPlaceAtItsStoredCoordinates() throws Exception {
        // Server 1 with a place that is not the first one: expects 12 hourly and 8 daily rows.
        Cursor place = refreshTwice(1, 0, 12, 8);
        // The place is not the first one, so the request goes out for its stored (40.4, -3.7), not the fix.
        JsonObject now = serverJson("data/2.5/weather?lat=40.4&lon=-3.7");
        // The server answers in kelvin and the row holds Fahrenheit, so the expected value is
        // converted first.
        assertEquals(WeatherFormatter.kelvinToFahrenheit(now.getAsJsonObject("main").get("temp").getAsDouble()),
                number(place, "temperature"), 0.01);
        // With no geocoder address, the localization is built from the coordinates: 40.4 gives
        // "40.40N" and -3.7 gives "3.70W".
        assertEquals("40.40N 3.70W", place.getString(place.getColumnIndex("localization")));
        // Sunset comes in seconds and is stored in milliseconds, hence the factor of 1000.
        assertEquals(now.getAsJsonObject("sys").get("sunset").getAsLong() * 1000, place.getLong(place.getColumnIndex("sunset")));
        Cursor hour = row("select * from hourly where id_currently=? order by hora", place.getLong(0));
        JsonObject firstHour = serverJson("data/2.5/forecast?lat=40.4&lon=-3.7&cnt=12").getAsJsonArray("list").get(0).getAsJsonObject();
        assertEquals(WeatherFormatter.kelvinToFahrenheit(firstHour.getAsJsonObject("main").get("temp").getAsDouble()),
                number(hour, "temperature"), 0.01);
    }

    @Test
    public void withLocationOffNothingIsFetched() throws Exception {
        // Selected and first, so a refresh would otherwise use the GPS fix.
        storePlace("Spain, Madrid", 70, 1, 1);
        deviceAt(true);
        // The fix stays set but the provider is off, so the refresh stops at the provider check
        // and shows activar_gps.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Counted after setup, so only requests made by the refresh itself would change the
        // number.
        int requests = SERVER.requestCount();
        refresh(activity);
        assertEquals(requests, SERVER.requestCount());
        assertEquals(string(R.string.activar_gps), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPullFetchesNothingAndStartsNoSpinner() {
        storePlace("Spain, Madrid", 70, 1, 1);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        PkSwipeRefreshLayout spinner = activity.findViewById(R.id.swipe_refresh);
        int requests = SERVER.requestCount();
        // Drags from near the top down to half the layout's height; the test shows this pull
        // neither spins nor fetches.
        drag(spinner, 10, 1, 10, spinner.getHeight() / 2f);
        assertFalse(spinner.isRefreshing());
        assertEquals(requests, SERVER.requestCount());
    }

    @Test
    public void anHttpErrorShowsTheRetrofitMessageAndKeepsTheStoredPlace() throws Exception {
        long id = storePlace("Spain, Madrid", 70, 1, 1);
        deviceAt(true);
        // Set before setup, so every request of the refresh fails with 500.
        SERVER.setStatus(500);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        refresh(activity);
        // The snackbar's text view exists only once the snackbar is shown, so the test waits for
        // it.
        settle(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals(string(R.string.mensaje_retrofit), text(activity, android.support.design.R.id.snackbar_text));
        // After the failed fetch the place keeps the 70 it was stored with.
        assertEquals(70, number(row("select * from currently where _id=?", id), "temperature"), 0);
    }

    @Test
    public void deniedPermissionShowsThePermissionMessage() throws Exception {
        storePlace("Spain, Madrid", 70, 1, 1);
        deviceAt(false);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Clicked without waiting, because the refresh stops at the permission request; the test
        // answers that request itself with a denial.
        shadowOf(activity).clickMenuItem(R.id.action_refresh);
        assertEquals(2, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});
        settle(() -> activity.findViewById(android.support.design.R.id.snackbar_text) != null);
        assertEquals(string(R.string.mensaje_permission), text(activity, android.support.design.R.id.snackbar_text));
    }
}

package com.galranor.sclima;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.URL;

/** The first launch (location, fetch, first place) and the launches after it. */
public class LaunchActivityTest extends AppTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;

    @Test
    public void firstLaunchStoresThePlaceFromTheReplyAndLaterLaunchesOpenTheMainScreenAtOnce() throws Exception {
        FakeGeocoder.addresses.add(FakeGeocoder.address("Spain", "Madrid", 40.4, -3.7));
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 40.4, -3.7));
        // Fetched before the app's own request; the hour check further down handles a reply that
        // changed in between.
        JsonObject reply = forecast();

        // Android asks for the permission on the first launch; the user grants it.
        LaunchActivity activity = Robolectric.setupActivity(LaunchActivity.class);
        // FINE was not granted, so starting the activity made a permission request, which
        // Robolectric records.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {FINE}, request.requestedPermissions);
        // Robolectric records the permission dialog as a started activity. getNextStartedActivity
        // takes it off the queue here, so the later peek and assertOpensMainScreen see only the
        // app's own next activity.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(activity).getNextStartedActivity().getAction());
        // Granted in the shadow application before the callback, so the app's later permission
        // checks pass as well.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        // Robolectric shows no dialog, so the result callback is called directly.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // peek leaves the intent queued for assertOpensMainScreen to take.
        settle(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertOpensMainScreen(activity);

        // The place stored on first launch has estado 1, and there must be exactly one.
        Cursor place = db().queryCurrentlyByEstado(1);
        assertEquals(1, place.getCount());
        place.moveToFirst();
        long id = place.getLong(place.getColumnIndex("_id"));
        // Times are stored in milliseconds, so a reply time of 1500000000 is stored as
        // 1500000000000. A mismatch means the server's current hour changed after the test's
        // fetch, and a second fetch matches the app's.
        if (place.getLong(place.getColumnIndex("time")) != reply.getAsJsonObject("currently").get("time").getAsLong() * 1000)
            reply = forecast(); // the hour turned between the two fetches: the app's reply is the later one
        JsonObject now = reply.getAsJsonObject("currently");
        assertEquals(now.get("time").getAsLong() * 1000, place.getLong(place.getColumnIndex("time")));
        assertEquals(1, place.getInt(place.getColumnIndex("first")));
        // The stored name is "country, city". It is not FakeGeocoder's address line, which reads
        // "Madrid, Spain".
        assertEquals("Spain, Madrid", place.getString(place.getColumnIndex("localization")));
        assertEquals(now.get("temperature").getAsDouble(), place.getDouble(place.getColumnIndex("temperature")), 1e-9);
        assertEquals(now.get("summary").getAsString(), place.getString(place.getColumnIndex("sumary")));

        // Only the first hourly entry is compared; the number of hourly rows is not checked,
        // unlike the daily rows below.
        JsonObject hour = reply.getAsJsonObject("hourly").getAsJsonArray("data").get(0).getAsJsonObject();
        Cursor hourly = db().queryHourlyByCurrentId(id);
        hourly.moveToFirst();
        assertEquals(hour.get("time").getAsLong() * 1000, hourly.getLong(hourly.getColumnIndex("hora")));
        assertEquals(hour.get("temperature").getAsDouble(), hourly.getDouble(hourly.getColumnIndex("temperature")), 1e-9);

        JsonObject day = reply.getAsJsonObject("daily").getAsJsonArray("data").get(0).getAsJsonObject();
        Cursor daily = db().queryDailyByCurrentId(id);
        assertEquals(reply.getAsJsonObject("daily").getAsJsonArray("data").size(), daily.getCount());
        daily.moveToFirst();
        assertEquals(day.get("temperatureMin").getAsDouble(), daily.getDouble(daily.getColumnIndex("temperaturemin")), 1e-9);
        assertEquals(day.get("temperatureMax").getAsDouble(), daily.getDouble(daily.getColumnIndex("temperaturemax")), 1e-9);
        place.close();
        hourly.close();
        daily.close();

        // The next launch, in the same app with its preferences kept, opens the main screen at once.
        int requests = SERVER.requestCount();
        // Preferences and the database from the first half survive, because resetState runs only
        // before each test method.
        LaunchActivity next = Robolectric.setupActivity(LaunchActivity.class);
        assertOpensMainScreen(next);
        assertEquals(requests, SERVER.requestCount());
        // Still one place in total: the second launch added none.
        assertEquals(1, count(db().queryCurrently()));
    }

    @Test
    public void withoutALastFixTheFirstGpsUpdateIsFetched() throws Exception {
        // No last known fix is set, so the app can only fetch after a location update arrives.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        int requests = SERVER.requestCount();
        LaunchActivity activity = Robolectric.setupActivity(LaunchActivity.class);
        // Runs the start-up work; the count must not move while there is no fix.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(requests, SERVER.requestCount());

        // Delivers the fix to the listeners the app registered, which is what triggers its fetch.
        shadowOf(locationManager()).simulateLocation(fix(LocationManager.GPS_PROVIDER, 40.4, -3.7));
        settle(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertOpensMainScreen(activity);
        assertEquals(1, count(db().queryCurrentlyByEstado(1)));
    }

    @Test
    public void withNoProviderOnItAsksForLocationAndTriesAgainOnReturnWithTheNetworkFix() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        // GPS is switched off; the network provider is only turned on later by the test, so at
        // launch the app shows the activar_gps toast and makes no request.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        int requests = SERVER.requestCount();
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(string(R.string.activar_gps), ShadowToast.getTextOfLatestToast());
        assertEquals(requests, SERVER.requestCount());

        // The user turns on network location and comes back to the screen.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The pause-to-resume round trip stands for the user coming back from the location
        // settings; the app checks the providers again on the way back.
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle(); // connected: now waiting for the provider's first fix
        // The fix comes from the network provider, since GPS is still off.
        shadowOf(locationManager()).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 40.4, -3.7));
        settle(() -> shadowOf(controller.get()).peekNextStartedActivity() != null);
        assertOpensMainScreen(controller.get());
        assertEquals(1, count(db().queryCurrentlyByEstado(1)));
    }

    @Test
    public void aDeniedPermissionShowsASnackbarWhoseActionClosesTheScreen() throws Exception {
        // Denied in the shadow application, so the app makes a request and the denial below
        // matches its own check.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(FINE);
        LaunchActivity activity = Robolectric.setupActivity(LaunchActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        // The support library's snackbar text view is found by id in the activity's views; it is
        // null until a snackbar shows.
        settle(() -> snackbar(activity) != null);
        assertEquals(string(R.string.mensaje_permission), snackbar(activity));
        assertEquals(0, count(db().queryCurrently()));

        // Clicking the snackbar's action must finish the activity.
        activity.findViewById(R.id.snackbar_action).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aLocationClientThatCannotConnectShowsASnackbarWhoseActionClosesTheScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        LaunchActivity activity = Robolectric.setupActivity(LaunchActivity.class);
        activity.onConnectionFailed(new ConnectionResult()); // what Play services calls when it cannot connect
        settle(() -> snackbar(activity) != null);
        // A failed connection uses mensaje_timeout, a different text from the denied-permission
        // case.
        assertEquals(string(R.string.mensaje_timeout), snackbar(activity));

        activity.findViewById(R.id.snackbar_action).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void anHttpErrorShowsTheServerErrorSnackbar() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(FINE);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 40.4, -3.7));
        // Every reply is now a 500; resetState restores 200 before the next test.
        SERVER.setStatus(500);
        LaunchActivity activity = Robolectric.setupActivity(LaunchActivity.class);
        settle(() -> snackbar(activity) != null);
        assertEquals(string(R.string.mensaje_retrofit), snackbar(activity));
        // peek keeps the queue unchanged, and null means no main screen was started.
        assertNull(shadowOf(activity).peekNextStartedActivity());
        assertEquals(0, count(db().queryCurrently()));
    }

    /**
     * Takes the next queued intent off the queue, so a permission intent still waiting in front
     * would fail this check. The first test takes that intent off first.
     */
    private static void assertOpensMainScreen(Activity activity) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    private static int count(Cursor cursor) {
        // try-with-resources on an existing variable closes the cursor once it is counted, even
        // when getCount throws.
        try (cursor) {
            return cursor.getCount();
        }
    }

    /** What the stand-in server answers for the fix, as the app asks for it (Forecast.io, us units, English). */
    private static JsonObject forecast() throws Exception {
        // The coordinates match the fixes the tests set, 40.4,-3.7. A test with another fix would
        // need another path here.
        URL url = new URL(SERVER.url() + "forecast/key/40.4,-3.7?units=us&lang=en");
        try (InputStreamReader in = new InputStreamReader(url.openStream(), "UTF-8")) {
            return new JsonParser().parse(in).getAsJsonObject();
        }
    }

    private static String snackbar(Activity activity) {
        TextView text = activity.findViewById(R.id.snackbar_text);
        // Returns null instead of throwing, so settle can poll before any snackbar exists.
        return text == null ? null : text.getText().toString();
    }
}

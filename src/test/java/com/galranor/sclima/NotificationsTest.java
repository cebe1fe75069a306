/*
 * Exercises the notification side of the app: MyBroadcastReceiver, MyService with its foreground
 * notification, the home-screen widget and the repeating alarm. Actions reach the receiver as
 * explicit broadcasts, and the receiver starts MyService. startedService() replays that start
 * intent through Robolectric, so the notification the service posts can be inflated and read.
 * UPDATE tests run against the test server with a network-provider fix and read the selected place
 * (estado 1) afterwards. The preferences are the shared state: each test sets the server, unit,
 * colour and notification flags before it broadcasts.
 */
package com.galranor.sclima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.galranor.sclima.Helpers.AppPreferences;
import com.galranor.sclima.Helpers.MyApplication;
import com.galranor.sclima.Service.MyService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class NotificationsTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppPreferences prefs = MyApplication.getInstance().getPreferences();

    /** Sends one of the app's actions to MyBroadcastReceiver as Settings and the alarm do. */
    private void broadcast(String action) {
        // The intent is explicit and its action is prefixed, so "CREATE" becomes
        // "sclima.intent.action.CREATE". Idling the main looper runs onReceive before this method
        // returns.
        app.sendBroadcast(new Intent(app, MyBroadcastReceiver.class).setAction("sclima.intent.action." + action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs MyService with the intent the receiver started it with, as Android would. */
    private ServiceController<MyService> startedService() {
        // This takes the start intent off the queue, so each broadcast's start can be replayed
        // only once; null means the receiver did not start MyService.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull("MyService started", started);
        // create then onStartCommand with flags 0 and start id 1, the order Android uses.
        return Robolectric.buildService(MyService.class, started).create().startCommand(0, 1);
    }

    /** The started service's foreground notification, drawn. */
    private View notificationView() {
        // Each call builds a fresh service from the next queued start, so call it once per
        // broadcast that started one.
        Notification notification = shadowOf(startedService().get()).getLastForegroundNotification();
        // RemoteViews.apply inflates the notification layout into a throwaway parent so its views
        // can be searched.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void createShowsTheSelectedPlaceInTheNotificationAndTheWidget() {
        AppWidgetManager widgets = AppWidgetManager.getInstance(app);
        // Creates one widget bound to WidgetProvider; element [0] is its id, used later to read
        // what was drawn.
        int widget = shadowOf(widgets).createWidgets(WidgetProvider.class, R.layout.widget, 1)[0];
        storePlace("Spain, Madrid", 70, 1, 1);
        prefs.setNotificationEnabled(true);
        // Colour 1 gives the dark background 0xFF212121 checked below, and colour 0 gives white.
        prefs.setNotifyColor(1);
        broadcast("CREATE");

        View content = notificationView();
        assertEquals("Spain, Madrid", text(content, R.id.localization));
        assertEquals("Clear", text(content, R.id.sumary));
        // The default unit is Fahrenheit; after unit 1 the stored 50 shows as "10 °C", since (50 −
        // 32) × 5 / 9 = 10, with a space in that format.
        assertEquals("70°F", text(content, R.id.temperature));
        assertNotNull(((ImageView) content.findViewById(R.id.mImagen)).getDrawable());
        assertEquals(0xFF212121, ((ColorDrawable) content.getBackground()).getColor());
        View drawn = shadowOf(widgets).getViewFor(widget);
        assertEquals("Spain, Madrid", text(drawn, R.id.txtLocation));
        assertEquals("70°F", text(drawn, R.id.txtTemperature));

        // Another place selected, Celsius and light colours: the widget's reload button, then CREATE again.
        db().selectCurrently((int) storePlace("Spain, Toledo", 50, 0, 0));
        prefs.setTemperatureUnit(1);
        prefs.setNotifyColor(0);
        // The widget's reload button redraws it from the database; idling lets the resulting
        // broadcast run before the view is read.
        drawn.findViewById(R.id.btnReload).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Spain, Toledo", text(shadowOf(widgets).getViewFor(widget), R.id.txtLocation));
        // CREATE queues a new service start, which notificationView replays to pick up the new
        // unit and colour.
        broadcast("CREATE");
        content = notificationView();
        assertEquals("10 °C", text(content, R.id.temperature));
        assertEquals(0xFFFFFFFF, ((ColorDrawable) content.getBackground()).getColor());
    }

    /** Grants location and gives the network provider a fix at Toledo. */
    private void giveNetworkFix() {
        // Fine location plus the network provider at (39.86, −4.03), the point the geocoder and
        // the OWM localization refer to.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 39.86, -4.03));
    }

    /** Sends UPDATE, waits until the receiver has started MyService again and returns the selected place. */
    private Cursor update(int server) throws InterruptedException {
        prefs.setServer(server);
        broadcast("UPDATE");
        // Waits with peek, not get, so the start intent stays queued for notificationView.
        settle(() -> shadowOf(app).peekNextStartedService() != null);
        // Reads back the selected place, the one UPDATE rewrites.
        Cursor place = db().queryCurrentlyByEstado(1);
        place.moveToFirst();
        return place;
    }

    @Test
    public void updateRewritesTheSelectedPlaceFromEitherServer() throws Exception {
        long id = storePlace("Spain, Madrid", 70, 1, 1);
        prefs.setNotificationEnabled(true);
        FakeGeocoder.addresses.add(FakeGeocoder.address("Spain", "Toledo", 39.86, -4.03));
        // now is in milliseconds, and day is one day in milliseconds (86,400,000).
        long now = System.currentTimeMillis(), day = 86400000L;
        giveNetworkFix();

        Cursor place = update(0);
        assertEquals("Spain, Toledo", place.getString(place.getColumnIndex("localization")));
        // Daily rows are still keyed by the original id, so UPDATE rewrites the place in place
        // rather than inserting a new one.
        Cursor days = db().queryDailyByCurrentId(id);
        assertEquals(8, days.getCount());
        days.moveToFirst();
        // Stored daily times are milliseconds: the first one must lie within two days of
        // currentTimeMillis.
        assertTrue(Math.abs(days.getLong(days.getColumnIndex("time")) - now) < 2 * day);
        assertEquals("Spain, Toledo", text(notificationView(), R.id.localization));

        // With server 1 the localization is built from coordinates even though the geocoder still
        // holds Toledo: 39.86 gives "39.86N" and −4.03 gives "4.03W".
        place = update(1);
        assertEquals("39.86N 4.03W", place.getString(place.getColumnIndex("localization")));
        double temperature = place.getDouble(place.getColumnIndex("temperature"));
        // A kelvin value would be about 270 or more, so the 0–120 range tells Fahrenheit from
        // kelvin.
        assertTrue("°F, not kelvin: " + temperature, temperature > 0 && temperature < 120);
        days = db().queryDailyByCurrentId(id);
        days.moveToFirst();
        assertTrue(Math.abs(days.getLong(days.getColumnIndex("time")) - now) < 2 * day);
        assertEquals("39.86N 4.03W", text(notificationView(), R.id.localization));
    }

    @Test
    public void updateStoresTheFetchWhenTheGeocoderFindsNoAddress() throws Exception {
        storePlace("Spain, Madrid", 70, 1, 1);
        prefs.setNotificationEnabled(true);
        giveNetworkFix();
        // With no geocoder address, the Forecast.io path stores "none" as the localization.
        Cursor place = update(0);
        assertEquals("none", place.getString(place.getColumnIndex("localization")));
    }

    @Test
    public void updateWithoutPermissionOrWithAnHttpErrorShowsWhatIsStored() throws Exception {
        storePlace("Spain, Madrid", 70, 1, 1);
        prefs.setNotificationEnabled(true);
        giveNetworkFix();
        // Revoked after giveNetworkFix granted it, so the fix exists but may not be read.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        int requests = SERVER.requestCount();
        // UPDATE still starts MyService without permission, so the notification shows the stored
        // Madrid and no request is made.
        update(0);
        assertEquals(requests, SERVER.requestCount());
        assertEquals("Spain, Madrid", text(notificationView(), R.id.localization));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With a 500 the fetch is tried, but the stored name and temperature 70 stay.
        SERVER.setStatus(500);
        Cursor place = update(0);
        assertTrue(SERVER.requestCount() > requests);
        assertEquals("Spain, Madrid", place.getString(place.getColumnIndex("localization")));
        assertEquals(70, place.getDouble(place.getColumnIndex("temperature")), 0);
        assertEquals("Spain, Madrid", text(notificationView(), R.id.localization));
    }

    @Test
    public void theServiceRepeatsUpdateAtTheStoredIntervalUntilItStops() {
        // 2 hours 30 minutes, i.e. 150 minutes or 9,000,000 ms, the interval checked below.
        prefs.setAlarmTime(2, 30);
        ServiceController<MyService> service = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(150 * 60000L, alarm.interval);
        // The alarm fires an explicit UPDATE broadcast to MyBroadcastReceiver, which is the path
        // update() drives by hand.
        Intent update = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("sclima.intent.action.UPDATE", update.getAction());
        assertEquals(MyBroadcastReceiver.class.getName(), update.getComponent().getClassName());
        assertEquals(1, shadowOf(notifications).size());

        // Destroying the service cancels the alarm and removes its notification.
        service.destroy();
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void bootStartsTheServiceOnlyWithNotificationsOn() {
        // With notifications off (the starting state), boot starts nothing; after enabling them
        // the same broadcast starts MyService.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
        prefs.setNotificationEnabled(true);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}

/*
 * Tests PlacesActivity, the list of stored places. It covers adding a place through the search box
 * or the map picker, removing one by swipe with snackbar undo, selecting one with a tap, and the
 * one-time swipe help dialog. Places are seeded in the database, the activity is set up, and each
 * test waits until the RecyclerView adapter shows the expected count before acting. Assertions
 * then read the currently, hourly and daily tables through the helpers at the bottom. The
 * window-visibility system property that the search test sets is cleared after every test so it
 * cannot leak into later ones.
 */
package com.galranor.sclima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.TextView;

import com.galranor.sclima.Helpers.ClearableAutoCompleteTextView;
import com.galranor.sclima.Helpers.MyApplication;
import com.galranor.sclima.RecyclerSwipe.PkSwipeRefreshLayout;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.time.Duration;

public class PlacesActivityTest extends AppTest {

    @After
    public void hideWindows() {
        System.clearProperty("robolectric.areWindowsMarkedVisible");
    }

    @Test
    public void searchAddsThePickedPlaceFromForecastIo() throws Exception {
        storePlace("Spain, Madrid", 70, 1, 1);
        // Server 0, so the added row's weatherdata must read "Forecast.io".
        MyApplication.getInstance().getPreferences().setServer(0);
        FakeGeocoder.addresses.add(FakeGeocoder.address("Ecuador", "Quito", -0.22, -78.51));
        System.setProperty("robolectric.areWindowsMarkedVisible", "true"); // as on a device: the dropdown needs it
        // Window focus must be given as well, or the autocomplete dropdown does not show.
        PlacesActivity activity = Robolectric.buildActivity(PlacesActivity.class).setup().windowFocusChanged(true).get();
        // One row is the seeded Madrid; acting before the adapter has loaded would miscount later.
        settle(() -> rows(activity) == 1);

        // The add action puts the search box into the action bar's custom view, so it is looked up
        // there.
        shadowOf(activity).clickMenuItem(R.id.action_add_location);
        ClearableAutoCompleteTextView search = activity.getSupportActionBar().getCustomView()
                .findViewById(R.id.autocomplete_places);
        search.setText("Quito");
        // setText starts the filter; the wait ends once the dropdown with Quito is showing.
        settle(search::isPopupShowing);
        // On a device performFiltering runs on the filter's own thread (Robolectric runs it inline):
        // the list the dropdown shows changes only in publishResults, on the main thread.
        FakeGeocoder.addresses.add(FakeGeocoder.address("Ecuador", "Cuenca", -2.9, -79.0));
        // performFiltering is protected, hence the reflection. With Cuenca added, the count must
        // still be 1, which shows the adapter changes only in publishResults.
        Method performFiltering = Filter.class.getDeclaredMethod("performFiltering", CharSequence.class);
        performFiltering.setAccessible(true);
        performFiltering.invoke(((Filterable) search.getAdapter()).getFilter(), "Quit");
        assertEquals(1, search.getAdapter().getCount());
        // Removes Cuenca (index 1) so the geocoder holds only Quito again before the pick.
        FakeGeocoder.addresses.remove(1);
        ListView predictions = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        assertEquals("Quito", ((TextView) predictions.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        // Clicking the first prediction adds the place; the toast marks the end of the add, so the
        // test waits for it.
        predictions.performItemClick(predictions.getChildAt(0), 0, 0);
        settle(() -> ShadowToast.getLatestToast() != null);

        assertEquals(activity.getString(R.string.ubicacion_agregada), ShadowToast.getTextOfLatestToast());
        assertEquals(2, rows(activity));
        // The new place is stored with estado 0, because the seeded Madrid stays selected.
        Cursor place = db().queryCurrentlyByEstado(0);
        assertEquals(1, place.getCount());
        place.moveToFirst();
        assertEquals("Ecuador, Quito", text(place, "localization"));
        assertEquals("Forecast.io", text(place, "weatherdata"));
        assertEquals(-0.22, place.getDouble(place.getColumnIndex("latitude")), 1e-4);
        assertEquals(-78.51, place.getDouble(place.getColumnIndex("longitude")), 1e-4);
        assertFahrenheit(place.getDouble(place.getColumnIndex("temperature")));
        // The server's summaries and icons come from these fixed sets, so any other value means a
        // wrong field was stored.
        assertTrue(text(place, "sumary").matches("Clear|Partly Cloudy|Overcast|Rain|Snow"));
        assertTrue(text(place, "icon").matches("(clear|partly-cloudy)-(day|night)|cloudy|rain|snow"));
        // Humidity is stored as text holding a fraction below 1, not a percentage.
        assertTrue(Double.parseDouble(text(place, "humidity")) < 1);
        long id = place.getLong(place.getColumnIndex("_id"));
        assertTrue(db().queryHourlyByCurrentId(id).getCount() > 0);
        assertTrue(db().queryDailyByCurrentId(id).getCount() > 0);
    }

    @Test
    public void mapPickAddsAPlaceFromOpenWeatherMapInFahrenheitAndACancelledPickStopsTheSpinner() throws Exception {
        storePlace("Spain, Madrid", 70, 1, 1);
        // Server 1, so the stored values must have been converted from kelvin to Fahrenheit.
        MyApplication.getInstance().getPreferences().setServer(1);
        PlacesActivity activity = Robolectric.setupActivity(PlacesActivity.class);
        PkSwipeRefreshLayout spinner = activity.findViewById(R.id.swipe_refresh);
        ShadowActivity shadow = shadowOf(activity);
        // A pull on this list must not start the spinner either; only the map action does.
        drag(spinner, 10, 1, 10, spinner.getHeight() / 2f);
        assertFalse(spinner.isRefreshing());

        shadow.clickMenuItem(R.id.action_map);
        // The spinner starts as soon as the picker is launched and must stop when the pick is
        // cancelled.
        assertTrue(spinner.isRefreshing());
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(picker, Activity.RESULT_CANCELED, null);
        assertFalse(spinner.isRefreshing());

        shadow.clickMenuItem(R.id.action_map);
        picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.location.places.ui.PICK_PLACE", picker.getAction());
        // The result carries plain latitude and longitude extras: −0.22, −78.51.
        shadow.receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra("latitude", -0.22).putExtra("longitude", -78.51));
        settle(() -> ShadowToast.getLatestToast() != null);

        assertEquals(2, rows(activity));
        Cursor place = db().queryCurrentlyByEstado(0);
        place.moveToFirst();
        assertEquals("OpenWeatherMap", text(place, "weatherdata"));
        assertFahrenheit(place.getDouble(place.getColumnIndex("temperature")));
        long id = place.getLong(place.getColumnIndex("_id"));
        Cursor hourly = db().queryHourlyByCurrentId(id);
        assertTrue(hourly.getCount() > 0);
        while (hourly.moveToNext()) assertFahrenheit(hourly.getDouble(hourly.getColumnIndex("temperature")));
        Cursor daily = db().queryDailyByCurrentId(id);
        assertTrue(daily.getCount() > 0);
        while (daily.moveToNext()) {
            assertFahrenheit(daily.getDouble(daily.getColumnIndex("temperaturemin")));
            assertFahrenheit(daily.getDouble(daily.getColumnIndex("temperaturemax")));
        }
    }

    @Test
    public void swipeRemovesAPlaceOnlyWhenTheSnackbarGoesWithoutUndo() throws Exception {
        storePlace("Spain, Madrid", 70, 1, 1);
        long kept = storePlace("France, Paris", 60, 0, 0);
        long removed = storePlace("Italy, Rome", 65, 0, 0);
        PlacesActivity activity = Robolectric.setupActivity(PlacesActivity.class);
        settle(() -> rows(activity) == 3);

        // Row 1 is Paris. It leaves the list at once but stays in the database until the snackbar
        // goes, so Undo can bring it back.
        swipeLeft(activity, 1);
        assertEquals(2, rows(activity));
        assertEquals(activity.getString(R.string.location_removed),
                ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString());
        activity.findViewById(android.support.design.R.id.snackbar_action).performClick();
        // Five seconds lets the snackbar time out. After Undo nothing is deleted: 3 rows in the
        // list and in the table.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(3, rows(activity));
        assertEquals(3, db().queryCurrently().getCount());

        // Row 2 is Rome. Its row stays stored until the snackbar times out, and then goes along
        // with its hourly and daily rows, while Paris keeps its one hourly row.
        swipeLeft(activity, 2);
        assertEquals(2, rows(activity));
        assertEquals(1, place(removed).getCount());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, place(removed).getCount());
        assertEquals(0, db().queryHourlyByCurrentId(removed).getCount());
        assertEquals(0, db().queryDailyByCurrentId(removed).getCount());
        assertEquals(1, db().queryHourlyByCurrentId(kept).getCount());
    }

    @Test
    public void aSecondSwipeUnderTheFirstSnackbarRemovesBothPlaces() throws Exception {
        storePlace("Spain, Madrid", 70, 1, 1);
        storePlace("France, Paris", 60, 0, 0);
        storePlace("Italy, Rome", 65, 0, 0);
        PlacesActivity activity = Robolectric.setupActivity(PlacesActivity.class);
        settle(() -> rows(activity) == 3);

        // After the first swipe Paris is gone, so position 1 is now Rome; both end up deleted once
        // the second snackbar times out.
        swipeLeft(activity, 1);
        swipeLeft(activity, 1);
        assertEquals(1, rows(activity));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(1, rows(activity));
        assertEquals(1, db().queryCurrently().getCount());
    }

    @Test
    public void swipeKeepsTheFirstAndTheSelectedPlace() throws Exception {
        // Madrid is the first place (fourth argument) and Paris the selected one (third argument);
        // swiping either leaves both stored.
        long first = storePlace("Spain, Madrid", 70, 0, 1);
        long selected = storePlace("France, Paris", 60, 1, 0);
        PlacesActivity activity = Robolectric.setupActivity(PlacesActivity.class);
        settle(() -> rows(activity) == 2);

        swipeLeft(activity, 0);
        swipeLeft(activity, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(2, rows(activity));
        assertEquals(1, place(first).getCount());
        assertEquals(1, place(selected).getCount());
    }

    @Test
    public void tapSelectsThePlace() throws Exception {
        long madrid = storePlace("Spain, Madrid", 70, 1, 1);
        long paris = storePlace("France, Paris", 60, 0, 0);
        PlacesActivity activity = Robolectric.setupActivity(PlacesActivity.class);
        settle(() -> rows(activity) == 2);

        // Tapping Paris moves estado 1 from Madrid to Paris, and linear1 is shown only on the
        // selected row.
        row(activity, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, estado(paris));
        assertEquals(0, estado(madrid));
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.linear1).getVisibility());
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.linear1).getVisibility());
    }

    @Test
    public void swipeHelpShowsOnTheFirstVisitOnly() {
        Robolectric.setupActivity(PlacesActivity.class);
        // The first visit shows the help dialog; the second visit adds none, so only one dialog
        // has been shown in all.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.help_icon));
        Robolectric.setupActivity(PlacesActivity.class);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    private static void assertFahrenheit(double temperature) {
        // at the equator the server's weather lies between 22 and 32 °C
        assertTrue(temperature + " °F", temperature > 70 && temperature < 91);
    }

    private static String text(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }

    private static Cursor place(long id) {
        return db().getReadableDatabase().rawQuery("select * from currently where _id=?", new String[]{"" + id});
    }

    private static int estado(long id) {
        Cursor place = place(id);
        place.moveToFirst();
        return place.getInt(place.getColumnIndex("estado"));
    }

    private static int rows(PlacesActivity activity) {
        return ((RecyclerView) activity.findViewById(R.id.my_recycler_view)).getAdapter().getItemCount();
    }

    private static View row(PlacesActivity activity, int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so only
        // visible positions can be used.
        return ((RecyclerView) activity.findViewById(R.id.my_recycler_view))
                .findViewHolderForAdapterPosition(position).itemView;
    }

    /** A finger dragged from the row's right edge leftwards across the list, as ItemTouchHelper reads it. */
    private static void swipeLeft(PlacesActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.my_recycler_view);
        View row = row(activity, position);
        // Starts mid-row, 10 px in from the list's right edge, and drags to x 0 at the same
        // height.
        float y = row.getTop() + row.getHeight() / 2f, x = list.getWidth() - 10;
        drag(list, x, y, 0, y);
    }
}

/*
 * Starts MainActivity straight from the database, without going through LaunchActivity. Each test
 * stores places with storePlace, sets preferences where needed, runs setupActivity, then reads
 * texts, drawables and list rows by id. The expected values follow from storePlace's fixed data:
 * temperature 70 shows as "70°F", or "21 °C" once temperature unit 1 is chosen; the stored wind
 * speed "5" shows as "5 mph", or "2 m/s" under wind unit 2. The rows helper forces a measure and
 * layout, because a RecyclerView creates its row views only when laid out.
 */
package com.galranor.sclima;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.galranor.sclima.Helpers.AppPreferences;
import com.galranor.sclima.Helpers.MyApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

public class MainActivityTest extends AppTest {

    @Test
    public void showsTheThreeTabsOfTheSelectedPlace() {
        storePlace("Spain, Madrid", 70, 1, 1);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Hour", tabs.getTabAt(0).getText().toString());
        assertEquals("Current", tabs.getTabAt(1).getText().toString());
        assertEquals("Daily", tabs.getTabAt(2).getText().toString());
    }

    @Test
    public void menuOpensPlacesAndSettingsAndShowsAboutAndRate() {
        storePlace("Spain, Madrid", 70, 1, 1);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // clickMenuItem runs the activity's menu handling. Each getNextStartedActivity call
        // removes that intent, so the next check sees the next one.
        shadowOf(activity).clickMenuItem(R.id.action_places);
        assertEquals(PlacesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_about);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        // This is the app's version name as the about dialog shows it, so it changes whenever the
        // version does.
        assertEquals("1.3.6", ((TextView) about.findViewById(R.id.txtVersionName)).getText().toString());
        shadowOf(activity).clickMenuItem(R.id.action_rate);
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        // Rating opens a market: URI with ACTION_VIEW.
        assertEquals("market", rate.getData().getScheme());
    }

    @Test
    public void currentTabShowsTheSelectedPlaceInFahrenheitAndMph() {
        // Paris has estado 0 and Madrid estado 1. The screen shows the estado 1 place even though
        // Paris was stored first.
        storePlace("France, Paris", 40, 0, 0);
        storePlace("Spain, Madrid", 70, 1, 1);
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        View page = activity.findViewById(android.R.id.content);
        assertEquals("Spain, Madrid", text(page, R.id.text_location));
        assertEquals("70°F", text(page, R.id.text_temperature));
        // storePlace stores temperature - 2 as the apparent temperature: 70 - 2 = 68.
        assertEquals("68°F", text(page, R.id.text_apparent_temperature));
        assertEquals("5 mph", text(page, R.id.text_windspeed));
        assertEquals("Clear", text(page, R.id.text_sumary));
        // storePlace passes "0.5" for humidity, which the screen shows as 50%.
        assertEquals("50%", text(page, R.id.text_humidity));
        assertEquals("1015 mb", text(page, R.id.text_pressure));
        assertEquals("Forecast.io", text(page, R.id.text_weather_data));
        assertEquals("rain", text(page, R.id.text_precip_type));
        // The pattern accepts two neighbouring days, so the check holds in any time zone the test
        // runs in.
        assertTrue(text(page, R.id.text_last_update).matches("07/1[34]/2017 \\d\\d:\\d\\d"));
        assertTrue(text(page, R.id.text_sunrise).matches("\\d\\d:\\d\\d"));
        assertEquals(R.drawable.vector_drawable_clear_day,
                shadowOf(((ImageView) page.findViewById(R.id.image_main)).getDrawable()).getCreatedFromResId());
        // Advances the looper 11 seconds, so the delayed work that turns the wind arrow has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // The stored bearing is 90, and the arrow is turned by the bearing minus 180, which gives
        // -90.
        assertEquals(90 - 180, page.findViewById(R.id.image_navigation).getRotation(), 0.01);
    }

    @Test
    public void settingsChooseCelsiusMetresPerSecondTwelveHourTimeAndAnimatedIcons() {
        AppPreferences preferences = MyApplication.getInstance().getPreferences();
        preferences.setTemperatureUnit(1);
        preferences.setWindSpeedUnit(2); // not the temperature's index, so the wind line must read its own unit
        preferences.setTimeFormat(1);
        preferences.setAnimationEnabled(true);
        // Theme index 3 must give the activity AppTheme3.
        preferences.setTheme(3);
        storePlace("Spain, Madrid", 70, 1, 1);
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals(R.style.AppTheme3, (int) shadowOf(activity).callGetThemeResId());
        View page = activity.findViewById(android.R.id.content);
        // 70°F converts as (70 - 32) × 5 / 9 = 21.1, shown as "21 °C". The Celsius text has a
        // space that the Fahrenheit "70°F" does not.
        assertEquals("21 °C", text(page, R.id.text_temperature));
        assertEquals("20 °C", text(page, R.id.text_apparent_temperature));
        // The stored "5" mph is 5 × 0.447 = 2.24 m/s, shown as "2 m/s".
        assertEquals("2 m/s", text(page, R.id.text_windspeed));
        // Time format 1 gives twelve-hour times with am or pm.
        assertTrue(text(page, R.id.text_sunset).matches("\\d\\d:\\d\\d [ap]m"));
        assertEquals(R.drawable.animated_clear_day,
                shadowOf(((ImageView) page.findViewById(R.id.image_main)).getDrawable()).getCreatedFromResId());
        // Child 0 is the row the adapter puts before the stored ones, so the one stored hour is
        // child 1. 71°F is 21.7 °C, shown as 22°; "6" mph is 2.68 m/s, shown as 3.
        View hourRow = rows(activity, R.id.hourly_recyler_view).getChildAt(1);
        assertEquals("22°", text(hourRow, R.id.temperature));
        assertEquals("3 m/s", text(hourRow, R.id.windSpeed));
        View dayRow = rows(activity, R.id.daily_recyler_view).getChildAt(1);
        // The day's 60°F and 80°F are 15.6 °C and 26.7 °C, shown as 16° and 27°.
        assertEquals("16°", text(dayRow, R.id.temperatureMin));
        assertEquals("27°", text(dayRow, R.id.temperatureMax));
    }

    @Test
    public void hourAndDailyListsHoldTheAdRowAndStoredRowsThatExpandAndCollapse() {
        storePlace("Spain, Madrid", 70, 1, 1);
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        for (int id : new int[] {R.id.hourly_recyler_view, R.id.daily_recyler_view}) {
            RecyclerView list = rows(activity, id);
            // One stored row plus the leading row gives 2.
            assertEquals(2, list.getAdapter().getItemCount());
            // There are two child views only because rows() measured and laid out the list.
            assertEquals(2, list.getChildCount());
            View row = list.getChildAt(1);
            View details = row.findViewById(R.id.windSpeed);
            assertEquals(View.GONE, details.getVisibility());
            // Clicking the ExpandableLayout flips it: the details start hidden, a first click
            // shows them and a second hides them again.
            row.findViewById(R.id.expandable_layout).performClick();
            assertEquals(View.VISIBLE, details.getVisibility());
            row.findViewById(R.id.expandable_layout).performClick();
            assertEquals(View.GONE, details.getVisibility());
        }
        assertEquals("Rain", text(rows(activity, R.id.hourly_recyler_view).getChildAt(1), R.id.sumary));
        assertEquals("Snow", text(rows(activity, R.id.daily_recyler_view).getChildAt(1), R.id.sumary));
    }

    @Test
    public void currentlyBroadcastShowsTheRewrittenPlace() {
        long id = storePlace("Spain, Madrid", 70, 1, 1);
        Activity activity = Robolectric.setupActivity(MainActivity.class);
        // Rewrites the same row in place; the screen keeps the old values until the broadcast
        // arrives.
        db().updateCurrently(id, "OpenWeatherMap", "Spain, Toledo", 39.8, -4.0, "rain", 50, "Rain", "20", 0,
                "0.9", 45, "1000", "1", "1", 1500003600L, 1, "rain", 1499990000L, 1500040000L, 90);
        // The "currently" broadcast makes the activity read the place again. The idle that follows
        // runs the delivery on the main looper.
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).sendBroadcast(new Intent("currently"));
        shadowOf(Looper.getMainLooper()).idle();
        View page = activity.findViewById(android.R.id.content);
        assertEquals("Spain, Toledo", text(page, R.id.text_location));
        // The rewritten temperatures 50 and 45 show unconverted in Fahrenheit.
        assertEquals("50°F", text(page, R.id.text_temperature));
        assertEquals("45°F", text(page, R.id.text_apparent_temperature));
        assertEquals("20 mph", text(page, R.id.text_windspeed));
        assertEquals("OpenWeatherMap", text(page, R.id.text_weather_data));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static RecyclerView rows(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        // An exact 1000 × 2000 size leaves room for both rows. Without a measure and layout the
        // RecyclerView creates no child views and getChildAt returns null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 2000);
        return list;
    }
}

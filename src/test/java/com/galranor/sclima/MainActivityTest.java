package com.galranor.sclima;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;

import com.galranor.sclima.database.WeatherDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsTheThreeTabs() {
        WeatherDbHelper.getInstance(RuntimeEnvironment.getApplication()).insertCurrently("Forecast.io", "Spain, Madrid",
                40.4, -3.7, "clear-day", 70, "Clear", "5", 90, "0.5", 68, "1015", "0", "0",
                1500000000L, 1, 1, "rain", 1499990000L, 1500040000L, 10);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Hour", tabs.getTabAt(0).getText().toString());
        assertEquals("Current", tabs.getTabAt(1).getText().toString());
        assertEquals("Daily", tabs.getTabAt(2).getText().toString());
    }
}

package com.galranor.sclima;

import static org.junit.Assert.assertEquals;

import android.support.design.widget.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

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
}

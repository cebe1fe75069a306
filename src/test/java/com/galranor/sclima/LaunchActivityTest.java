package com.galranor.sclima;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

public class LaunchActivityTest extends AppTest {

    @Test
    public void firstLaunchStoresTheFetchedPlaceAndOpensTheMainScreen() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        FakeGeocoder.addresses.add(FakeGeocoder.address("Spain", "Madrid", 40.4, -3.7));
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(40.4);
        fix.setLongitude(-3.7);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        LaunchActivity activity = Robolectric.setupActivity(LaunchActivity.class);
        settle(() -> shadowOf(activity).getNextStartedActivity() != null ? true : false);
        Cursor places = db().queryCurrentlyByEstado(1);
        assertEquals(1, places.getCount());
        places.moveToFirst();
        assertEquals("Spain, Madrid", places.getString(places.getColumnIndex("localization")));
    }
}

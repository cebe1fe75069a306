// Stand-in for Google Play services: build() gives an Intent with action "com.google.android.gms.location.places.ui.PICK_PLACE" (no Activity behind it); the picking screen (a test) returns double extras "latitude" and "longitude", read by getPlace (null without them).
package com.google.android.gms.location.places.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.maps.model.LatLng;

public final class PlacePicker {
    private PlacePicker() {
    }

    public static Place getPlace(Context context, Intent intent) {
        if (!intent.hasExtra("latitude")) return null;
        LatLng position = new LatLng(intent.getDoubleExtra("latitude", 0), intent.getDoubleExtra("longitude", 0));
        return () -> position;
    }

    public static final class IntentBuilder {
        /**
         * The activity is ignored and nothing is ever thrown, unlike Google Play services, which
         * throws these when its services are missing or need repair.
         */
        public Intent build(Activity activity)
                throws GooglePlayServicesRepairableException, GooglePlayServicesNotAvailableException {
            return new Intent("com.google.android.gms.location.places.ui.PICK_PLACE");
        }
    }
}

// Stand-in for Google Play services: a place is only its position here.
package com.google.android.gms.location.places;

import com.google.android.gms.maps.model.LatLng;

/**
 * Only the position here, while the Google Play services Place also gives an id, a name, an
 * address and more.
 */
public interface Place {
    LatLng getLatLng();
}

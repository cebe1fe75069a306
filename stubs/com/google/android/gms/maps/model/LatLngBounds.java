// Stand-in for Google Play services (maps): an area; the Places stand-in does not bias by it, so the corners are not kept.
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    /**
     * Nothing is checked here, while Google Play services throws when the southwest latitude is
     * above the northeast one.
     */
    public LatLngBounds(LatLng southwest, LatLng northeast) {
    }
}

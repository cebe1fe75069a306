// Stand-in for Google Play services: receives fixes from FusedLocationApi (which takes them from LocationManager).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}

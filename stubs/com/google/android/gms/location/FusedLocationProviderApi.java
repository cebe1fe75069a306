// Stand-in for Google Play services: hands on to the client Context's LocationManager; last location = newest last known fix of the enabled GPS/network providers; updates use GPS for high accuracy, else network: that provider's last known fix is posted at once, else its fixes are forwarded until the client disconnects.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public final class FusedLocationProviderApi {
    FusedLocationProviderApi() {
    }

    private static LocationManager manager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = manager(client);
        Location newest = null;
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = manager.isProviderEnabled(provider) ? manager.getLastKnownLocation(provider) : null;
            if (l != null && (newest == null || l.getTime() > newest.getTime())) newest = l;
        }
        return newest;
    }

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
        LocationManager manager = manager(client);
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        Location last = manager.getLastKnownLocation(provider);
        // When a last fix exists, the listener gets only that one fix, whereas Play services keeps
        // sending updates until removeLocationUpdates.
        if (last != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (client.isConnected()) listener.onLocationChanged(last);
            });
        } else {
            android.location.LocationListener forwarder = listener::onLocationChanged;
            client.locationListeners.add(forwarder);
            manager.requestLocationUpdates(provider, request.interval, 0, forwarder, Looper.getMainLooper());
        }
    }
}

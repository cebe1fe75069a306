// Stand-in for Google Play services: predictions are the client Context's Geocoder.getFromLocationName(query, 5) (bounds, filter unused; IOException: failed Status); a place id is the address's "latitude,longitude", read back by getPlaceById.
package com.google.android.gms.location.places;

import android.location.Address;
import android.location.Geocoder;
import android.text.style.CharacterStyle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public final class GeoDataApi {
    GeoDataApi() {
    }

    public PendingResult<AutocompletePredictionBuffer> getAutocompletePredictions(
            GoogleApiClient client, String query, LatLngBounds bounds, AutocompleteFilter filter) {
        List<AutocompletePrediction> predictions = new ArrayList<>();
        int statusCode = 0;
        try {
            // The Geocoder lookup runs here on the calling thread before the PendingResult is
            // made, while Play services returns at once and queries later.
            for (Address a : new Geocoder(client.getContext()).getFromLocationName(query, 5)) {
                String id = a.getLatitude() + "," + a.getLongitude();
                String text = a.getAddressLine(0) != null ? a.getAddressLine(0)
                        : a.getFeatureName() != null ? a.getFeatureName() : query;
                int comma = text.indexOf(", ");
                predictions.add(new AutocompletePrediction() {
                    public String getPlaceId() {
                        return id;
                    }

                    public CharSequence getFullText(CharacterStyle s) {
                        return text;
                    }

                    public CharSequence getPrimaryText(CharacterStyle s) {
                        return comma < 0 ? text : text.substring(0, comma);
                    }

                    public CharSequence getSecondaryText(CharacterStyle s) {
                        return comma < 0 ? "" : text.substring(comma + 2);
                    }
                });
            }
        } catch (IOException e) {
            statusCode = 7; // NETWORK_ERROR
        }
        return new PendingResult<>(new AutocompletePredictionBuffer(new Status(statusCode), predictions));
    }

    public PendingResult<PlaceBuffer> getPlaceById(GoogleApiClient client, String... placeIds) {
        List<Place> places = new ArrayList<>();
        for (String id : placeIds) {
            String[] latLng = id.split(",");
            LatLng position = new LatLng(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
            places.add(() -> position);
        }
        return new PendingResult<>(new PlaceBuffer(new Status(0), places));
    }
}

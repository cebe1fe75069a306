// Stand-in for Google Play services: the places of one getPlaceById call, as a list.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.data.AbstractDataBuffer;

import java.util.List;

public class PlaceBuffer extends AbstractDataBuffer<Place> implements Result {
    PlaceBuffer(Status status, List<Place> places) {
        super(status, places);
    }
}

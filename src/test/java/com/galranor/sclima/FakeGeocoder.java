/*
 * A Robolectric shadow: the two @Implementation methods replace Geocoder's lookups, and both read
 * the static list that tests fill with address(...) and AppTest clears before each test.
 */
package com.galranor.sclima;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The device's geocoder in tests: it answers every lookup with the addresses a test sets; with none set, a reverse lookup gives null, as Android's may. */
@Implements(Geocoder.class)
public class FakeGeocoder {
    /**
     * Static, so it is shared by every Geocoder the app creates and lasts across tests unless
     * cleared.
     */
    static final List<Address> addresses = new ArrayList<>();

    static Address address(String country, String city, double latitude, double longitude) {
        Address address = new Address(Locale.US);
        address.setCountryName(country);
        address.setLocality(city);
        address.setAddressLine(0, city + ", " + country);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        // Hands back a copy, so the app cannot change the test's list. maxResults is ignored and
        // every set address is returned.
        return addresses.isEmpty() ? null : new ArrayList<>(addresses);
    }

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) {
        // Unlike the reverse lookup, an empty list yields an empty list, not null.
        return new ArrayList<>(addresses);
    }
}

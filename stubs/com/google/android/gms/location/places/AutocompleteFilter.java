// Stand-in for Google Play services: an autocomplete filter; the app passes null and the stand-in filters nothing.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {
    private AutocompleteFilter() {
    }
}

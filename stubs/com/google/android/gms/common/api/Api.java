// Stand-in for Google Play services: a plain marker naming an API to add to a GoogleApiClient.
package com.google.android.gms.common.api;

public final class Api {
}

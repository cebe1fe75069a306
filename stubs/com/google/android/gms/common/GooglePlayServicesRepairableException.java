// Stand-in for Google Play services: declared by PlacePicker.IntentBuilder.build, never thrown.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
}

// Stand-in for Google Play services: a call's result, with its Status.
package com.google.android.gms.common.api;

public interface Result {
    Status getStatus();
}

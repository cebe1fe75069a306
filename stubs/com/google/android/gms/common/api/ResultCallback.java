// Stand-in for Google Play services: receives a PendingResult's result on the main Looper.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result> {
    void onResult(R result);
}

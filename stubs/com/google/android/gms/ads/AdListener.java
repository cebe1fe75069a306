// Stand-in for Google Play services (ads): ad events; ads never load, so none is ever called.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}

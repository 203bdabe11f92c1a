// Stand-in for the ad service's full-screen ad: no ad is ever served, so it never becomes loaded.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    /**
     * Ignored; the real ad requires a unit id before loadAd.
     */
    public void setAdUnitId(String adUnitId) {
    }

    /** No ad ever loads or closes, so the listener is never called. */
    public void setAdListener(AdListener adListener) {
    }

    /** No ad server is reached, so nothing loads. */
    public void loadAd(AdRequest request) {
    }

    public boolean isLoaded() {
        return false;
    }

    /** Nothing is loaded, so there is nothing to show. */
    public void show() {
    }
}

// Stand-in for the ad service's listener: the callbacks the app overrides.
package com.google.android.gms.ads;

/**
 * Only onAdClosed is kept; the real listener has more, such as onAdLoaded.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }
}

// Stand-in for the ad network adapter: only its class is named, as the key of request extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}

// Stand-in for the ad service's banner view: no ad server is reached and no ad is ever shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/** A view group, as the real banner is, that never holds an ad and so takes no room. */
public class AdView extends FrameLayout {

    /**
     * The real view reads adSize and adUnitId from attrs.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** There is no ad server here, so the banner stays empty. */
    public void loadAd(AdRequest request) {
    }
}

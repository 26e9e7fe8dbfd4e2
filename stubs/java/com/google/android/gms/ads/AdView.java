/*
 * Stand-in for AdMob's AdView (play-services-ads): an ad service, and the served 8.4.0 can't run beside the
 * play-services-basement 16 that location needs. Shows a plain banner space; no ad is fetched.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {

    /**
     * Reads no adSize or adUnitId layout attributes, unlike the real AdView.
     */
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}

/*
 * Stand-in for Google Analytics (play-services-analytics): the served 8.4.0 needs play-services-basement 8.4.0,
 * while play-services-location 16 needs basement 16, so the real one can't run beside it. An analytics
 * service: plain stand-in, nothing is sent anywhere.
 */
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public void setLocalDispatchPeriod(int seconds) {
    }

    /**
     * Ignores configResId, which the real method loads as tracker configuration, and returns a new
     * Tracker on each call.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}

// Stand-in for com.flurry.android.FlurryAgent's static API of the older Flurry SDK (the served
// Flurry versions only have the Builder API): the calls FlurryAnalyticsAgent makes. Nothing is
// sent anywhere; with logging enabled, events are written to the Android log. Plain stand-in.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {
    private static boolean logEnabled;

    /**
     * Ignores the apiKey and starts no session, unlike the real agent.
     */
    public static void init(Context context, String apiKey) {
        log("init");
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
    }

    public static void logEvent(String eventName) {
        log("event " + eventName);
    }

    public static void logEvent(String eventName, Map<String, String> parameters) {
        log("event " + eventName + " " + parameters);
    }

    /**
     * This setter and the age and location calls below store nothing, unlike the real agent.
     */
    public static void setUserId(String userId) {
    }

    public static void setAge(int age) {
    }

    public static void setLocation(float latitude, float longitude) {
    }

    public static void clearLocation() {
    }

    private static void log(String message) {
        if (logEnabled)
            Log.d("FlurryAgent", message);
    }
}

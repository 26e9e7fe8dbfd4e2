// Stand-in for com.appsee.Appsee (Appsee analytics SDK, not served on Maven Central): the static
// calls AppseeAnalyticsAgent makes; they record nothing and send nothing. Plain stand-in.
package com.appsee;

import java.util.Map;

public class Appsee {
    public static void start(String apiKey) {
    }

    public static void startScreen(String screenName) {
    }

    public static void addEvent(String eventName) {
    }

    public static void addEvent(String eventName, Map<String, Object> properties) {
    }

    public static void setUserId(String userId) {
    }

    public static void setLocation(double latitude, double longitude, float horizontalAccuracy, float verticalAccuracy) {
    }
}

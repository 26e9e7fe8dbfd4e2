/*
 * Stand-in for Google Analytics' HitBuilders (see GoogleAnalytics): builds the hit as a map of fields.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    /**
     * Has only set and setAll; the real builder also has setters such as setCustomDimension and
     * setNonInteraction.
     */
    public static class HitBuilder<T extends HitBuilder> {
        private final Map<String, String> mFields = new HashMap<>();

        protected T set(String key, String value) {
            mFields.put(key, value);
            return (T) this;
        }

        public T setAll(Map<String, String> params) {
            mFields.putAll(params);
            return (T) this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mFields);
        }
    }

    public static class EventBuilder extends HitBuilder<EventBuilder> {
        public EventBuilder(String category, String action) {
            set("&t", "event");
            set("&ec", category);
            set("&ea", action);
        }
    }

    public static class TimingBuilder extends HitBuilder<TimingBuilder> {
        public TimingBuilder(String category, String variable, long value) {
            set("&t", "timing");
            set("&utc", category);
            set("&utv", variable);
            set("&utt", String.valueOf(value));
        }
    }

    public static class ScreenViewBuilder extends HitBuilder<ScreenViewBuilder> {
        public ScreenViewBuilder() {
            set("&t", "screenview");
        }
    }
}

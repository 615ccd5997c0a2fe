// Stand-in for Google's com.google.android.gms.analytics.HitBuilders, because Google's services
// are not available here. Each builder collects the values set on it and build() returns them as a
// map, with a "hitType" entry naming the kind of hit.
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class HitBuilders {

    private HitBuilders() {
    }

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> hit = new LinkedHashMap<>();
            // This stub keys the hit type as "hitType" and uses plain names such as "category";
            // Google's builders store Measurement Protocol keys such as "&t" and "&ec".
            hit.put("hitType", "screenview");
            return hit;
        }
    }

    public static class ExceptionBuilder {
        private final Map<String, String> valores = new LinkedHashMap<>();

        public ExceptionBuilder() {
            valores.put("hitType", "exception");
        }

        public ExceptionBuilder setDescription(String description) {
            valores.put("description", description);
            return this;
        }

        public ExceptionBuilder setFatal(boolean fatal) {
            valores.put("fatal", String.valueOf(fatal));
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(valores);
        }
    }

    public static class EventBuilder {
        private final Map<String, String> valores = new LinkedHashMap<>();

        public EventBuilder() {
            valores.put("hitType", "event");
        }

        public EventBuilder setCategory(String category) {
            valores.put("category", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            valores.put("action", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            valores.put("label", label);
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(valores);
        }
    }
}

// Stand-in for Google's com.google.android.gms.analytics.GoogleAnalytics, because Google's
// services are not available here. It hands out trackers; nothing
// is ever sent anywhere, so dispatching does nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instancia;

    private int periodoEnvio;

    private GoogleAnalytics() {
    }

    /** One instance per process; the context is not needed here. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instancia == null) {
            instancia = new GoogleAnalytics();
        }
        return instancia;
    }

    /** Only remembered: there is no sending to schedule. */
    public void setLocalDispatchPeriod(int segundos) {
        periodoEnvio = segundos;
    }

    /** A new tracker for the given xml configuration resource. */
    public Tracker newTracker(int configResId) {
        // The resource is only stored, never read, unlike the real tracker.
        return new Tracker(configResId);
    }

    /** Nothing to send. */
    public void dispatchLocalHits() {
    }
}

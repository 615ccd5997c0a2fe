// Stand-in for Google's com.google.android.gms.analytics.Tracker, because Google's services are
// not available here. It takes the screen name and the hits the app gives it; nothing is sent anywhere.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private final int configResId;
    private String screenName;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
    }
}

// Stand-in for Google's com.google.android.gms.analytics.Tracker, because Google's services are
// not available here. It keeps every hit it is sent in a list in memory (with the current screen
// name added); nothing is sent anywhere. hitsEnviados() lets tests read them.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final int configResId;
    private final List<Map<String, String>> hits = new ArrayList<>();
    private String screenName;

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Keeps a copy of the hit, with the screen name set at that moment, if any. */
    public synchronized void send(Map<String, String> hit) {
        Map<String, String> copia = new LinkedHashMap<>();
        if (hit != null) {
            copia.putAll(hit);
        }
        if (screenName != null) {
            copia.put("screenName", screenName);
        }
        hits.add(copia);
    }

    /** Test hook: the hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> hitsEnviados() {
        return Collections.unmodifiableList(new ArrayList<>(hits));
    }
}

/* Stand-in for Google Analytics (play-services-analytics, not served here): only the members the app calls. */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Keeps the hits it is sent, with the screen name set at the time, instead of uploading them. */
public class Tracker {
    private final List<Map<String, String>> hits = new ArrayList<>();
    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<>(hit);
        copy.put("screen", screenName);
        hits.add(copy);
    }

    public List<Map<String, String>> getHits() {
        return hits;
    }
}

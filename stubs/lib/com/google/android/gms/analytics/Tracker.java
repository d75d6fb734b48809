// Stand-in for Google Analytics (play-services-analytics), which is not served here: it builds and
// keeps hits locally with only the members this app calls, and sends nothing over the network.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds its tracking id and screen name to each hit and hands it to its GoogleAnalytics.
 */
public class Tracker {
    private final GoogleAnalytics mAnalytics;
    private final Map<String, String> mParams = new HashMap<>();

    Tracker(GoogleAnalytics analytics, String trackingId) {
        mAnalytics = analytics;
        mParams.put("&tid", trackingId);
    }

    /**
     * Applies to this and every later hit until set again.
     */
    public synchronized void setScreenName(String screenName) {
        mParams.put("&cd", screenName);
    }

    /**
     * Keeps a copy of the hit, with the tracker's own values added; the hit's values win.
     */
    public synchronized void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(mParams);
        hit.putAll(params);
        mAnalytics.addHit(hit);
    }
}

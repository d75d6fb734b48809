// Stand-in for Google Analytics (play-services-analytics), which is not served here: it builds and
// keeps hits locally with only the members this app calls, and sends nothing over the network.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One instance per process. Trackers hand their hits here; they wait until dispatchLocalHits.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private final List<Map<String, String>> mLocalHits = new ArrayList<>();
    private boolean mDryRun;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    /**
     * In dry run, hits are still built and kept, but dispatchLocalHits drops them without logging.
     */
    public synchronized void setDryRun(boolean dryRun) {
        mDryRun = dryRun;
    }

    /**
     * Accepted and ignored: hits are only dispatched by dispatchLocalHits.
     */
    public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(this, trackingId);
    }

    /**
     * Logs each kept hit with android.util.Log (unless in dry run) and clears them.
     */
    public synchronized void dispatchLocalHits() {
        if (!mDryRun) {
            for (Map<String, String> hit : mLocalHits) {
                Log.i("GoogleAnalytics", "hit: " + hit);
            }
        }
        mLocalHits.clear();
    }

    /**
     * A copy of the hits sent and not yet dispatched, oldest first.
     */
    public synchronized List<Map<String, String>> getLocalHits() {
        return new ArrayList<>(mLocalHits);
    }

    synchronized void addHit(Map<String, String> hit) {
        mLocalHits.add(hit);
    }
}

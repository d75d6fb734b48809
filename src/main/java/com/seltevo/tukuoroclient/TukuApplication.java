/*
 * Sets up analytics once per process in onCreate and publishes it through static fields, so
 * getTracker and dispatchAnalytics give usable objects only after the application has been
 * created.
 */
package com.seltevo.tukuoroclient;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.seltevo.common.TukuLogger;
import com.seltevo.tukuoroclient.Analytics.TukuTracker;

/**
* Application class
* sets up analytics shared by all the activities
* */
public class TukuApplication extends Application {
    TukuLogger logger = new TukuLogger(this);
    static GoogleAnalytics analytics;
    static TukuTracker tukuTracker;

    @Override
    public void onCreate() {
        super.onCreate();

        //setup google analytics
        analytics = GoogleAnalytics.getInstance(this);
        // In dry-run mode the library builds hits but does not send them.
        if(Environment.AnalyticsDryRun()) {
            analytics.setDryRun(true);
        }
        analytics.setLocalDispatchPeriod(1800); // 30 minutes
        tukuTracker = new TukuTracker(analytics.newTracker("UA-00000000-1"));
    }

    public synchronized static TukuTracker getTracker() {
        return tukuTracker;
    }

    /**
     * Pushes queued hits out now rather than waiting for the periodic dispatch configured in
     * onCreate.
     */
    public static void dispatchAnalytics() {
        //flush all collected analytics data
        analytics.dispatchLocalHits();
    }
}

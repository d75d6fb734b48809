/*
 * Wraps one analytics tracker so callers send event, screen-view and timing hits through the
 * public Send member, as in tukuTracker.Send.event(category, action). Each method builds one hit
 * with the library's HitBuilders and hands it to the shared tracker, and the shorter overloads
 * leave fields unset or pass empty strings.
 */
package com.seltevo.tukuoroclient.Analytics;

import android.app.Activity;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class TukuTracker {

    private final Tracker tracker;

    public TukuTracker(Tracker tracker) {
        this.tracker = tracker;
    }


    /**
     * This is a non-static inner class, so each method reaches the enclosing instance's tracker
     * field, and an instance can only exist inside an outer TukuTracker.
     */
    public class SendWrapper {
        public void event(String category, String action) {
        /*
         * Here we use EventBuilder.
         */
            tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction(action)
                            .build()
            );
        }

        public void event(String category, String action, String label) {
            tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction(action)
                            .setLabel(label)
                            .build()
            );
        }

        public void event(String category, String action, String label, long value) {
            tracker.send(new HitBuilders.EventBuilder()
                            .setCategory(category)
                            .setAction(action)
                            .setLabel(label)
                            .setValue(value)
                            .build()
            );
        }

        /**
         * The fully qualified class name becomes the screen name, so an activity of class
         * com.example.MainActivity is reported as "com.example.MainActivity".
         */
        public void screenView(Activity activity) {
            screenView(activity.getClass().getName());
        }

        public void screenView(String screenName) {
            // The screen name is set on the tracker itself, so it stays attached to later hits
            // from the same tracker until it is changed again.
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        /**
         * Both shorter timing overloads chain down to the four-argument one, which fills the
         * missing variable name and label with empty strings.
         */
        public void timing(String category, long timeInMS) {
            this.timing(category, timeInMS, "");

        }

        public void timing(String category, long timeInMS, String varName) {
            this.timing(category, timeInMS, varName, "");
        }

        public void timing(String category, long timeInMS, String varName, String label) {
            tracker.send(new HitBuilders.TimingBuilder()
                            .setCategory(category)
                            .setValue(timeInMS)//miliseconds
                            .setVariable(varName)
                            .setLabel(label)
                            .build()
            );
        }
    }

    public final SendWrapper Send = new SendWrapper();
}

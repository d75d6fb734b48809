/*
 * Checks that the app's tracker records a screen view, an event and a timing in the
 * GoogleAnalytics local hit list, and that dispatching empties it.
 */
package com.seltevo.tukuoroclient;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.seltevo.tukuoroclient.Splash.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    @Test
    public void splashScreenViewEventsAndTimingsReachAnalyticsUntilDispatched() {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(RuntimeEnvironment.getApplication());
        // Dispatching first clears hits left from earlier work, so the counts below start from
        // zero.
        TukuApplication.dispatchAnalytics();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        TukuApplication.getTracker().Send.event("speech", "recipe", "lights", 3);
        TukuApplication.getTracker().Send.timing("recognition", 420, "google");

        List<Map<String, String>> hits = analytics.getLocalHits();
        // Three hits in send order: the splash screen view, then the event, then the timing.
        assertEquals(3, hits.size());
        assertEquals("screenview", hits.get(0).get("&t"));
        assertEquals("splash", hits.get(0).get("&cd"));
        assertEquals("UA-00000000-1", hits.get(0).get("&tid"));
        assertEquals("event|speech|recipe|lights|3", String.join("|", hits.get(1).get("&t"),
                hits.get(1).get("&ec"), hits.get(1).get("&ea"), hits.get(1).get("&el"), hits.get(1).get("&ev")));
        // The timing was sent without a label, so its label field must be an empty string; a null
        // would be joined as the text null.
        assertEquals("timing|recognition|420|google|", String.join("|", hits.get(2).get("&t"),
                hits.get(2).get("&utc"), hits.get(2).get("&utt"), hits.get(2).get("&utv"), hits.get(2).get("&utl")));

        TukuApplication.dispatchAnalytics();
        assertEquals(0, analytics.getLocalHits().size());
    }
}

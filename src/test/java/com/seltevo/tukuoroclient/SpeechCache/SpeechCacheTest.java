/*
 * Tests of the speech cache: SpeechCacheManager keeps audio per text and locale together with a
 * version number and plans updates from field layouts, UpdateSpeechCacheIntentService applies such
 * a plan by deleting files and downloading others from the server address in preferences, and
 * CacheTextToSpeech plays stored files. Each test works through a manager built on the Robolectric
 * application.
 */
package com.seltevo.tukuoroclient.SpeechCache;

import android.app.Application;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.seltevo.stubs.TukuWebServiceStub;
import com.seltevo.tukuoroclient.TextToSpeech.TextToSpeech;
import com.seltevo.tukuoroclient.TukuProxy.FieldsBuilder;
import com.seltevo.tukuoroclient.TukuProxy.FieldsLayout;
import com.seltevo.tukuoroclient.settings.SettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SpeechCacheTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SpeechCacheManager scm = new SpeechCacheManager(app);

    /**
     * Every identifier uses Locale.US, which the service's log writes as en-US.
     */
    private static SpeechFileIdentifier id(String text) {
        return new SpeechFileIdentifier(text, Locale.US);
    }

    /**
     * Sorting makes the comparison independent of the order in which the plan lists its entries.
     */
    private static List<String> texts(List<SpeechFileIdentifier> ids) {
        List<String> texts = new ArrayList<>();
        for (SpeechFileIdentifier sfi : ids) texts.add(sfi.text);
        Collections.sort(texts);
        return texts;
    }

    @Test
    public void planUpdatesNewerFetchesMissingKeepsSameDeletesUnused() {
        // The third argument is the version compared with a layout's Update value: older is stored
        // at 150 and asked at 200, so it is updated; same is 200 against 200, so it is kept;
        // unused is absent from the layout, so it is deleted.
        scm.saveFile(id("older"), new byte[]{1}, 150);
        scm.saveFile(id("same"), new byte[]{2}, 200);
        scm.saveFile(id("unused"), new byte[]{3}, 100);
        // Each freeText in the chain is followed by the version that Update gives it; missing is
        // not stored at all, so it is fetched even with the low version 50.
        FieldsLayout layout = new FieldsLayout("l", "1", new FieldsBuilder("", "")
                .freeText("older").Update(200).freeText("same").Update(200)
                .freeText("missing").Update(50).getFields(), false);

        SpeechCacheManager.SpeechCacheUpdatePlan plan = scm.getFilesToUpdate(new FieldsLayout[]{layout});
        assertEquals(Arrays.asList("missing", "older"), texts(plan.fieldsToUpdate));
        assertEquals(Arrays.asList("unused"), texts(plan.fieldsToDelete));
    }

    @Test
    public void serviceDeletesAndGoesOnPastFilesThatFailToDownload() throws Exception {
        int closedPort;
        // Port 0 gives a free port, and closing the socket at once leaves nothing listening there,
        // so every download fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(
                SettingsActivity.PREF_KEY_SERVER_ADDRESS, "http://127.0.0.1:" + closedPort + "/tukwebservice.asmx").commit();
        scm.saveFile(id("unused"), new byte[]{3}, 100);
        scm.saveFile(id("first"), new byte[]{4}, 100);
        // The plan is built directly: fetch first and second, delete unused.
        SpeechCacheManager.SpeechCacheUpdatePlan plan = new SpeechCacheManager.SpeechCacheUpdatePlan(
                Arrays.asList(id("first"), id("second")), Arrays.asList(id("unused")));

        UpdateSpeechCacheIntentService service = Robolectric.buildIntentService(UpdateSpeechCacheIntentService.class).create().get();
        // onHandleIntent is called on the test thread, so all deletions and downloads are done
        // when it returns.
        service.onHandleIntent(UpdateSpeechCacheIntentService.GetIntent(app, plan));

        assertFalse(scm.HasFile(id("unused")));
        // A failed download leaves first with its old bytes, and second, never stored, is still
        // absent.
        assertArrayEquals(new byte[]{4}, scm.GetFile(id("first")));
        assertFalse(scm.HasFile(id("second")));
        // Its log tells that it tried each file and reached the end.
        List<String> log = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UpdateSpeechCacheIntentService")) log.add(item.msg);
        // Passing the log as the message shows every entry if the check fails.
        assertTrue(log.toString(), log.containsAll(Arrays.asList("Error getting speech file for first (en-US)",
                "Error getting speech file for second (en-US)", "done")));
    }

    @Test
    public void serviceSavesTheFilesThatItDownloads() throws Exception {
        TukuWebServiceStub tuku = new TukuWebServiceStub();
        try {
            // The server holds hello at version 300, while the local copy is version 100 with
            // other bytes.
            tuku.putSpeechFile("hello", "en-US", new byte[]{7, 8, 9}, 300);
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString(
                    SettingsActivity.PREF_KEY_SERVER_ADDRESS, tuku.getAddress()).commit();
            scm.saveFile(id("hello"), new byte[]{1}, 100);
            SpeechCacheManager.SpeechCacheUpdatePlan plan = new SpeechCacheManager.SpeechCacheUpdatePlan(
                    Arrays.asList(id("hello")), Collections.<SpeechFileIdentifier>emptyList());

            Robolectric.buildIntentService(UpdateSpeechCacheIntentService.class).create().get()
                    .onHandleIntent(UpdateSpeechCacheIntentService.GetIntent(app, plan));
            // The downloaded bytes replace the local ones.
            assertArrayEquals(new byte[]{7, 8, 9}, scm.GetFile(id("hello")));
        } finally {
            // Stopping in finally frees the server even when an assertion fails.
            tuku.stop();
        }
    }

    @Test
    public void cacheTtsPlaysStoredFileAndReportsItsEnd() {
        // Every media source reports a length of 500 ms, so playback ends after 500 ms of looper
        // time.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(500, 0));
        scm.saveFile(id("hello"), new byte[]{5, 6}, 100);
        final List<Integer> completed = new ArrayList<>();
        CacheTextToSpeech tts = new CacheTextToSpeech(app, new TextToSpeech.UtterListener() {
            public void onTtsComplete(int uttId) { completed.add(uttId); }
            // Errors are recorded as the negated id, so a failure can never look like a
            // completion.
            public void onTtsError(int uttId, TextToSpeech.UtteranceError error) { completed.add(-uttId); }
        });
        // Only texts with a stored file for the locale can be uttered by this engine.
        assertTrue(tts.canUtterText("hello", Locale.US));
        assertFalse(tts.canUtterText("bye", Locale.US));

        tts.utter(null, 7, "hello", Locale.US);
        assertTrue(tts.isSpeaking());
        // Advancing the main looper by the media length plays the file to its end, and completion
        // is reported once with id 7.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertFalse(tts.isSpeaking());
        assertEquals(Arrays.asList(7), completed);
    }
}

/*
 * Tests of the speech engines: the engine TextToSpeechFactory builds over the platform
 * TextToSpeech, FallbackTextToSpeech over a cache engine and that one, and the recognizer engine
 * from SpeechToTextFactory. The class runs with the PhoneTextToSpeech shadow so the platform
 * engine reports the language it was set to. Both listeners append to one list of events, so each
 * test checks the exact order of callbacks.
 */
package com.seltevo.tukuoroclient;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.seltevo.tukuoroclient.SpeechCache.CacheTextToSpeech;
import com.seltevo.tukuoroclient.SpeechCache.SpeechCacheManager;
import com.seltevo.tukuoroclient.SpeechCache.SpeechFileIdentifier;
import com.seltevo.tukuoroclient.SpeechToText.SpeechToText;
import com.seltevo.tukuoroclient.SpeechToText.SpeechToTextFactory;
import com.seltevo.tukuoroclient.TextToSpeech.FallbackTextToSpeech;
import com.seltevo.tukuoroclient.TextToSpeech.TextToSpeech;
import com.seltevo.tukuoroclient.TextToSpeech.TextToSpeechFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneTextToSpeech.class)
public class SpeechEnginesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by both listeners, so init, completion and error callbacks appear in the order they
     * happened.
     */
    private final List<String> events = new ArrayList<>();

    private final TextToSpeech.ActivityListener initListener = new TextToSpeech.ActivityListener() {
        public void onInitComplete(TextToSpeech tts) { events.add("init " + tts.getClass().getSimpleName()); }
        public void onInitError(TextToSpeech tts, TextToSpeech.InitError error) { events.add("error " + error); }
    };
    private final TextToSpeech.UtterListener utterListener = new TextToSpeech.UtterListener() {
        public void onTtsComplete(int uttId) { events.add("done " + uttId); }
        public void onTtsError(int uttId, TextToSpeech.UtteranceError error) { events.add("failed " + uttId); }
    };

    /** The phone's platform engine finishing its start with the given status. */
    private static android.speech.tts.TextToSpeech platformTtsInits(int status) {
        // The wrapper creates the platform engine during init, so this must be called after that
        // init and acts on the newest instance.
        android.speech.tts.TextToSpeech platform = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Calling the stored listener by hand stands in for the platform engine finishing its
        // start with the given status.
        shadowOf(platform).getOnInitListener().onInit(status);
        return platform;
    }

    @Test
    public void fallbackInitsOnceAllChildrenHaveAndSpeaksWithFirstChildThatCan() {
        // Locale.US is made available so the platform child can set its language.
        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(100, 0));
        // Only the text cached has a stored file, so only it can be played by the cache child.
        new SpeechCacheManager(app).saveFile(new SpeechFileIdentifier("cached", Locale.US), new byte[]{1}, 1);
        TextToSpeech google = new TextToSpeechFactory(app).GetTextToSpeech(Locale.US, utterListener);
        // The cache engine is listed first, so it speaks whenever it can and the platform engine
        // takes the rest.
        FallbackTextToSpeech fallback = new FallbackTextToSpeech(new CacheTextToSpeech(app, utterListener), google);

        fallback.init(initListener);
        // No init event yet, since the platform child has not finished starting.
        assertEquals(Arrays.asList(), events);
        android.speech.tts.TextToSpeech platform = platformTtsInits(android.speech.tts.TextToSpeech.SUCCESS);
        // A single init is reported for the fallback itself, not one for each child.
        assertEquals(Arrays.asList("init FallbackTextToSpeech"), events);

        fallback.utter(null, 1, "cached", Locale.US);
        assertNull(shadowOf(platform).getLastSpokenText());
        fallback.utter(null, 2, "not cached", Locale.US);
        assertEquals("not cached", shadowOf(platform).getLastSpokenText());
        AppStart.idleFor(100);
        // done 1 comes last because the cached file only ends once its 100 ms of media time have
        // passed.
        assertEquals(Arrays.asList("init FallbackTextToSpeech", "done 2", "done 1"), events);
    }

    @Test
    public void googleTtsReportsFailedInitAndUnavailableLanguage() {
        // A platform start that reports ERROR gives TtsInitError.
        new TextToSpeechFactory(app).GetTextToSpeech(Locale.US, utterListener).init(initListener);
        platformTtsInits(android.speech.tts.TextToSpeech.ERROR);
        // German was never made available, so even a successful start gives TtsLangNotAvailable.
        new TextToSpeechFactory(app).GetTextToSpeech(Locale.GERMANY, utterListener).init(initListener);
        platformTtsInits(android.speech.tts.TextToSpeech.SUCCESS);

        ShadowTextToSpeech.addLanguageAvailability(Locale.US);
        TextToSpeech english = new TextToSpeechFactory(app).GetTextToSpeech(Locale.US, utterListener);
        english.init(initListener);
        android.speech.tts.TextToSpeech platform = platformTtsInits(android.speech.tts.TextToSpeech.SUCCESS);
        // Asking the English engine to speak German fails with failed 3 and nothing reaches the
        // platform engine.
        english.utter(null, 3, "Hallo", Locale.GERMANY);
        AppStart.idleFor(100);
        assertNull(shadowOf(platform).getLastSpokenText());
        assertEquals(Arrays.asList("error TtsInitError", "error TtsLangNotAvailable", "init GoogleTextToSpeech", "failed 3"), events);
    }

    @Test
    public void googleSttMapsRecognizerErrorsAndHandsOnResults() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> heard = new ArrayList<>();
        final Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("lights on", "light son")));
        // An array lets the ready callback refer to the engine that the factory call is still
        // returning.
        final SpeechToText[] engine = new SpeechToText[1];
        // a caller that starts listening once the engine is ready, and a recognizer that answers at once
        engine[0] = new SpeechToTextFactory(activity).GetSpeechToText(Locale.US, new SpeechToText.Listener() {
            public void OnVoiceRecognitionResults(CharSequence[] transcripts) { heard.add(Arrays.toString(transcripts)); }
            public void OnVoiceRecognitionError(SpeechToText.Errors error) { heard.add(error.name()); }
        }, () -> {
            engine[0].Start();
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnReadyForSpeech(new Bundle());
            shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        });
        // Results arrive after the ready callback runs, so the test waits for the first entry.
        AppStart.waitFor(() -> !heard.isEmpty());
        SpeechToText stt = engine[0];
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Locale.US is sent to the recognizer as the bare language tag en.
        assertEquals("en", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        // Each code maps to one error name, in order: NetworkError, CouldNotRecognize,
        // NoSpeechInput, PermissionError, and Generic for a code outside those mapped.
        int[] codes = {SpeechRecognizer.ERROR_NETWORK_TIMEOUT, SpeechRecognizer.ERROR_NO_MATCH,
                SpeechRecognizer.ERROR_SPEECH_TIMEOUT, SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS, 99};
        for (int code : codes) {
            stt.Start();
            recognizer.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH); // while it sets up: ignored
            recognizer.triggerOnReadyForSpeech(new Bundle());
            // Only the first error after ready is reported; the ERROR_AUDIO after it adds no
            // entry.
            recognizer.triggerOnError(code);
            recognizer.triggerOnError(SpeechRecognizer.ERROR_AUDIO);
        }
        stt.Start();
        // Cancelling and then getting ERROR_CLIENT yields a single Cancelled entry.
        stt.cancel();
        recognizer.triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        stt.destroy();

        assertEquals(Arrays.asList("[lights on, light son]", "NetworkError", "CouldNotRecognize", "NoSpeechInput",
                "PermissionError", "Generic", "Cancelled"), heard);
    }
}

/*
 * End-to-end tests of the main screen's speech tab. Each test signs in through the authorization
 * stub, opens the main screen, then drives the platform TTS shadow and the speech recognizer by
 * hand: a tap on the microphone speaks a prompt, finishing that utterance opens the recognizer,
 * the heard phrase goes to the speech service stub, and a matched recipe is run on the
 * authorization stub and confirmed aloud and in a dialog. Both stubs are started before each test
 * with their addresses in preferences and stopped after it.
 */
package com.seltevo.tukuoroclient;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.seltevo.stubs.ConradConnectStub;
import com.seltevo.stubs.TukuWebServiceStub;
import com.seltevo.tukuoroclient.Main.MainSwipeActivity;
import com.seltevo.tukuoroclient.settings.Registry;
import com.seltevo.tukuoroclient.settings.SettingsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PhoneTextToSpeech.class)
public class SpeechTabTest {
    /**
     * The app may speak either phrase after a failure, so the tests accept both.
     */
    private static final List<String> ERROR_PHRASES = Arrays.asList("Sorry, I did not understand.", "Sorry, could you say that again?");
    private ConradConnectStub conradConnect;
    private TukuWebServiceStub speechService;
    private Application app;
    private MainSwipeActivity main;

    @Before
    public void openTheSpeechTab() throws Exception {
        conradConnect = SignInTest.startConradConnect();
        speechService = new TukuWebServiceStub();
        app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(SettingsActivity.PREF_KEY_SPEECH_SERVICE_ADDRESS, speechService.getAddress()).commit();
        // English and German are made available so the platform engine can speak in either
        // language.
        ShadowTextToSpeech.addLanguageAvailability(Locale.ENGLISH);
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
    }

    @After
    public void stopStandIns() {
        conradConnect.stop();
        speechService.stop();
    }

    private ShadowTextToSpeech openMain() throws Exception {
        // signIn returns the intent the callback started, which opens the main screen as after a
        // real sign-in.
        main = Robolectric.buildActivity(MainSwipeActivity.class, SignInTest.signIn()).setup().get();
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The engine created by the main screen must report success before the app speaks through
        // it.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    private void tapMicrophone() {
        main.findViewById(R.id.button_start).performClick();
        // Idling lets work posted by the click run, such as speaking the prompt.
        AppStart.idleFor(0);
    }

    /** The engine finishes the utterance that it was given. */
    private void finishUtterance(ShadowTextToSpeech tts) {
        tts.getUtteranceProgressListener().onDone("0");
        // Idling lets the app react to the finished prompt, for example by opening the recognizer.
        AppStart.idleFor(0);
    }

    /** The recognizer, once it has opened the microphone. */
    private void hear(String phrase) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Collections.singletonList(phrase)));
        recognizer().triggerOnResults(results);
    }

    private ShadowSpeechRecognizer recognizer() {
        ShadowSpeechRecognizer recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        // Ready is signalled first, since errors reported before it are ignored, as
        // SpeechEnginesTest shows.
        recognizer.triggerOnReadyForSpeech(new Bundle());
        return recognizer;
    }

    @Test
    public void withoutRecordAudioNothingIsSpokenUntilItIsGranted() throws Exception {
        // Without RECORD_AUDIO the tap only leads to a permission request, not to the prompt.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowTextToSpeech tts = openMain();
        tapMicrophone();
        assertNull(tts.getLastSpokenText());

        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        String[] permissions = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        // Answers the app's own last request with its request code and permissions.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, permissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        AppStart.idleFor(0);
        assertEquals("Which recipe should I run?", tts.getLastSpokenText());
    }

    @Test
    public void phraseNamingARecipeRunsItAndOneNamingNoneSpeaksAnErrorPhrase() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowTextToSpeech tts = openMain();
        tapMicrophone();
        assertEquals("Which recipe should I run?", tts.getLastSpokenText());
        finishUtterance(tts);
        // Extra words and upper case around lights off still match a recipe, which the stub
        // records as run 2.
        hear("please switch the LIGHTS OFF now");
        AppStart.waitFor(() -> "recipe executed".equals(tts.getLastSpokenText()));
        assertEquals("recipe executed", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertEquals(Collections.singletonList("2"), conradConnect.getRuns());
        // The speech service receives the app's installation id as the device id.
        assertEquals(Collections.singletonList(new Registry(app).getOrCreateInstallationId()), speechService.getDeviceIds());
        finishUtterance(tts);

        tapMicrophone();
        finishUtterance(tts);
        hear("open the garage");
        AppStart.waitFor(() -> ERROR_PHRASES.contains(tts.getLastSpokenText()));
        // The phrase naming no recipe runs nothing more.
        assertEquals(Collections.singletonList("2"), conradConnect.getRuns());
    }

    @Test
    public void recognitionErrorAndUnreachableServiceSpeakAnErrorPhrase() throws Exception {
        // Stopping the speech service makes the request for the heard phrase fail.
        speechService.stop();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowTextToSpeech tts = openMain();
        tapMicrophone();
        finishUtterance(tts);
        Intent asked = recognizer().getLastRecognizerIntent();
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH + " en", asked.getAction() + " " + asked.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        // A recognition error gives an error phrase at once, without any service call.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertTrue(ERROR_PHRASES.contains(tts.getLastSpokenText()));
        finishUtterance(tts);

        // Clearing the last spoken text makes the wait below match only a newly spoken error
        // phrase.
        tts.clearLastSpokenText();
        tapMicrophone();
        finishUtterance(tts);
        hear("lights on");
        AppStart.waitFor(() -> ERROR_PHRASES.contains(tts.getLastSpokenText()));
        // With the service down no recipe is run.
        assertEquals(Collections.emptyList(), conradConnect.getRuns());
    }

    @Test
    public void germanGivesTheGermanPrompt() throws Exception {
        // Setting the STT language to de switches both the spoken prompt and the dialog text to
        // German.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(SettingsActivity.PREF_KEY_STT_LANG, "de").commit();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        ShadowTextToSpeech tts = openMain();
        tapMicrophone();
        assertEquals("Welches Rezept soll ich ausführen?", tts.getLastSpokenText());
        assertEquals("Welches Rezept soll ich ausführen?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
    }
}

/*
 * Runs Android's SpeechRecognizer for one locale and turns its callbacks into the Listener's
 * result and error calls. The constructor creates the recognizer and, once per process, asks the
 * installed recognizer for its supported languages by ordered broadcast. init posts the
 * recognition listener to the main thread. Start then begins a session whose flags decide which
 * callbacks reach the Listener, and cancel, stopListening and destroy end it. At most one error is
 * reported per session, and a cancelled session ends with Errors.Cancelled.
 */
package com.seltevo.tukuoroclient.SpeechToText;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

/**
 * Implementation for the SpeechToText using the google engine.
 */
public class GoogleSpeechToText extends SpeechToText {
    /**
     * Static so the language list is requested only once and shared by all instances; it fills in
     * asynchronously when the broadcast result arrives.
     */
    private static HashSet<String> supportedLanguages;
    private SpeechRecognizer speechRecognizer;
    private boolean isRecording;
    private Locale locale;
    /**
     * Set by cancel, so any late result or error is turned into Errors.Cancelled.
     */
    private boolean cancelled;
    /**
     * Guards against a second onError in the same session; startInternal resets it.
     */
    private boolean errorReported;
    private Context context;
    /**
     * True from startInternal until onReadyForSpeech; during that window a no-match error is
     * ignored.
     */
    private boolean performingSpeechSetup = false;

    GoogleSpeechToText(Context context) {
        this.context = context;
        this.speechRecognizer = SpeechRecognizer.createSpeechRecognizer(context); //needs to be invoked on the ui thread
        initSupportedLangsList();
    }

    @Override
    public SpeechToTextEngineType getEngineType() {
        return SpeechToTextEngineType.Google;
    }

    @Override
    public void init(final Listener listener, Locale locale) {

        this.locale = locale;

        // Registering the listener is posted to the main looper, so init may be called from a
        // background thread while the recognizer is still touched only on the main thread.
        Handler mainHandler = new Handler(context.getMainLooper());

        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                speechRecognizer.setRecognitionListener(new RecognitionListener() {


                    @Override
                    public void onReadyForSpeech(Bundle bundle) {
                        // The recognizer is now listening, so later no-match errors count as real
                        // failures.
                        performingSpeechSetup = false;
                    }

                    @Override
                    public void onBeginningOfSpeech() {

                    }

                    @Override
                    public void onRmsChanged(float v) {

                    }

                    @Override
                    public void onBufferReceived(byte[] bytes) {

                    }

                    @Override
                    public void onEndOfSpeech() {

                    }

                    @Override
                    public void onError(int errorCode) {

                        if (performingSpeechSetup && errorCode == SpeechRecognizer.ERROR_NO_MATCH)
                            return; //ignore "no match" reported while the recognizer is still being set up

                        // Every error other than the setup no-match ends recording, even one that
                        // is not reported.
                        isRecording = false;
                        if (errorReported)
                            return;

                        errorReported = true;

                        // After cancel, the error code is ignored and the Listener gets Cancelled
                        // instead.
                        if (cancelled) {
                            listener.OnVoiceRecognitionError(Errors.Cancelled);
                            return;
                        }
                        logger.error("Error %d", errorCode);
                        Errors e;
                        // Both network codes become NetworkError; codes not listed here fall back
                        // to Generic.
                        switch (errorCode) {
                            case SpeechRecognizer.ERROR_AUDIO:
                                e = Errors.AudioError;
                                break;
                            case SpeechRecognizer.ERROR_CLIENT:
                                e = Errors.GenericClientError;
                                break;
                            case SpeechRecognizer.ERROR_NETWORK:
                                e = Errors.NetworkError;
                                break;
                            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                                e = Errors.NetworkError;
                                break;
                            case SpeechRecognizer.ERROR_NO_MATCH:
                                e = Errors.CouldNotRecognize;
                                break;
                            case SpeechRecognizer.ERROR_SERVER:
                                e = Errors.GenericServerError;
                                break;
                            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                                e = Errors.NoSpeechInput;
                                break;
                            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                                e = Errors.PermissionError;
                                break;
                            default:
                                e = Errors.Generic;
                        }
                        listener.OnVoiceRecognitionError(e);
                    }

                    @Override
                    public void onResults(Bundle bundle) {
                        // Clears isRecording so getIsRecording is false once any outcome arrives,
                        // cancelled or not.
                        isRecording = false;
                        if (cancelled) {
                            logger.debug("got results, but cancelled");
                            listener.OnVoiceRecognitionError(Errors.Cancelled);
                            return;
                        }

                        // A missing list counts as not recognized, while an empty list is passed
                        // on as an empty array.
                        ArrayList<String> res = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
                        if (res == null) {
                            logger.debug("got results, but it's empty");
                            listener.OnVoiceRecognitionError(Errors.CouldNotRecognize);
                        } else {
                            logger.debug("got results");
                            listener.OnVoiceRecognitionResults(res.toArray(new CharSequence[res.size()]));
                        }
                    }

                    @Override
                    public void onPartialResults(Bundle bundle) {

                    }

                    @Override
                    public void onEvent(int i, Bundle bundle) {

                    }
                });
            }
        };

        mainHandler.post(myRunnable);

    }

    private void initSupportedLangsList() {
        if (supportedLanguages == null) {
            supportedLanguages = new HashSet<String>();
            Intent detailsIntent = new Intent(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS);

            // The ordered broadcast ends with this receiver, which reads the list from the result
            // extras that the recognizer filled in.
            context.sendOrderedBroadcast(detailsIntent, null,
                    new BroadcastReceiver() {

                        @Override
                        public void onReceive(Context context, Intent intent) {
                            Bundle results = getResultExtras(true);
                            if (results.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
                                ArrayList<String> strs = results.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
                                if (strs != null)
                                    supportedLanguages.addAll(strs);
                            }
                        }
                    }, null, Activity.RESULT_OK, null, null);
        }
    }

    @Override
    public boolean getIsRecording() {
        return isRecording;
    }

    @Override
    protected void startInternal() {
        // Each session starts with all flags reset, so a previous cancel or error does not affect
        // it.
        cancelled = false;
        this.isRecording = true;
        errorReported = false;
        performingSpeechSetup = true;
        logger.debug("start recording");
        // Only the language part of the locale is sent; for example, Locale("de","AT") yields
        // "de".
        speechRecognizer.startListening(getSttIntent(this.locale.getLanguage()));
    }

    public void stopListening() {
        if (speechRecognizer != null) {
            speechRecognizer.stopListening();
        }
    }

    public void cancel() {
        logger.debug("cancelled");
        if (speechRecognizer != null) {
            speechRecognizer.cancel();
        }
        // The flag is set after cancelling the recognizer; callbacks arriving afterwards report
        // Cancelled.
        cancelled = true;
    }

    public void destroy() {
        if (speechRecognizer != null) {
            // The listener is detached first so no callback fires during teardown; the null field
            // then makes later stopListening and cancel calls skip the recognizer.
            speechRecognizer.setRecognitionListener(null);
            speechRecognizer.stopListening();
            speechRecognizer.destroy();
            speechRecognizer = null;
        }
    }

    private Intent getSttIntent(String langTag) {
        Intent sttIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        sttIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, langTag);

        // Requests free-form recognition and names this app as the caller.
        sttIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        sttIntent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE,
                context.getPackageName());
        return sttIntent;
    }
}

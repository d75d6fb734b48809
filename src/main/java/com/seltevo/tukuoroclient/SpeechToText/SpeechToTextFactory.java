package com.seltevo.tukuoroclient.SpeechToText;

import android.app.Activity;
import android.os.AsyncTask;

import com.seltevo.tukuoroclient.settings.SettingsAccess;

import java.util.Locale;

/**
 * Speech to Text engine factory.
 */
public class SpeechToTextFactory {
    private final Activity activity;
    SettingsAccess settingsAccess;

    public SpeechToTextFactory(Activity activity) {
        this.activity = activity;
        settingsAccess = new SettingsAccess(activity);
    }


    /**
     * Create a Google speech to text engine and initialize it in the background.
     */
    public SpeechToText GetSpeechToText(final Locale locale, final SpeechToText.Listener listener, final EngineReadyListener engineReadyListener) throws Exception {

        final SpeechToText engine = new GoogleSpeechToText(activity); //this should be called on the ui thread!! engine constructor creates the speech recognizer

        // init runs on a background thread and posts listener registration to the main thread.
        // engineReady is posted after it, so it runs on the main thread once the listener is set.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                engine.init(listener, locale);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        engineReadyListener.engineReady();
                    }
                });
            }
        });

        return engine;

    }

    /**
     * Notified once the engine has been initialized.
     */
    public interface EngineReadyListener {
        void engineReady();
    }
}

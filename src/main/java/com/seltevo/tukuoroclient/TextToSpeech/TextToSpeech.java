/*
 * Contract for speech engines: init starts the engine and reports through ActivityListener, and
 * utter speaks text, reporting through UtterListener. The interface also offers a language check,
 * a speaking status, cancel and destroy.
 */
package com.seltevo.tukuoroclient.TextToSpeech;

import android.app.Activity;

import java.util.Locale;

public interface TextToSpeech {

    public interface UtterListener {
        void onTtsComplete(int uttId);

        void onTtsError(int uttId, UtteranceError error);
    }

    public interface ActivityListener {
        void onInitComplete(TextToSpeech tts);
        void onInitError(TextToSpeech tts, InitError initError);
    }

    enum InitError {
        TtsNotAvailable,
        TtsLangNotAvailable,
        TtsInitError
    }

    enum UtteranceError {
        PreviousUtteranceNotComplete,
        GenericUtteranceError,
        LangNotAvailable
    }

    void init(ActivityListener activityListener);

    boolean canUtterText(CharSequence text, Locale lang);

    /**
     * The caller picks the id, and UtterListener callbacks echo it so results can be matched to
     * requests.
     */
    void utter(Activity activity, int id, CharSequence text, Locale lang);

    boolean isSpeaking();

    void cancel();

    void destroy();
}

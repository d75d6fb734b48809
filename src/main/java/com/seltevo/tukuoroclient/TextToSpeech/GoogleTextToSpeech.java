/*
 * Adapts the Android platform speech engine to the app's TextToSpeech contract. init creates the
 * platform engine. When it reports, init checks the status and whether the constructor's locale is
 * available, selects that locale, and installs a progress listener that turns string utterance ids
 * back into ints for the UtterListener. utter switches language when needed, or reports
 * LangNotAvailable, then speaks. canUtterText, utter and isSpeaking use the engine without null
 * checks, so init must have been called first; cancel and destroy accept a missing engine.
 */
package com.seltevo.tukuoroclient.TextToSpeech;

import android.app.Activity;
import android.content.Context;
import android.speech.tts.UtteranceProgressListener;

import com.seltevo.common.TukuLogger;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;

/**
 * Wraps the Android platform TTS engine.
 */
public class GoogleTextToSpeech implements TextToSpeech {

    private Locale locale;
    private android.speech.tts.TextToSpeech textToSpeech;
    private TextToSpeech.UtterListener utterListener;
    private final Context context;
    /**
     * isLanguageAvailable results counted as usable; the negative codes LANG_MISSING_DATA and
     * LANG_NOT_SUPPORTED are not in the set.
     */
    private static HashSet<Integer> LangAvailableCode = new HashSet<Integer>(Arrays.asList(android.speech.tts.TextToSpeech.LANG_AVAILABLE, android.speech.tts.TextToSpeech.LANG_COUNTRY_AVAILABLE, android.speech.tts.TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE));

    private TukuLogger logger = new TukuLogger(this);

    public GoogleTextToSpeech(Context context, Locale locale, UtterListener utterListener) {
        this.context = context;
        this.locale = locale;
        this.utterListener = utterListener;
    }

    @Override
    public void init(final ActivityListener activityListener) {
        // The constructor returns at once; onInit runs later, when the platform engine has
        // finished starting.
        textToSpeech = new android.speech.tts.TextToSpeech(context, new android.speech.tts.TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status != android.speech.tts.TextToSpeech.SUCCESS) {
                    activityListener.onInitError(GoogleTextToSpeech.this, InitError.TtsInitError);
                    return;
                }

                int langAvailabilityCode = textToSpeech.isLanguageAvailable(locale);

                // Example: a locale that yields LANG_MISSING_DATA ends init with
                // TtsLangNotAvailable before the language is set or the progress listener is
                // installed.
                if (!LangAvailableCode.contains(langAvailabilityCode)) {
                    activityListener.onInitError(GoogleTextToSpeech.this, InitError.TtsLangNotAvailable);
                    return;
                }

                textToSpeech.setLanguage(locale);

                // Callback ids are the strings set in utter, so parseInt recovers the caller's int
                // id.
                textToSpeech.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                    @Override
                    public void onStart(String s) {

                    }

                    @Override
                    public void onDone(String s) {
                        // Null check because destroy clears utterListener while callbacks may
                        // still arrive.
                        if (utterListener != null)
                            utterListener.onTtsComplete(Integer.parseInt(s));
                    }

                    @Override
                    public void onError(String s) {
                        if (utterListener != null)
                            utterListener.onTtsError(Integer.parseInt(s), UtteranceError.GenericUtteranceError);
                    }
                });

                activityListener.onInitComplete(GoogleTextToSpeech.this);
            }
        });
    }

    @Override
    public boolean canUtterText(CharSequence text, Locale lang) {
        int langAvailability = textToSpeech.isLanguageAvailable(lang);
        return LangAvailableCode.contains(langAvailability);
    }

    @Override
    public void utter(Activity activity, final int id, CharSequence text, Locale lang) {
        logger.debug("speaking: id=%s, text=%s", id, text);

        // The language is switched only when it differs from the requested one, so repeated calls
        // in one language skip the availability check.
        Locale currentLang = textToSpeech.getLanguage();

        if (!currentLang.equals(lang)) {
            int langAvailability = textToSpeech.isLanguageAvailable(lang);

            if (LangAvailableCode.contains(langAvailability)) {
                textToSpeech.setLanguage(lang);
                logger.debug("changed lang from %s to %s", currentLang, lang);
            } else {
                logger.debug("lang $%s not available: ", currentLang, langAvailability);
                if (utterListener != null)
                    utterListener.onTtsError(id, UtteranceError.LangNotAvailable);
                return;
            }
        }

        // QUEUE_FLUSH drops anything queued or playing. Example: id 7 is sent as "7" and returns
        // as 7 in onDone or onError.
        textToSpeech.speak(text.toString(), android.speech.tts.TextToSpeech.QUEUE_FLUSH, new HashMap<String, String>() {{
            put(android.speech.tts.TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, Integer.toString(id));
        }});
    }

    @Override
    public boolean isSpeaking() {
        return textToSpeech.isSpeaking();
    }

    @Override
    public void cancel() {
        if (textToSpeech != null)
            textToSpeech.stop();
    }

    /**
     * The listener is cleared before stop and shutdown, so callbacks caused by stopping are
     * ignored.
     */
    @Override
    public void destroy() {
        utterListener = null;

        if (textToSpeech != null) {
            textToSpeech.setOnUtteranceProgressListener(null);
            textToSpeech.stop();
            textToSpeech.shutdown();
        }
    }
}

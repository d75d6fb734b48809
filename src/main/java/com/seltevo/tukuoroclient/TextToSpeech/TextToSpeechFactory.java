/*
 * Creates speech engines for callers. GetTextToSpeech returns a new GoogleTextToSpeech for the
 * given locale and listener on every call, and the caller must still call init on it.
 */
package com.seltevo.tukuoroclient.TextToSpeech;

import android.content.Context;

import com.seltevo.tukuoroclient.settings.SettingsAccess;

import java.util.Locale;

public class TextToSpeechFactory {

    private final SettingsAccess settingsAccess;
    private final Context context;

    public TextToSpeechFactory(Context context) {
        settingsAccess = new SettingsAccess(context);
        this.context = context;
    }

    public TextToSpeech GetTextToSpeech(Locale locale, TextToSpeech.UtterListener utterListener) {
        return new GoogleTextToSpeech(context, locale, utterListener);
    }
}

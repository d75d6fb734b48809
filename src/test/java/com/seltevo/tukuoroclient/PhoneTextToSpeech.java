package com.seltevo.tukuoroclient;

import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.Locale;

/** The phone's TTS engine: it also tells the language that it was set to, as a phone does. */
@Implements(TextToSpeech.class)
public class PhoneTextToSpeech extends ShadowTextToSpeech {
    @Implementation
    protected Locale getLanguage() {
        return getCurrentLanguage();
    }
}

/*
 * Lists the selectable speech engine kinds, each holding the string resource id of its display
 * name.
 */
package com.seltevo.tukuoroclient.TextToSpeech;

import com.seltevo.tukuoroclient.R;

public enum TextToSpeechEngineType {
    Google(R.string.tts_name_google),
    Nuance(R.string.tts_name_nuance),
    Auto(R.string.tts_name_auto);

    public int nameResource;

    TextToSpeechEngineType(int nameResource) {
        this.nameResource = nameResource;
    }
}

/*
 * Lists the selectable speech-to-text engines, each with a display-name string resource, a server
 * identifier string and an enabled flag.
 */
package com.seltevo.tukuoroclient.SpeechToText;

import com.seltevo.tukuoroclient.R;

/**
 * An enum to enumerate the different SpeechToText engines, that can be used to do STT.
 */
public enum SpeechToTextEngineType {
    /**
     * Three of the six engines are enabled: Google, Nuance and Auto.
     */
    Google(R.string.stt_name_google, "google", true),
    Nuance(R.string.stt_name_nuance, "nuance", true),
    Att(R.string.stt_name_att, "att", false),
    ISpeech(R.string.stt_name_ispeech, "ispeech", false),
    Auto(R.string.stt_name_auto, "auto", true),
    Watson(R.string.stt_name_watson, "watson", false);

    public final Boolean enabled;
    public final String serverIdentifier;
    public final int displayName;

    SpeechToTextEngineType(int displayName, String serverIdentifier, Boolean enabled) {
        this.displayName = displayName;
        this.serverIdentifier = serverIdentifier;
        this.enabled = enabled;
    }
}

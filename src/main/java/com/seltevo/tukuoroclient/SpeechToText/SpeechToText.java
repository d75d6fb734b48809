/*
 * Abstract base for speech-to-text engines: callers create an engine, call init with a Listener
 * and a locale, then call Start, and receive either transcripts or an Errors value through the
 * Listener.
 */
package com.seltevo.tukuoroclient.SpeechToText;

import com.seltevo.common.TukuLogger;

import java.util.Locale;

/**
 * Base class for all the Speech to Text engines.
 */
public abstract class SpeechToText {

    protected final TukuLogger logger = new TukuLogger(this);

    public abstract SpeechToTextEngineType getEngineType();

    public abstract void init(Listener listener, Locale lang);

    public abstract boolean getIsRecording();

    /**
     * Public entry point; subclasses put their start logic in startInternal.
     */
    public void Start() {
        startInternal();
    }

    protected abstract void startInternal();

    public abstract void stopListening();

    public abstract void cancel();

    public abstract void destroy();

    /**
     * Errors which can occur during the speech recognition
     */
    public enum Errors {
        Generic,
        PermissionError,
        GenericClientError,
        AudioError,
        NetworkError,
        GenericServerError,
        NoSpeechInput,
        CouldNotRecognize,
        Cancelled
    }

    public interface Listener {
        /**
         * Transcripts come in the engine's own order; the Google engine passes its result list
         * through unchanged.
         */
        void OnVoiceRecognitionResults(CharSequence[] transcripts);

        void OnVoiceRecognitionError(Errors errorEnum);
    }
}

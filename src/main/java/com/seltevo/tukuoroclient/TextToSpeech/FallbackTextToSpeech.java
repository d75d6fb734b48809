/*
 * Combines an ordered array of child speech engines into one engine. init starts every child and
 * stores each child's result in a map. Once every child has reported, it signals success if at
 * least one child succeeded, and TtsInitError otherwise. Each utter picks the first child whose
 * canUtterText accepts the language, or the first child as a default, and records it as
 * activeChild; isSpeaking and cancel act on activeChild. destroy tears down every child.
 */
package com.seltevo.tukuoroclient.TextToSpeech;

import android.app.Activity;

import com.seltevo.common.TukuLogger;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Utilizes a pre-defined list of 'children' TTS engines to do its things.
 * The 'best' child that knows the language will be chosen to utter the text.
 */
public class FallbackTextToSpeech implements TextToSpeech {

    /**
     * Order sets preference, since earlier children win in getBestChild; utter needs at least one
     * child, because the default is children[0].
     */
    private final TextToSpeech[] children;
    /**
     * Keyed by child instance; the synchronized block keeps each put and the completeness check
     * together.
     */
    private final Map<TextToSpeech, TtsInitResult> initResults = new HashMap<TextToSpeech, TtsInitResult>();
    /**
     * Null until the first utter, so isSpeaking returns false and cancel does nothing before then.
     */
    private TextToSpeech activeChild;

    TukuLogger logger = new TukuLogger(this);

    public FallbackTextToSpeech(TextToSpeech... children) {
        this.children = children;
    }

    @Override
    public void init(final ActivityListener activityListener) {
        // Children may report in any order; each report goes through handleInitResult.
        for (TextToSpeech child : children) {
            child.init(new ActivityListener() {
                @Override
                public void onInitComplete(TextToSpeech tts) {
                    handleInitResult(tts, new TtsInitResult(true, InitError.TtsInitError), activityListener);
                }

                @Override
                public void onInitError(TextToSpeech tts, InitError initError) {
                    logger.error("Error initing child %s: %s", tts.getClass().getSimpleName(), initError.name());
                    handleInitResult(tts, new TtsInitResult(false, initError), activityListener);
                }
            });
        }
    }

    /**
     * Example with two children: the first reports an error, the map holds one entry and the
     * method returns; the second succeeds, the map is full, anySuccess is true and
     * onInitComplete(this) fires.
     */
    private void handleInitResult(final TextToSpeech tts, final TtsInitResult result, final ActivityListener activityListener) {
        synchronized (initResults) {
            initResults.put(tts, result);

            for (TextToSpeech child : children) {
                // Returns early until every child has a stored result; after that, any repeated
                // report from a child fires the listener again.
                if (!initResults.containsKey(child)) return;
            }
        }

        boolean anySuccess = false;
        for (TextToSpeech child : children) {
            if (initResults.get(child).success) {
                anySuccess = true;
                break;
            }
        }

        if (anySuccess) {
            activityListener.onInitComplete(this);
        } else {
            activityListener.onInitError(this, InitError.TtsInitError);
        }
    }

    @Override
    public boolean canUtterText(CharSequence text, Locale lang) {
        // Returns false for any input.
        return false;
    }

    private TextToSpeech getBestChild(CharSequence text, Locale lang) {
        for (TextToSpeech child : children) {
            if (child.canUtterText(text, lang)) return child;
        }

        logger.warning("No child engine found for language '%s', returning default", lang.toString());

        // Throws ArrayIndexOutOfBoundsException if the constructor was given no children.
        return children[0];
    }

    @Override
    public void utter(Activity activity, int uttId, CharSequence text, Locale lang) {
        // Replaces activeChild on each call without cancelling the previous child.
        activeChild = getBestChild(text, lang);
        activeChild.utter(activity, uttId, text, lang);
    }

    @Override
    public boolean isSpeaking() {
        return (activeChild != null) && activeChild.isSpeaking();
    }

    @Override
    public void cancel() {
        if (activeChild != null) activeChild.cancel();
    }

    @Override
    public void destroy() {
        for (TextToSpeech child : children) {
            try {
                // Catches Throwable so one failing child cannot stop the remaining children from
                // being destroyed.
                child.destroy();
            } catch (Throwable tr) {
                logger.error(tr, "error when destroying child TTS %s", child.getClass().getSimpleName());
            }
        }
    }

    static class TtsInitResult {
        boolean success;
        InitError error;

        TtsInitResult(boolean success, InitError error) {
            this.success = success;
            this.error = error;
        }
    }
}

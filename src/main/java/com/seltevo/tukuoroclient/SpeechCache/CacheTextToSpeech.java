/*
 * Plays cached speech audio instead of synthesizing it: canUtterText asks the cache whether a clip
 * exists for the text and locale, and utter writes the stored bytes to a temporary file and plays
 * it on one shared MediaPlayer. Player callbacks report to the UtterListener under the id of the
 * latest utter call, unless cancel came after it. destroy releases the player for good.
 */
package com.seltevo.tukuoroclient.SpeechCache;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;

import com.seltevo.common.TukuLogger;
import com.seltevo.tukuoroclient.TextToSpeech.TextToSpeech;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Locale;

public class CacheTextToSpeech implements com.seltevo.tukuoroclient.TextToSpeech.TextToSpeech {

    private final MediaPlayer mediaPlayer = new MediaPlayer();
    private final UtterListener utterListener;
    private final SpeechCacheManager scm;
    private final TukuLogger logger = new TukuLogger(this);

    /**
     * Set by cancel and cleared by each utter; while it is set, the player callbacks stay silent,
     * so a stopped clip reports neither completion nor error.
     */
    private boolean cancelRequested;
    /**
     * Id of the latest utterance; the player callbacks read it, so a new utter call sends any
     * later callback to the new id.
     */
    private int uttId;
    public CacheTextToSpeech(Context activity, UtterListener utterListener) {
        this.utterListener = utterListener;
        this.scm = new SpeechCacheManager(activity);
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (!cancelRequested) {
                    utterListener.onTtsComplete(uttId);
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (!cancelRequested) {
                    utterListener.onTtsError(uttId, UtteranceError.GenericUtteranceError);
                }
                // Returning true marks the error as handled, so MediaPlayer does not also fire the
                // completion listener and the listener hears only one outcome.
                return true;
            }
        });
    }

    @Override
    public void init(ActivityListener activityListener) {
        activityListener.onInitComplete(this);
    }

    @Override
    public boolean canUtterText(CharSequence text, Locale locale) {
        return this.scm.HasFile(new SpeechFileIdentifier(text, locale));
    }

    @Override
    public void utter(Activity activity, int id, CharSequence text, Locale lang) {
        UtteranceError error = UtteranceError.GenericUtteranceError;
        this.cancelRequested = false;
        this.uttId = id;
        byte[] ba = this.scm.GetFile(new SpeechFileIdentifier(text, lang));
        logger.info("Uttering from cache: %s (%s)", text, lang);
        File tempMp3 = null;
        boolean hadError = false;
        try {
            tempMp3 = File.createTempFile("speech", "mp3");
            FileOutputStream fos = new FileOutputStream(tempMp3);
            fos.write(ba);
            fos.close();

            // The player must be back in its idle state before setDataSource is accepted, so reset
            // runs before every new clip.
            this.mediaPlayer.reset();
            FileInputStream fis = new FileInputStream(tempMp3);
            this.mediaPlayer.setDataSource(fis.getFD());
            fis.close();
            this.mediaPlayer.prepare();
            this.mediaPlayer.start();
        } catch (Throwable ex) {
            logger.error(ex, "utterance error");
            hadError = true;
            error = UtteranceError.GenericUtteranceError;
        } finally {
            // The temporary file is removed whether playback started or failed, and any exception
            // from writing, preparing or starting is reported once under the caller's id.
            if (tempMp3 != null)
                tempMp3.delete();
            if (hadError)
                this.utterListener.onTtsError(id, error);
        }
    }

    @Override
    public boolean isSpeaking() {
        return this.mediaPlayer.isPlaying();
    }

    @Override
    public void destroy() {
        this.mediaPlayer.release();
    }

    @Override
    public void cancel() {
        this.cancelRequested = true;
        if (this.mediaPlayer != null)
            this.mediaPlayer.stop();
    }
}

/*
 * Background worker that carries out a speech cache update plan: it deletes the clips listed for
 * removal, then downloads each clip listed for update from the server and stores it. IntentService
 * runs each request on one worker thread in turn. A plan with nothing in either list returns
 * before any proxy or repository is created.
 */
package com.seltevo.tukuoroclient.SpeechCache;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.seltevo.common.LanguageUtils;
import com.seltevo.common.TukuLogger;
import com.seltevo.tukuoroclient.TukuProxy.TukuServiceProxy;
import com.seltevo.tukuoroclient.TukuProxy.TukuServiceProxyFactory;
import com.seltevo.tukuoroclient.settings.SettingsAccess;

public class UpdateSpeechCacheIntentService extends IntentService {

    /**
     * Shared stop flag checked before each delete, before each download and after each download;
     * setting it true ends the current run, and each new run resets it to false.
     */
    public static boolean Cancel;
    TukuLogger logger = new TukuLogger(this);

    public UpdateSpeechCacheIntentService() {
        super("UpdateSpeechCacheIntentService");
    }

    /**
     * Packs the plan as the "updatePlan" extra that onHandleIntent reads back.
     */
    public static Intent GetIntent(Context context, SpeechCacheManager.SpeechCacheUpdatePlan updatePlan){
        return new Intent(context, UpdateSpeechCacheIntentService.class)
                .putExtra("updatePlan", updatePlan);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        Cancel = false;
        SpeechCacheManager.SpeechCacheUpdatePlan plan = (SpeechCacheManager.SpeechCacheUpdatePlan) intent.getSerializableExtra("updatePlan");
        if (plan.fieldsToUpdate.size() == 0 && plan.fieldsToDelete.size() == 0)
            return;
        logger.info("updating speech cache: %d files to update, %d files to delete", plan.fieldsToUpdate.size(), plan.fieldsToDelete.size());
        SpeechCacheManager scm = new SpeechCacheManager(getApplicationContext());
        SettingsAccess settings = new SettingsAccess(getApplicationContext());
        TukuServiceProxy proxy = new TukuServiceProxyFactory().GetProxy(getApplicationContext(), settings.getServerAddress());
        for (SpeechFileIdentifier sfi : plan.fieldsToDelete) {
            if (Cancel)
                return;
            logger.info("deleting %s (%s)...", sfi.text, sfi.langStr);
            scm.deleteFile(sfi);
        }
        for (SpeechFileIdentifier sfi : plan.fieldsToUpdate) {
            if (Cancel)
                return;
            logger.info("updating %s (%s)", sfi.text, LanguageUtils.localeTo4LetterCode(sfi.lang));
            TukuServiceProxy.SpeechCacheEntry cacheEntry = null;
            try {
                // A failed download is only logged, so one bad clip leaves the rest of the loop
                // running.
                cacheEntry = proxy.getSpeechFile(sfi.text, sfi.lang);
            } catch (Throwable tr) {
                logger.error(tr, "Error getting speech file for %s (%s)", sfi.text, LanguageUtils.localeTo4LetterCode(sfi.lang));
            }
            if (Cancel)
                return;
            // Only a non-empty file is saved; a null entry or zero-length bytes leave any existing
            // clip untouched.
            if (cacheEntry != null && cacheEntry.file.length > 0)
                scm.saveFile(sfi, cacheEntry.file, cacheEntry.updateTime);
            else
                logger.info("no data for %s (%s)", sfi.text, LanguageUtils.localeTo4LetterCode(sfi.lang));
        }
        logger.info("done");
    }
}

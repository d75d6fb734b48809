/*
 * Decides which cached speech clips to download or drop, and wraps the repository that stores
 * them. getFilesToUpdate compares the fields of the current layouts with what the repository holds
 * and returns a serializable plan. The other methods read, replace or remove single clips keyed by
 * text and six-letter language code.
 */
package com.seltevo.tukuoroclient.SpeechCache;

import android.content.Context;

import com.seltevo.common.LanguageUtils;
import com.seltevo.tukuoroclient.DAL.SpeechCacheRepository;
import com.seltevo.tukuoroclient.DAL.SpeechFileData;
import com.seltevo.tukuoroclient.TukuProxy.FieldsLayout;
import com.seltevo.tukuoroclient.TukuProxy.ProxyDialogField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SpeechCacheManager {

    private final SpeechCacheRepository repo;
    public SpeechCacheManager(Context ctx){
        this.repo = new SpeechCacheRepository(ctx);
    }


    public SpeechCacheUpdatePlan getFilesToUpdate(FieldsLayout[] layouts) {
        // Maps each field's text and locale to its update time; if two fields share both, the one
        // met later in the loop wins.
        HashMap<SpeechFileIdentifier, Long> newData = new HashMap<SpeechFileIdentifier, Long>();
        boolean alwaysUpdate = false;
        for (FieldsLayout layout : layouts) {
            for (ProxyDialogField field : layout.Fields) {
                newData.put(new SpeechFileIdentifier(field.getSpeechName(), field.getLocale()), field.getUpdateTime());
            }
        }
        SpeechFileData[] allFiles = this.repo.getAllFilesData();
        List<SpeechFileIdentifier> fieldsToUpdate = new ArrayList<SpeechFileIdentifier>();
        List<SpeechFileIdentifier> fieldsToDelete = new ArrayList<SpeechFileIdentifier>();
        for (SpeechFileData sfd : allFiles) {
            // Stored rows carry a language tag, so it is turned back into a Locale to match the
            // map's keys. Example: a layout time of 200 against a stored 150 schedules an update;
            // equal times of 150 schedule nothing; a stored clip absent from every layout is
            // scheduled for deletion.
            SpeechFileIdentifier sfi = new SpeechFileIdentifier(sfd.Text, LanguageUtils.langTagToLocale(sfd.Lang));
            if (newData.containsKey(sfi)) { //field has file. decide whether it has to be updated
                if (newData.get(sfi) > sfd.UpdateTime || alwaysUpdate)
                    fieldsToUpdate.add(sfi);
                // Removing matched entries leaves only identifiers with no stored clip in the map.
                newData.remove(sfi);
            } else { //field has file but is not in layout => delete
                fieldsToDelete.add(sfi);
            }
        }
        fieldsToUpdate.addAll(newData.keySet()); //fields not in DB, but in layout => update
        return new SpeechCacheUpdatePlan(fieldsToUpdate, fieldsToDelete);
    }

    public void saveFile(SpeechFileIdentifier sfi, byte[] file, long updateTime){
        // Clears any stored clip for the same key before saving the new bytes and time.
        this.repo.DeleteFile(sfi.text, sfi.langStr);
        this.repo.SaveFile(sfi.text, sfi.langStr, updateTime, file);
    }

    public boolean HasFile(SpeechFileIdentifier sfi){
        return this.repo.HasFile(sfi.text, sfi.langStr);
    }

    public byte[] GetFile(SpeechFileIdentifier sfi){
        return this.repo.GetFile(sfi.text, sfi.langStr);
    }

    public void deleteFile(SpeechFileIdentifier sfi) {
        this.repo.DeleteFile(sfi.text, sfi.langStr);
    }

    public static class SpeechCacheUpdatePlan implements Serializable {
        final ArrayList<SpeechFileIdentifier> fieldsToUpdate;
        final ArrayList<SpeechFileIdentifier> fieldsToDelete;

         public SpeechCacheUpdatePlan(List<SpeechFileIdentifier> fieldsToUpdate, List<SpeechFileIdentifier> fieldsToDelete) {
            // Copies into ArrayList so the plan can travel as a Serializable Intent extra.
            this.fieldsToUpdate = new ArrayList<SpeechFileIdentifier>(fieldsToUpdate);
            this.fieldsToDelete = new ArrayList<SpeechFileIdentifier>(fieldsToDelete);
        }
    }


}

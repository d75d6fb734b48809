package com.seltevo.tukuoroclient.DAL;

/**
 * A data structure to be used in the UI - saves metadata about the file
 */
public class SpeechFileData {
    /**
     * Row metadata without Content, so listing files never loads the blobs.
     */
    public final String Text;
    public final String Lang;
    public final long UpdateTime;
    public SpeechFileData(String text, String lang, long updateTime) {
        Text = text;
        Lang = lang;
        UpdateTime = updateTime;
    }
}

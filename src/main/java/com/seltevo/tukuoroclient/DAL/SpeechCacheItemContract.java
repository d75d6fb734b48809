/*
 * Plain holder for one speech cache entry's text, language, update time and content bytes; the
 * fields are final, but the byte array stays mutable.
 */
package com.seltevo.tukuoroclient.DAL;

/**
 * A data structure used to save item
 */
public class SpeechCacheItemContract {
    public final String Text;
    public final String Lang;
    public final long UpdateTime;
    public final byte[] Content;
    public SpeechCacheItemContract(String text, String lang, long updateTime, byte[] content) {
        Text = text;
        Lang = lang;
        UpdateTime = updateTime;
        Content = content;
    }
}

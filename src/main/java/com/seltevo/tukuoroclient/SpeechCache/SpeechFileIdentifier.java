/*
 * Immutable key for one cached speech clip: the text plus its locale, with the locale also kept as
 * the six-letter code the repository uses.
 */
package com.seltevo.tukuoroclient.SpeechCache;

import com.seltevo.common.LanguageUtils;

import java.io.Serializable;
import java.util.Locale;

public class SpeechFileIdentifier implements Serializable {
    public final String text;
    public final Locale lang;
    public final String langStr;

    /**
     * Accepts the language as a tag and converts it to a Locale through LanguageUtils.
     */
    public SpeechFileIdentifier(CharSequence text, CharSequence lang) {
        this(text, LanguageUtils.langTagToLocale(String.valueOf(lang)));
    }

    public SpeechFileIdentifier(CharSequence text, Locale lang) {
        this.text = String.valueOf(text);
        this.lang = lang;
        this.langStr = LanguageUtils.localeTo6LetterCode(lang);
    }

    /**
     * Equality and hash use the text and Locale only; langStr is derived from the Locale, so it
     * adds nothing to the comparison.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SpeechFileIdentifier that = (SpeechFileIdentifier) o;

        if (!text.equals(that.text)) return false;
        return lang.equals(that.lang);
    }

    @Override
    public int hashCode() {
        int result = text.hashCode();
        result = 31 * result + lang.hashCode();
        return result;
    }
}

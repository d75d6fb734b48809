package com.seltevo.common;

import java.util.Locale;

/**
 * Converts between Locales and the language codes the server and the speech cache use: the
 * 4-letter form "en-US" and the 6-letter form "eng-USA". Null gives null.
 */
public class LanguageUtils {

    /**
     * Reads either form back: "en-US" and "eng-USA" both give a Locale equal to
     * new Locale("en", "US"); a bare "en" gives new Locale("en").
     */
    public static Locale langTagToLocale(String tag) {
        if (tag == null) {
            return null;
        }
        String[] parts = tag.trim().split("[-_]");
        return new Locale(twoLetters(parts[0], false), parts.length > 1 ? twoLetters(parts[1], true) : "");
    }

    public static String localeTo4LetterCode(Locale locale) {
        return locale == null ? null : join(locale.getLanguage(), locale.getCountry());
    }

    public static String localeTo6LetterCode(Locale locale) {
        return locale == null ? null : join(locale.getISO3Language(), locale.getISO3Country());
    }

    private static String join(String language, String country) {
        return country.isEmpty() ? language : language + "-" + country;
    }

    /**
     * The 2-letter form of a 3-letter language or country code; any other code as it is.
     */
    private static String twoLetters(String code, boolean isCountry) {
        if (code.length() == 3) {
            for (String candidate : isCountry ? Locale.getISOCountries() : Locale.getISOLanguages()) {
                Locale locale = isCountry ? new Locale("", candidate) : new Locale(candidate);
                if (code.equalsIgnoreCase(isCountry ? locale.getISO3Country() : locale.getISO3Language())) {
                    return candidate;
                }
            }
        }
        return code;
    }
}

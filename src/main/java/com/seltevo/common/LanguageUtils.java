package com.seltevo.common;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

/**
 * Converts between Locales and the language codes the server and the speech cache use: the
 * 4-letter form "en-US" and the 6-letter form "eng-USA".
 */
public class LanguageUtils {
    private static Map<String, String> sLanguages3To2;
    private static Map<String, String> sCountries3To2;

    /**
     * Reads "en-US", "en_US", "eng-USA" or a bare "en"/"eng" back to a Locale: "eng-USA" gives a
     * Locale equal to new Locale("en", "US"). A script part such as "Hans" is skipped. Null gives
     * null.
     */
    public static Locale langTagToLocale(String tag) {
        if (tag == null) {
            return null;
        }
        String[] parts = tag.trim().split("[-_]");
        String language = parts[0];
        String country = "";
        for (int i = 1; i < parts.length; i++) {
            if (parts[i].length() == 2 || parts[i].length() == 3) {
                country = parts[i];
                break;
            }
        }
        if (language.length() == 3) {
            String twoLetters = languages3To2().get(language.toLowerCase(Locale.US));
            language = twoLetters != null ? twoLetters : language;
        }
        if (country.length() == 3) {
            String twoLetters = countries3To2().get(country.toUpperCase(Locale.US));
            country = twoLetters != null ? twoLetters : country;
        }
        return new Locale(language, country);
    }

    /**
     * "en-US", or just "en" when the Locale has no country. Null gives null.
     */
    public static String localeTo4LetterCode(Locale locale) {
        if (locale == null) {
            return null;
        }
        return join(locale.getLanguage(), locale.getCountry());
    }

    /**
     * "eng-USA", or just "eng" when the Locale has no country. A code with no 3-letter form is kept
     * as it is. Null gives null.
     */
    public static String localeTo6LetterCode(Locale locale) {
        if (locale == null) {
            return null;
        }
        String language;
        String country;
        try {
            language = locale.getISO3Language();
        } catch (MissingResourceException ex) {
            language = locale.getLanguage();
        }
        try {
            country = locale.getISO3Country();
        } catch (MissingResourceException ex) {
            country = "";
        }
        if (country.isEmpty()) {
            country = locale.getCountry();
        }
        return join(language, country);
    }

    private static String join(String language, String country) {
        return country.isEmpty() ? language : language + "-" + country;
    }

    private static synchronized Map<String, String> languages3To2() {
        if (sLanguages3To2 == null) {
            sLanguages3To2 = new HashMap<>();
            for (String language : Locale.getISOLanguages()) {
                try {
                    String iso3 = new Locale(language).getISO3Language();
                    if (!sLanguages3To2.containsKey(iso3)) {
                        sLanguages3To2.put(iso3, language);
                    }
                } catch (MissingResourceException ex) {
                    // no 3-letter form; skip it
                }
            }
        }
        return sLanguages3To2;
    }

    private static synchronized Map<String, String> countries3To2() {
        if (sCountries3To2 == null) {
            sCountries3To2 = new HashMap<>();
            for (String country : Locale.getISOCountries()) {
                try {
                    String iso3 = new Locale("", country).getISO3Country();
                    if (!sCountries3To2.containsKey(iso3)) {
                        sCountries3To2.put(iso3, country);
                    }
                } catch (MissingResourceException ex) {
                    // no 3-letter form; skip it
                }
            }
        }
        return sCountries3To2;
    }
}

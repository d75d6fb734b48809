/*
 * Adds the list of allowed choices to a basic dialog field, and leaves all other properties to
 * ProxyBasicDialogField.
 */
package com.seltevo.tukuoroclient.TukuProxy;

import java.util.Locale;

public class ProxyPicklistDialogField extends ProxyBasicDialogField {
    private String[] allowedValues;
    public ProxyPicklistDialogField(String keyword, String displayName, String speechName,
                                   Type type, int order, boolean required, Locale locale, String[] allowedValues,
                                    long speechFileUpdateTime) {
        super(keyword, displayName, speechName, type, order, required, locale, speechFileUpdateTime);
        this.allowedValues = allowedValues;
    }

    /**
     * Returns the stored array itself rather than a copy, so changes made through it show up in
     * this field.
     */
    public String[] getAllowedValues()
    {
        return allowedValues;
    }
}

/*
 * Implements ProxyDialogField by storing every constructor argument in a final field and returning
 * it unchanged from the matching getter. FieldsBuilder creates it for each non-pick-list entry,
 * and ProxyPicklistDialogField extends it to add allowed values.
 */
package com.seltevo.tukuoroclient.TukuProxy;

import java.util.Locale;

public class ProxyBasicDialogField implements ProxyDialogField {
    private final String keyword;
    private final String displayName;
    private final String speechName;
    private final Type type;
    /**
     * FieldsBuilder sets this to the field's 1-based position in its list.
     */
    private final int order;
    private final boolean required;
    private final Locale locale;
    /**
     * Exposed through getUpdateTime; FieldsBuilder fills it from Update(int), and it is 0 when
     * that call was not made.
     */
    private final long speechFileUpdateTime;

    public ProxyBasicDialogField(String keyword, String displayName, String speechName, Type type, int order,
                                 boolean required, Locale locale, long speechFileUpdateTime) {
        this.keyword = keyword;
        this.displayName = displayName;
        this.speechName = speechName;
        this.type = type;
        this.order = order;
        this.required = required;
        this.locale = locale;
        this.speechFileUpdateTime = speechFileUpdateTime;
    }

    @Override
    public String getKeyword() {
        return keyword;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getSpeechName() {
        return speechName;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public int getOrder() {
        // Starts at 1 for fields made by FieldsBuilder, not at 0.
        return order;
    }

    @Override
    public boolean getRequired() {
        return required;
    }

    @Override
    public Locale getLocale() {
        return locale;
    }

    @Override
    public long getUpdateTime(){
        return speechFileUpdateTime;
    }
}

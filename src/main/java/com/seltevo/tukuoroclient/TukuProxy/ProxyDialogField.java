/*
 * Describes one dialog field as a read-only set of properties; it extends Serializable so that
 * fields can travel inside a serialized FieldsLayout.
 */
package com.seltevo.tukuoroclient.TukuProxy;

import java.io.Serializable;
import java.util.Locale;

public interface ProxyDialogField extends Serializable {
    String getKeyword();
    String getDisplayName();
    String getSpeechName();
    Type getType();
    int getOrder();
    boolean getRequired();
    Locale getLocale();
    long getUpdateTime();

    /**
     * FieldsBuilder produces only the FreeText, PickList and Number types.
     */
    public static enum Type {
        FreeText,
        PickList,
        Number,
        DateTime,
        Boolean,
        Generic,
    }
}

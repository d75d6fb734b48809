/*
 * Serializable holder for one named layout, with its id, its ordered dialog fields and flags for
 * auto-repeat and update support.
 */
package com.seltevo.tukuoroclient.TukuProxy;

import java.io.Serializable;
import java.util.ArrayList;

public class FieldsLayout implements Serializable {
    public String Name;
    public String Id;
    public boolean AutoRepeat;
    public ArrayList<ProxyDialogField> Fields;
    public boolean SupportsUpdate;

    public FieldsLayout() {}

    /**
     * SupportsUpdate is not set here, so it stays false unless it is assigned afterwards.
     */
    public FieldsLayout(String name, String id, ArrayList<ProxyDialogField> fields, boolean autoRepeat) {
        this.Name = name;
        this.Id = id;
        this.Fields = fields;
        this.AutoRepeat = autoRepeat;
    }
}

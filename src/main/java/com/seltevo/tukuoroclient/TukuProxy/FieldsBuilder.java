/*
 * Builds an ordered list of dialog fields through chained calls. Each type method appends a
 * pending entry, and the modifier methods that follow it change only the most recently appended
 * entry. getFields then turns every entry into a ProxyBasicDialogField, or a
 * ProxyPicklistDialogField for pick lists. The keyword, display name and order of each field come
 * from the builder's shared prefix and suffix and from the entry's position in the list.
 */
package com.seltevo.tukuoroclient.TukuProxy;

import java.util.ArrayList;
import java.util.Locale;

public class FieldsBuilder {
    /**
     * Entries are kept in the order they are appended, and that order becomes each field's order
     * value.
     */
    private final ArrayList<ProtoField> protoFields = new ArrayList<>();
    private String prefix;
    private String suffix;

    public FieldsBuilder(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    public FieldsBuilder pickList(String name, String... values) {
        addField(name, ProxyDialogField.Type.PickList, values);
        return this;
    }

    public FieldsBuilder MultiPickList(String name, String... values) {
        addField(name, ProxyDialogField.Type.PickList, values);
        return this;
    }

    public FieldsBuilder numInt(String name) {
        addField(name, ProxyDialogField.Type.Number, null);
        return this;
    }

    public FieldsBuilder numDouble(String name) {
        addField(name, ProxyDialogField.Type.Number, null);
        return this;
    }
    public FieldsBuilder freeText(String name) {
        addField(name, ProxyDialogField.Type.FreeText, null);
        return this;
    }

    /**
     * Acts on the last appended entry, so it must follow a type method; on an empty builder
     * get(-1) throws IndexOutOfBoundsException.
     */
    public FieldsBuilder Required() {
        protoFields.get(protoFields.size() - 1).required = true;
        return this;
    }

    /**
     * Sets the update time handed to the built field, again on the last entry only; entries left
     * unset keep 0.
     */
    public FieldsBuilder Update(int num) {
        protoFields.get(protoFields.size() - 1).updateTime = num;
        return this;
    }

    /**
     * Replaces the name part of the keyword only; the display name and speech name still use the
     * plain name.
     */
    public FieldsBuilder SystemName(String name) {
        protoFields.get(protoFields.size() - 1).systemName = name;
        return this;
    }

    /**
     * Creates new field objects on every call, one per entry, in append order.
     */
    public ArrayList<ProxyDialogField> getFields() {
        ArrayList<ProxyDialogField> fields = new ArrayList<>(protoFields.size());
        for (int i = 0; i < protoFields.size(); i++) {
            fields.add(protoFields.get(i).getField());
        }
        return fields;
    }

    private void addField(String name, ProxyDialogField.Type type, String[] values) {
        ProtoField protoField = new ProtoField();
        protoField.name = name;
        protoField.type = type;
        protoField.values = values;
        protoFields.add(protoField);
    }

    /**
     * Non-static so that getField can read the builder's prefix, suffix and entry list.
     */
    class ProtoField {
        ProxyDialogField.Type type;
        String name;
        boolean required;
        String systemName;
        long updateTime;
        String[] values;

        ProxyDialogField getField() {
            // Example: prefix "Acct", suffix "Lead" and name "Due Date" with no system name give
            // the keyword "AcctDueDateLead".
            String keyword = prefix + (systemName != null ? systemName : name.replace(" ", "")) + suffix;
            // The same entry gives the display name "Acct Due Date Lead", with single spaces
            // joining the three parts.
            String displayName = prefix + " " + name + " " + suffix;

            ProxyBasicDialogField field;
            switch (type) {
                case PickList:
                    // indexOf finds this entry in the shared list, so order is its 1-based
                    // position and the first appended field gets 1.
                    field = new ProxyPicklistDialogField(keyword, displayName, name, type,
                            protoFields.indexOf(this) + 1, required, Locale.US, values,  updateTime);
                    break;
                // Every other type, including Number and FreeText, becomes a basic field that has
                // no allowed values.
                default:
                    field = new ProxyBasicDialogField(keyword, displayName, name, type,
                            protoFields.indexOf(this) + 1, required, Locale.US, updateTime);
                    break;

            }

            return field;
        }
    }
}

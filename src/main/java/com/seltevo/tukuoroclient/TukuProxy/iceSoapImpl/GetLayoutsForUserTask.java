/*
 * Fetches a user's input layouts through the GetLayoutsForUser SOAP method and converts them into
 * FieldsLayout objects with typed dialog fields. The parsed Result holds LayoutInfo entries, and
 * each entry holds TkUserDialogField_1 fields whose DataType text enumproc turns into the DataType
 * enum. convertServiceResultToAppResult then picks a field class for each type and maps DataType
 * to the coarser ProxyDialogField.Type through a static table.
 */
package com.seltevo.tukuoroclient.TukuProxy.iceSoapImpl;

import com.alexgilleran.icesoap.annotation.XMLField;
import com.alexgilleran.icesoap.annotation.XMLObject;
import com.alexgilleran.icesoap.parser.processor.Processor;
import com.seltevo.common.IceSoapWrapper.XmlBld;
import com.seltevo.common.LanguageUtils;
import com.seltevo.tukuoroclient.TukuProxy.FieldsLayout;
import com.seltevo.tukuoroclient.TukuProxy.ProxyBasicDialogField;
import com.seltevo.tukuoroclient.TukuProxy.ProxyDialogField;
import com.seltevo.tukuoroclient.TukuProxy.ProxyPicklistDialogField;
import com.seltevo.tukuoroclient.TukuProxy.TukuAppIceSoapTask;
import com.seltevo.tukuoroclient.utils.EnumUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class GetLayoutsForUserTask extends TukuAppIceSoapTask<GetLayoutsForUserTask.Result, ArrayList<FieldsLayout>>{

    private CharSequence username;

    public GetLayoutsForUserTask(CharSequence username){
        this.username = username;
    }

    @Override
    protected void FillRequest(XmlBld xml) {
        // The user goes in a tukLogin element, the only element this request sends.
        xml
                .addText("tukLogin", username);
    }

    @Override
    protected String getSoapMethod() {
        return "GetLayoutsForUser";
    }

    @Override
    protected Class<Result> getResultClass() {
        return Result.class;
    }

    @Override
    protected ArrayList<FieldsLayout> convertServiceResultToAppResult(Result serviceResult) {
        // Returns an empty list, never null, when the reply or its LayoutInfo list is absent.
        // LayoutInfo has no initializer, unlike the lists further down, so this check is needed.
        ArrayList<FieldsLayout> result = new ArrayList<FieldsLayout>();

        if (serviceResult != null && serviceResult.LayoutInfo != null) {

            for (LayoutInfo info : serviceResult.LayoutInfo) {

                FieldsLayout fieldsLayout = new FieldsLayout();
                fieldsLayout.Name = info.LayoutName;
                fieldsLayout.Id = info.LayoutId;
                fieldsLayout.AutoRepeat = info.IsAutoRepeat;
                fieldsLayout.SupportsUpdate = info.IsSupportUpdate;

                fieldsLayout.Fields = new ArrayList<ProxyDialogField>();

                for (TkUserDialogField_1 tkUserDialogField : info.Fields) {
                    ProxyDialogField field;
                    // Single and multi pick lists both become a ProxyPicklistDialogField that
                    // carries AllowedValues as an array; every other type becomes a
                    // ProxyBasicDialogField with no allowed values. For example, a MultiPickList
                    // field with values A and B becomes a picklist field of type PickList holding
                    // {"A","B"}.
                    if (tkUserDialogField.DataType == DataType.PickList || tkUserDialogField.DataType == DataType.MultiPickList) {
                        // FieldSpeechName fills both the second and third arguments, as in the
                        // basic branch.
                        field = new ProxyPicklistDialogField(tkUserDialogField.FieldName, tkUserDialogField.FieldSpeechName, tkUserDialogField.FieldSpeechName,
                                convert(tkUserDialogField.DataType), tkUserDialogField.Order, tkUserDialogField.Required,
                                LanguageUtils.langTagToLocale(tkUserDialogField.LabelCultureString),
                                tkUserDialogField.AllowedValues.toArray(new String[tkUserDialogField.AllowedValues.size()]),
                                tkUserDialogField.SpeechFileUpdateTime);
                    }else{
                        field = new ProxyBasicDialogField(tkUserDialogField.FieldName, tkUserDialogField.FieldSpeechName, tkUserDialogField.FieldSpeechName,
                                convert(tkUserDialogField.DataType), tkUserDialogField.Order, tkUserDialogField.Required,
                                LanguageUtils.langTagToLocale(tkUserDialogField.LabelCultureString),
                                tkUserDialogField.SpeechFileUpdateTime);
                    }
                    fieldsLayout.Fields.add(field);
                }

                result.add(fieldsLayout);
            }

        }

        return result;
    }


    /**
     * Every one of the twelve DataType values has an entry in the table, so only a null DataType
     * yields null here.
     */
    private ProxyDialogField.Type convert(DataType dataType) {

        return FieldDataTypeToDialogFieldType.get(dataType);
    }

    /**
     * Several server types collapse onto one dialog type: FreeTextIdentifier joins FreeText,
     * Double and Int become Number, Datetime and Date become DateTime, and Any and Reference
     * become Generic. Code that needs the finer type has to read DataType before the conversion.
     */
    final static HashMap<DataType, ProxyDialogField.Type> FieldDataTypeToDialogFieldType =new HashMap<DataType, ProxyDialogField.Type>(){{

        put(DataType.Generic, ProxyDialogField.Type.Generic);
        put(DataType.FreeText, ProxyDialogField.Type.FreeText);
        put(DataType.FreeTextIdentifier, ProxyDialogField.Type.FreeText); // not a separate enum in dialog field type
        put(DataType.PickList, ProxyDialogField.Type.PickList);
        put(DataType.MultiPickList, ProxyDialogField.Type.PickList); // not a separate enum in dialog field type
        put(DataType.Double, ProxyDialogField.Type.Number); // not a separate enum in dialog field type
        put(DataType.Datetime, ProxyDialogField.Type.DateTime); // not a separate enum in dialog field type
        put(DataType.Date, ProxyDialogField.Type.DateTime); // not a separate enum in dialog field type
        put(DataType.Any, ProxyDialogField.Type.Generic);
        put(DataType.Reference, ProxyDialogField.Type.Generic);
        put(DataType.Int, ProxyDialogField.Type.Number); // not a separate enum in dialog field type
        put(DataType.Boolean, ProxyDialogField.Type.Boolean);

    }};


    @XMLObject("//GetLayoutsForUserResult")
    public static class Result{
        @XMLField("LayoutInfo")
        public List<LayoutInfo> LayoutInfo;
    }

    // The parser sets no list for an empty element, so Fields and AllowedValues start empty.
    @XMLObject("//LayoutInfo")
    public static class LayoutInfo{

        @XMLField("LayoutId")
        public String LayoutId;

        @XMLField("LayoutName")
        public String LayoutName;

        @XMLField("Fields//TkUserDialogField_1")
        public List<TkUserDialogField_1> Fields = new ArrayList<TkUserDialogField_1>();

        @XMLField("IsAutoRepeat")
        public boolean IsAutoRepeat;

        @XMLField("IsSupportUpdate")
        public boolean IsSupportUpdate;
    }

    @XMLObject("//TkUserDialogField_1")
    public static class TkUserDialogField_1 {

        /**
         * The raw element text goes through enumproc instead of the parser's default handling.
         */
        @XMLField(value = "DataType", processor = enumproc.class)
        public DataType DataType;

        @XMLField("FieldName")
        public String FieldName;

        @XMLField("FieldSpeechName")
        public String FieldSpeechName;

        @XMLField("Order")
        public int Order;

        @XMLField("AllowedValues//string")
        public List<String> AllowedValues = new ArrayList<String>();

        @XMLField("Required")
        public boolean Required;

        @XMLField("LabelCultureString")
        public String LabelCultureString;

        @XMLField("SpeechFileUpdateTime")
        public long SpeechFileUpdateTime;
    }

    /**
     * String to enum processor for the IceSoap parser
     */
    public static class enumproc implements Processor {
        @Override
        public Object process(String value) {
            // Generic is passed to EnumUtils as the fallback value. For example, the text "Int"
            // maps to DataType.Int.
            return EnumUtils.getEnumValue(DataType.class, value, DataType.Generic);
        }
    }

    /**
     * enumproc looks these names up from the server's DataType text, so renaming a constant
     * changes which text it matches. Each constant also needs an entry in
     * FieldDataTypeToDialogFieldType.
     */
    @XMLObject("DataType")
    public static enum DataType {
        Generic,
        FreeText,
        FreeTextIdentifier,
        PickList,
        MultiPickList,
        Double,
        Datetime,
        Date,
        Any,
        Reference,
        Int,
        Boolean;
    }

}

/*
 * Fetches a user's data queries through the Query_GetQueriesForUser SOAP method and turns them
 * into the same FieldsLayout objects that layouts use. The request carries only the user name. The
 * parsed Result holds QueryInfo entries, each with its list of QueryField entries, and
 * convertServiceResultToAppResult turns each query into one FieldsLayout.
 */
package com.seltevo.tukuoroclient.TukuProxy.iceSoapImpl;

import com.alexgilleran.icesoap.annotation.XMLField;
import com.alexgilleran.icesoap.annotation.XMLObject;
import com.seltevo.common.IceSoapWrapper.XmlBld;
import com.seltevo.common.LanguageUtils;
import com.seltevo.tukuoroclient.TukuProxy.FieldsLayout;
import com.seltevo.tukuoroclient.TukuProxy.ProxyBasicDialogField;
import com.seltevo.tukuoroclient.TukuProxy.ProxyDialogField;
import com.seltevo.tukuoroclient.TukuProxy.TukuAppIceSoapTask;

import java.util.ArrayList;
import java.util.List;

public class GetDataQueriesForUserTask extends TukuAppIceSoapTask<GetDataQueriesForUserTask.Result, ArrayList<FieldsLayout>> {

    private String username;

    public GetDataQueriesForUserTask(String username) {
        this.username = username;
    }

    @Override
    protected void FillRequest(XmlBld xml) {
        xml.addText("tukUserName", username);
    }

    @Override
    protected String getSoapMethod() {
        return "Query_GetQueriesForUser";
    }

    @Override
    protected Class<Result> getResultClass() {
        return Result.class;
    }

    /**
     * Returns an empty list, never null, when the reply or its Queries list is missing. Each query
     * keeps its name and id; AutoRepeat and SupportsUpdate are not set here.
     */
    @Override
    protected ArrayList<FieldsLayout> convertServiceResultToAppResult(Result serviceResult) {
        ArrayList<FieldsLayout> result = new ArrayList<FieldsLayout>();

        if (serviceResult != null && serviceResult.Queries != null) {

            for (QueryInfo queryInfo : serviceResult.Queries) {

                FieldsLayout fieldsLayout = new FieldsLayout();
                fieldsLayout.Name = queryInfo.QueryName;
                fieldsLayout.Id = queryInfo.QueryId;
                fieldsLayout.Fields = new ArrayList<ProxyDialogField>();

                for (QueryField queryField : queryInfo.QueryFields) {
                    // Every query field becomes a FreeText, non-required field, whatever the
                    // server sends. FieldSpeechName fills both the second and third arguments.
                    // Fields keep the server's order, because Order is copied but nothing is
                    // sorted.
                    fieldsLayout.Fields.add(new ProxyBasicDialogField(queryField.FieldName, queryField.FieldSpeechName, queryField.FieldSpeechName,
                            ProxyDialogField.Type.FreeText, queryField.Order, false,
                            LanguageUtils.langTagToLocale(queryField.LabelCultureString), queryField.SpeechCacheLastUpdateTime));
                }

                result.add(fieldsLayout);
            }

        }

        return result;
    }

    /**
     * Each QueryInfo element under the result becomes one entry of Queries. The parser sets no
     * list for an empty element, so the lists here start empty.
     */
    @XMLObject("//Query_GetQueriesForUserResult")
    public static class Result{
        @XMLField("QueryInfo")
        public List<QueryInfo> Queries = new ArrayList<QueryInfo>();
    }

    @XMLObject("//QueryInfo")
    public static class QueryInfo {
        @XMLField("QueryId")
        public String QueryId;

        @XMLField("QueryName")
        public String QueryName;

        @XMLField("QueryFields//QueryField")
        public List<QueryField> QueryFields = new ArrayList<QueryField>();
    }

    @XMLObject("QueryField")
    public static class QueryField{
        @XMLField("FieldName")
        public String FieldName;

        @XMLField("FieldSpeechName")
        public String FieldSpeechName;

        @XMLField("Order")
        public int Order;

        @XMLField("LabelCultureString")
        public String LabelCultureString;

        @XMLField("SpeechCacheLastUpdateTime")
        public long SpeechCacheLastUpdateTime;
    }
}

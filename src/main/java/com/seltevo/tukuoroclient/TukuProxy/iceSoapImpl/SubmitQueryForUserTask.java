/*
 * Sends a query to the SOAP method Query_SubmitQueryForUser and returns the fields it matched.
 * FillRequest turns the user name, the query id and the user input items into the request body.
 * The base task parses the response into Result through the icesoap annotations.
 * convertServiceResultToAppResult then hands that same object back, because both type parameters
 * are Result. Each input item carries a key and a list of string values, nested as UserInputItem
 * elements under input.
 */
package com.seltevo.tukuoroclient.TukuProxy.iceSoapImpl;

import com.alexgilleran.icesoap.annotation.XMLField;
import com.alexgilleran.icesoap.annotation.XMLObject;
import com.seltevo.common.IceSoapWrapper.XmlBld;
import com.seltevo.tukuoroclient.TukuProxy.TukuAppIceSoapTask;
import com.seltevo.tukuoroclient.TukuProxy.TukuServiceProxy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SubmitQueryForUserTask extends TukuAppIceSoapTask<SubmitQueryForUserTask.Result, SubmitQueryForUserTask.Result> {
    private final String username;
    private final String queryId;
    private final ArrayList<TukuServiceProxy.UserInputItem> inputItems;

    public SubmitQueryForUserTask(String username, String queryId, ArrayList<TukuServiceProxy.UserInputItem> inputItems) {
        this.username = username;
        this.queryId = queryId;
        this.inputItems = inputItems;
    }

    @Override
    protected void FillRequest(XmlBld xml) {
        xml
                .addText("tukUserName", username)
                .addText("QueryId", queryId)
                .addList("input", inputItems, new XmlBld.ItemAdapter<TukuServiceProxy.UserInputItem>() {
                    @Override
                    public XmlBld getXmlBuilder(TukuServiceProxy.UserInputItem userInputItem) {
                        // Each item becomes a Key element plus a Values element with one string
                        // child per value. For example, key "color" with values ["red", "blue"]
                        // yields two string children under Values.
                        return new XmlBld("UserInputItem")
                                .addText("Key", userInputItem.Key)
                                .addList(
                                        "Values",
                                        userInputItem.Values,
                                        new XmlBld.ItemAdapter<String>() {
                                            @Override
                                            public XmlBld getXmlBuilder(String string) {
                                                return new XmlBld("string")
                                                        .setTextValue(string);
                                            }
                                        });
                    }
                });
    }

    @Override
    protected String getSoapMethod() {
        return "Query_SubmitQueryForUser";
    }

    @Override
    protected Class<Result> getResultClass() {
        return Result.class;
    }

    @Override
    protected Result convertServiceResultToAppResult(Result result) {
        return result;
    }

    // No matching record gives an empty Fields element, for which the parser sets no list.
    @XMLObject("//Query_SubmitQueryForUserResult")
    public static class Result implements Serializable {
        /**
         * The list starts empty, so when the parser sets nothing, callers still get a list with
         * zero items that they can iterate without a null check.
         */
        @XMLField("Fields//QueryFieldResult")
        public List<QueryFieldResult> fields = new ArrayList<QueryFieldResult>();
    }

    @XMLObject("Fields")
    public static class QueryFieldResult implements Serializable {
        /**
         * Each QueryFieldResult element under Fields fills one of these objects from its
         * FieldCultureString, FieldName and FieldValue children.
         */
        @XMLField("FieldCultureString")
        public String FieldCultureString;

        @XMLField("FieldName")
        public String FieldName;

        @XMLField("FieldValue")
        public String FieldValue;
    }

}

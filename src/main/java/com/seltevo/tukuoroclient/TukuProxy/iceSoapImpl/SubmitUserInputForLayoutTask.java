/*
 * Submits user input for a layout through the SOAP method SubmitUserInputForLayout and reports
 * whether the service accepted it. FillRequest writes the login, the layout id, the input items
 * and the language into the request, and the base task parses the reply into Result. Unlike the
 * query task, there is no conversion step: the parsed Result is what the caller gets.
 */
package com.seltevo.tukuoroclient.TukuProxy.iceSoapImpl;

import com.alexgilleran.icesoap.annotation.XMLField;
import com.alexgilleran.icesoap.annotation.XMLObject;
import com.seltevo.common.IceSoapWrapper.TukuIceSoapTask;
import com.seltevo.common.IceSoapWrapper.XmlBld;
import com.seltevo.tukuoroclient.TukuProxy.TukuServiceProxy;

import java.util.ArrayList;

public class SubmitUserInputForLayoutTask extends TukuIceSoapTask<SubmitUserInputForLayoutTask.Result> {

    private final String username;
    private final String layoutId;
    private final ArrayList<TukuServiceProxy.UserInputItem> inputItems;
    /**
     * This language code is sent as the Lang element after the input list, taken from the sttLang
     * argument as given.
     */
    private final String lang;

    public SubmitUserInputForLayoutTask(String username, String layoutId, ArrayList<TukuServiceProxy.UserInputItem> inputItems, String sttLang) {
        this.username = username;
        this.layoutId = layoutId;
        this.inputItems = inputItems;
        this.lang = sttLang;
    }

    @Override
    protected void FillRequest(XmlBld b) {
        b.addText("sfLogin", username)
                .addText("LayoutId", layoutId)
                .addList(
                        "input",
                        inputItems,
                        new XmlBld.ItemAdapter<TukuServiceProxy.UserInputItem>() {
                            @Override
                            public XmlBld getXmlBuilder(TukuServiceProxy.UserInputItem userInputItem) {
                                // The item shape matches the query task's: a Key element and a
                                // Values element holding one string element per value. Both
                                // services therefore receive user input in the same form.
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
                        }
                ).addText("Lang", lang);
    }

    @Override
    protected String getSoapMethod() {
        return "SubmitUserInputForLayout";
    }

    @Override
    protected Class<Result> getResultClass() {
        return Result.class;
    }

    @XMLObject("//SubmitUserInputForLayoutResult")
    public static class Result {
        @XMLField("")
        public boolean success;
    }
}

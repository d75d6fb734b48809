/*
 * Asks the GetSupportedLanguages SOAP method which languages are available, sending the user name,
 * app version, OS and device type. The reply parses into a list of LangData, each with two codes,
 * a display name and a list of EngineSpecificCode entries that pair a code with an engine name.
 * Nothing in this class converts the result to app types.
 */
package com.seltevo.tukuoroclient.TukuProxy.iceSoapImpl;

import com.alexgilleran.icesoap.annotation.XMLField;
import com.alexgilleran.icesoap.annotation.XMLObject;
import com.seltevo.common.IceSoapWrapper.TukuIceSoapTask;
import com.seltevo.common.IceSoapWrapper.XmlBld;

import java.util.List;

public class GetSupportedLanguagesTask extends TukuIceSoapTask<GetSupportedLanguagesTask.Result> {

    private String username;
    private String appVersion;
    private String os;
    private String deviceType;

    public GetSupportedLanguagesTask(String username, String appVersion, String os, String deviceType) {
        this.username = username;
        this.appVersion = appVersion;
        this.os = os;
        this.deviceType = deviceType;
    }

    @Override
    protected void FillRequest(XmlBld xml) {
        xml
                .addText("username", username)
                .addText("appVersion", appVersion)
                .addText("os", os)
                .addText("deviceType", deviceType);
    }

    @Override
    protected String getSoapMethod() {
        return "GetSupportedLanguages";
    }

    @Override
    protected Class<Result> getResultClass() {
        return Result.class;
    }

    @XMLObject("//GetSupportedLanguagesResult")
    public static class Result{
        /**
         * This list and SpecificCodes have no initializer, so they stay null unless the parser
         * fills them.
         */
        @XMLField("LangData")
        public List<LangData> langData;
    }

    @XMLObject("//LangData")
    public static class LangData{
        @XMLField("Code4")
        public String Code4;

        @XMLField("Code6")
        public String Code6;

        @XMLField("DisplayName")
        public String DisplayName;

        /**
         * The path uses a single slash, so only EngineSpecificCode elements directly under
         * SpecificCodes are collected.
         */
        @XMLField("SpecificCodes/EngineSpecificCode")
        public List<EngineSpecificCode> SpecificCodes;
    }

    @XMLObject("//EngineSpecificCode")
    public static class EngineSpecificCode{
        @XMLField("Code")
        public String Code;

        @XMLField("Engine")
        public String Engine;
    }
}

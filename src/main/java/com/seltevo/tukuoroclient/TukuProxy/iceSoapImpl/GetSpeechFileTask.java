/*
 * Requests the speech file for a piece of text in a given language from the GetSpeechFile SOAP
 * method. The locale is sent as the code that LanguageUtils.localeTo4LetterCode produces. The
 * reply is parsed into Result, which holds the file content as a string along with its language,
 * text and update time.
 */
package com.seltevo.tukuoroclient.TukuProxy.iceSoapImpl;

import com.alexgilleran.icesoap.annotation.XMLField;
import com.alexgilleran.icesoap.annotation.XMLObject;
import com.seltevo.common.IceSoapWrapper.TukuIceSoapTask;
import com.seltevo.common.IceSoapWrapper.XmlBld;
import com.seltevo.common.LanguageUtils;

import java.util.Locale;

public class GetSpeechFileTask extends TukuIceSoapTask<GetSpeechFileTask.Result> {

    private final String text;
    private final Locale lang;

    public GetSpeechFileTask(String text, Locale lang) {
        this.text = text;
        this.lang = lang;
    }

    @Override
    protected void FillRequest(XmlBld xml) {
        xml.addText("Text", text)
                .addText("Lang", LanguageUtils.localeTo4LetterCode(lang));
    }

    @Override
    protected String getSoapMethod() {
        return "GetSpeechFile";
    }

    @Override
    protected Class<Result> getResultClass() {
        return Result.class;
    }


    @XMLObject("//GetSpeechFileResult")
    public static class Result {

        /**
         * The file arrives as element text in a String; no decoding to bytes is done in this
         * class.
         */
        @XMLField("File")
        public String file;

        @XMLField("Lang")
        public String Lang;

        @XMLField("Text")
        public String Text;

        @XMLField("UpdateTime")
        public long UpdateTime;
    }
}

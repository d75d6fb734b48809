/*
 * Asks the ResetPasswordForUser SOAP method to reset one user's password, sending only a
 * tukUserName element, and parses the reply into a single boolean.
 */
package com.seltevo.tukuoroclient.TukuProxy.iceSoapImpl;

import com.alexgilleran.icesoap.annotation.XMLField;
import com.alexgilleran.icesoap.annotation.XMLObject;
import com.seltevo.common.IceSoapWrapper.TukuIceSoapTask;
import com.seltevo.common.IceSoapWrapper.XmlBld;

public class ResetPasswordTask extends TukuIceSoapTask<ResetPasswordTask.Result> {

    private String username;

    public ResetPasswordTask(String username) {
        this.username = username;
    }

    @Override
    protected void FillRequest(XmlBld xml) {
        xml
                .addText("tukUserName", username);
    }

    @Override
    protected String getSoapMethod() {
        return "ResetPasswordForUser";
    }

    @Override
    protected Class<Result> getResultClass() {
        return Result.class;
    }

    @XMLObject("//ResetPasswordForUserResult")
    public static class Result{
        /**
         * The empty path reads the result element's own text as the boolean.
         */
        @XMLField("")
        public boolean success;
    }

}

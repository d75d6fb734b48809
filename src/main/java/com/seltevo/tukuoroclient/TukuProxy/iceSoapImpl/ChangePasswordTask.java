/*
 * Sends a password change for one user to the ChangePasswordForUser SOAP method and parses the
 * reply into a Result that holds a single boolean. FillRequest writes the user name, current
 * password and new password elements in that order, and getResultClass names the annotated class
 * the reply is parsed into.
 */
package com.seltevo.tukuoroclient.TukuProxy.iceSoapImpl;

import com.alexgilleran.icesoap.annotation.XMLField;
import com.alexgilleran.icesoap.annotation.XMLObject;
import com.seltevo.common.IceSoapWrapper.TukuIceSoapTask;
import com.seltevo.common.IceSoapWrapper.XmlBld;

public class ChangePasswordTask extends TukuIceSoapTask<ChangePasswordTask.Result> {

    private CharSequence userName;
    private CharSequence currentPass;
    private CharSequence newPasss;

    @XMLObject("//ChangePasswordForUserResult")
    public static class Result{
        /**
         * The empty path binds the text of the ChangePasswordForUserResult element itself to
         * success.
         */
        @XMLField("")
        public boolean success;
    }

    public ChangePasswordTask(CharSequence userName, CharSequence currentPass, CharSequence newPass) {

        this.userName = userName;
        this.currentPass = currentPass;
        this.newPasss = newPass;
    }

    @Override
    protected void FillRequest(XmlBld xml) {
        xml
                .addText("tukUserName", userName)
                .addText("CurPassword", currentPass)
                .addText("NewPassword", newPasss);
    }

    @Override
    protected String getSoapMethod() {
        return "ChangePasswordForUser";
    }

    @Override
    protected Class<Result> getResultClass() {
        return Result.class;
    }
}

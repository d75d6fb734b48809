/*
 * Registers a user through the RegisterNewSFUser SOAP method and parses a single boolean reply.
 * The request sends the user name, password, authentication URI, entity type and a sandbox flag.
 * The fields are package-private and set only by the constructor.
 */
package com.seltevo.tukuoroclient.TukuProxy.iceSoapImpl;

import com.alexgilleran.icesoap.annotation.XMLField;
import com.alexgilleran.icesoap.annotation.XMLObject;
import com.seltevo.common.IceSoapWrapper.TukuIceSoapTask;
import com.seltevo.common.IceSoapWrapper.XmlBld;

public class RegisterNewUserTask extends TukuIceSoapTask<RegisterNewUserTask.Result> {

    String username;
    String password;
    String authUri;
    String entityType;
    boolean isSandBox;

    public RegisterNewUserTask(String username, String password, String authUri, String entityType, boolean isSandBox) {
        this.username = username;
        this.password = password;
        this.authUri = authUri;
        this.entityType = entityType;
        this.isSandBox = isSandBox;
    }

    @Override
    protected void FillRequest(XmlBld xml) {
        // isSandBox is passed as a boolean, not as formatted text, so XmlBld decides how it is
        // written.
        xml
                .addText("tukUserName", username)
                .addText("password", password)
                .addText("AuthenticationUri", authUri)
                .addText("entityType", entityType)
                .addText("isSandBox", isSandBox);
    }

    @Override
    protected String getSoapMethod() {
        return "RegisterNewSFUser";
    }

    @Override
    protected Class<Result> getResultClass() {
        return Result.class;
    }

    @XMLObject("//RegisterNewSFUserResult")
    public static class Result{
        /**
         * Bound to the text of the RegisterNewSFUserResult element itself.
         */
        @XMLField("")
        public boolean success;
    }

}

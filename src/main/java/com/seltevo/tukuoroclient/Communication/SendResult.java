/*
 * Holds the outcome of one SOAP call: either a success carrying a SoapObject or a SoapPrimitive,
 * or a failure carrying the exception. Each public constructor fills exactly one payload and
 * leaves the other two null, so callers check isSuccess and then call the getter that matches the
 * expected response type.
 */
package com.seltevo.tukuoroclient.Communication;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * The result from SendMessageToWebServerTask
 */
public class SendResult {
    private final boolean mSuccess;
    private final SoapPrimitive mPrimitiveResult;
    private final SoapObject mObjectResult;
    private final Exception mException;

    /**
     * Private so that only the three payload-specific constructors below can set the success flag.
     */
    private SendResult(boolean success, SoapPrimitive primitiveResult, SoapObject objectResult, Exception exception) {
        mSuccess = success;
        mPrimitiveResult = primitiveResult;
        mObjectResult = objectResult;
        mException = exception;
    }
    public SendResult(Exception exception) {
        this(false, null, null, exception);
    }

    public SendResult(SoapObject result) {
        this(true, null, result, null);
    }

    public SendResult(SoapPrimitive result) {
        this(true, result, null, null);
    }

    public boolean isSuccess() {
        return mSuccess;
    }

    public Exception getException() {
        return mException;
    }

    public SoapObject GetSoapObject() {
        return mObjectResult;
    }

    public SoapPrimitive GetSoapPrimitive() {
        return mPrimitiveResult;
    }

}

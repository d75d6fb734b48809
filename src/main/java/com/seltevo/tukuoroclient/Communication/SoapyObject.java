package com.seltevo.tukuoroclient.Communication;

import java.util.Map;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * An interface that marshals between internal representation to soap request.
 * It may either  modify the envelope and modify the request, or give the needed values
 * and let the framework do the serialization work
 */
public interface SoapyObject {

    //returns null if the request is filled by fillRequest instead
    Map<String, String> getValues();

    //fill the soapobject with values from the object. called only if getValues returns null
    void fillRequest(SoapObject request);

    //get soap action
    String getSoapAction();
    //get soap namespace
    String getSoapNamespace();
    //get soap method name
    String getSoapMethodName();
    /**
     * Called after the request is set as the envelope's output and before the call is sent. It may
     * change any envelope setting.
     */
    void modifyEnvelope(SoapSerializationEnvelope envelope);
}

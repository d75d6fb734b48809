/*
 * Carries a SOAP namespace, method name and argument map for requests whose arguments are a plain
 * name-to-value map, as produced by SoapyObjectBuilder. Because getValues returns the map, the
 * sender adds each entry as a property itself, so fillRequest and modifyEnvelope have nothing to
 * do here.
 */
package com.seltevo.tukuoroclient.Communication;

import java.util.Map;

import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;

/**
 * An implementation of SoapyObject, to be used when auto serialzing is used
 */
public class AutoSoapyObject implements SoapyObject {
    private String soapNamespace;
    private String  soapMethodName;
    private Map<String, String> mValues;

    public AutoSoapyObject(String soapNamespace, String  soapMethodName,  Map<String, String> values) {
        this.soapNamespace = soapNamespace;
        this.soapMethodName = soapMethodName;
        mValues = values;
    }

    @Override
    public Map<String, String> getValues() {
        return mValues;
    }

    @Override
    public void fillRequest(SoapObject request) {
        return;
    }

    @Override
    public String getSoapAction() {
        // The action is the two parts joined with no separator, so namespace "urn:svc/" and method
        // "Login" give "urn:svc/Login".
        return soapNamespace + soapMethodName;
    }

    @Override
    public String getSoapNamespace() {
        return soapNamespace;
    }

    @Override
    public String getSoapMethodName() {
        return soapMethodName;
    }

    @Override
    public void modifyEnvelope(SoapSerializationEnvelope envelope) {
        return;
    }
}

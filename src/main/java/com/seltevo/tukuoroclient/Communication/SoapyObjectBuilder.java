/*
 * Collects named string arguments through chained put calls, then wraps them with the namespace
 * and method name in an AutoSoapyObject.
 */
package com.seltevo.tukuoroclient.Communication;

import java.util.HashMap;
import java.util.Map;

/**
 * This class helps creating a SoapyObject
 */
public class SoapyObjectBuilder {
    private final Map<String, String> values = new HashMap<>();
    private final String soapNamespace;
    private final String  soapMethodName;

    public SoapyObjectBuilder(String soapNamespace, String  soapMethodName) {
        this.soapNamespace = soapNamespace;
        this.soapMethodName = soapMethodName;
    }

    public SoapyObjectBuilder put(String argumentName, String argumentValue) {
        // These checks throw Error rather than Exception, so a catch (Exception) block does not
        // stop them; null values are accepted.
        if(argumentName == null || argumentName.isEmpty()) {
            throw new Error("Argument name cannot be empty");
        }
        if(values.containsKey(argumentName)){
            throw new Error("Argument " + argumentName + " cannot be added twice. current value: " + values.get(argumentName));
        }
        values.put(argumentName, argumentValue);
        return this;
    }

    public AutoSoapyObject Build() {
        // The builder hands over its own map as is, so later put calls on this builder also change
        // the built object's values.
        return new AutoSoapyObject(soapNamespace, soapMethodName, values);
    }
}

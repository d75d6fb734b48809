// Stand-in for ksoap2-android, which is not served here: a small working SOAP 1.1 client with only
// the members this app calls.
package org.ksoap2;

/**
 * Base of the envelopes: the SOAP version constants and the namespaces of a SOAP 1.1 envelope.
 */
public class SoapEnvelope {
    public static final int VER11 = 110;

    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    /**
     * Only VER11 is supported; the value is kept but does not change the written envelope.
     */
    public final int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}

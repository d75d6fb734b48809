// Stand-in for ksoap2-android, which is not served here: a small working SOAP 1.1 client with only
// the members this app calls.
package org.ksoap2;

import java.io.IOException;

/**
 * A SOAP 1.1 Fault from the server. SoapSerializationEnvelope.getResponse throws it.
 */
public class SoapFault extends IOException {
    public final String faultcode;
    public final String faultstring;

    public SoapFault(String faultcode, String faultstring) {
        super(faultcode + ": " + faultstring);
        this.faultcode = faultcode;
        this.faultstring = faultstring;
    }
}

// Stand-in for ksoap2-android, which is not served here: a small working SOAP 1.1 client with only
// the members this app calls.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/**
 * POSTs a SOAP 1.1 envelope over HttpURLConnection and parses the answer into the envelope.
 */
public class HttpTransportSE {
    private final String url;
    private final int timeout;

    /**
     * Set by the app; accepted, with no effect here.
     */
    public boolean debug;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /**
     * Sends the envelope's output object with the given SOAPAction and extra headers (may be null)
     * and reads the answer into the envelope. An HTTP status other than 2xx throws IOException,
     * except a 500 that carries a SOAP Fault, which getResponse then throws.
     */
    public void call(String soapAction, SoapSerializationEnvelope envelope, List<HeaderProperty> headers)
            throws IOException, XmlPullParserException {
        String request = envelope.toXml();
        byte[] requestBytes = request.getBytes("UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("User-Agent", "ksoap2-android/2.6.0+");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            if (headers != null) {
                for (HeaderProperty header : headers) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            connection.setFixedLengthStreamingMode(requestBytes.length);

            OutputStream out = connection.getOutputStream();
            try {
                out.write(requestBytes);
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            boolean ok = status >= 200 && status < 300;
            InputStream in = ok ? connection.getInputStream() : connection.getErrorStream();
            byte[] responseBytes = in == null ? new byte[0] : readAll(in);
            if (!ok && (status != HttpURLConnection.HTTP_INTERNAL_ERROR || responseBytes.length == 0)) {
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }
            if (responseBytes.length > 0) {
                try {
                    envelope.parse(new ByteArrayInputStream(responseBytes));
                } catch (XmlPullParserException ex) {
                    if (ok) {
                        throw ex;
                    }
                    throw new IOException("HTTP request failed, HTTP status: " + status);
                }
            }
            if (!ok) {
                try {
                    envelope.getResponse();
                } catch (IOException fault) {
                    return; // a SOAP Fault: getResponse throws it again for the caller
                }
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            return in.readAllBytes();
        } finally {
            in.close();
        }
    }
}

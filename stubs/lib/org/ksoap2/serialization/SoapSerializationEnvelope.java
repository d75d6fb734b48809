// Stand-in for ksoap2-android, which is not served here: a small working SOAP 1.1 client with only
// the members this app calls.
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Writes the output SoapObject as the body of a SOAP 1.1 envelope and reads the body of the answer.
 * HttpTransportSE calls toXml and parse; the app sets dotNet and the output object and reads
 * getResponse.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    /**
     * The app sets it (to true); requests are always written as .NET expects: the method element
     * declares its namespace as the default one, so the child elements (and nested objects with
     * an empty namespace) take the method's namespace.
     */
    public boolean dotNet;

    private SoapObject bodyOut;
    private Object bodyIn;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = (SoapObject) soapObject;
    }

    /**
     * Accepted and ignored: requests are written from SoapObjects and answers are read as
     * SoapObject and SoapPrimitive, so no class mapping is needed.
     */
    public void addMapping(String namespace, String name, Class<?> clazz) {
    }

    /**
     * The first child of the response element, e.g. FooResult's value in
     * FooResponse/FooResult: a SoapPrimitive, a SoapObject, or null when the element was
     * xsi:nil or the response element was empty. Throws the fault when the server sent one.
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        if (bodyIn instanceof SoapObject && ((SoapObject) bodyIn).getPropertyCount() > 0) {
            return ((SoapObject) bodyIn).getProperty(0);
        }
        return null;
    }

    /**
     * The whole request envelope as XML text.
     */
    public String toXml() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        sb.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
                .append("\" xmlns:v=\"").append(ENV).append("\">");
        sb.append("<v:Header />");
        sb.append("<v:Body>");
        if (bodyOut != null) {
            writeElement(sb, bodyOut.getName(), bodyOut, "");
        }
        sb.append("</v:Body></v:Envelope>");
        return sb.toString();
    }

    private void writeElement(StringBuilder sb, String name, Object value, String defaultNs) {
        String ns = value instanceof SoapObject ? ((SoapObject) value).getNamespace() : null;
        sb.append('<').append(name);
        if (ns != null && ns.length() > 0 && !ns.equals(defaultNs)) {
            sb.append(" xmlns=\"").append(escape(ns)).append('"');
            defaultNs = ns;
        }
        if (value == null) {
            sb.append(" i:nil=\"true\" />");
            return;
        }
        sb.append('>');
        if (value instanceof SoapObject) {
            SoapObject obj = (SoapObject) value;
            for (int i = 0; i < obj.getPropertyCount(); i++) {
                PropertyInfo info = obj.getPropertyInfo(i);
                Object child = info.getValue();
                // A nameless property holding a SoapObject is written under the object's own name.
                String childName = info.getName();
                if ((childName == null || childName.length() == 0) && child instanceof SoapObject) {
                    childName = ((SoapObject) child).getName();
                }
                if (childName == null || childName.length() == 0) {
                    throw new IllegalArgumentException("Property " + i + " of " + obj.getName() + " has no name");
                }
                writeElement(sb, childName, child, defaultNs);
            }
        } else {
            sb.append(escape(value.toString()));
        }
        sb.append("</").append(name).append('>');
    }

    private static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\r': sb.append("&#13;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Reads an answer envelope. The first element of the Body is kept for getResponse; a Fault is
     * kept as a SoapFault.
     */
    public void parse(InputStream in) throws IOException, XmlPullParserException {
        bodyIn = null;
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(in, null);
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if (!ENV.equals(parser.getNamespace()) || !"Body".equals(parser.getName())) {
                readElement(parser); // the Header, skipped
                continue;
            }
            if (parser.nextTag() == XmlPullParser.START_TAG) {
                boolean fault = ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName());
                Object body = readElement(parser);
                bodyIn = fault ? new SoapFault(childText(body, "faultcode"), childText(body, "faultstring")) : body;
            }
            return;
        }
    }

    /**
     * Reads the element the parser is on, up to its end tag: null when xsi:nil, a SoapObject when
     * it has child elements or is empty, otherwise a SoapPrimitive of its text.
     */
    private static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        String ns = parser.getNamespace();
        String name = parser.getName();
        String nil = parser.getAttributeValue(XSI, "nil");
        StringBuilder text = new StringBuilder();
        SoapObject obj = null;
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                if (obj == null) {
                    obj = new SoapObject(ns, name);
                }
                String childName = parser.getName();
                obj.addProperty(childName, readElement(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("Unexpected end of document in " + name);
            }
        }
        if ("true".equals(nil) || "1".equals(nil)) {
            return null;
        }
        if (obj != null || text.length() == 0) {
            return obj != null ? obj : new SoapObject(ns, name);
        }
        return new SoapPrimitive(ns, name, text.toString());
    }

    private static String childText(Object element, String name) {
        if (element instanceof SoapObject) {
            SoapObject obj = (SoapObject) element;
            for (int i = 0; i < obj.getPropertyCount(); i++) {
                if (name.equals(obj.getPropertyInfo(i).getName()) && obj.getProperty(i) != null) {
                    return obj.getProperty(i).toString();
                }
            }
        }
        return null;
    }
}

/*
 * Stand-in for org.ksoap2.serialization.SoapSerializationEnvelope of the ksoap2-android library
 * (not available to this build). Only what clsWebService uses: the (version) constructor, the
 * public dotNet flag, setOutputSoapObject and getResponse.
 *
 * The request is a SOAP 1.1 envelope. With dotNet the operation element is in the operation's
 * namespace (default xmlns) and so is each parameter, as a .NET (WCF) service binds them:
 *   <NAME xmlns="NS" id="o0" c:root="1"><p1 i:type="d:string">..</p1><p2 i:type="d:int">..</p2></NAME>
 * Without dotNet the operation element carries a prefix and the parameters are unqualified.
 * The reply is read with XmlPullParser: the first element in the Body is either a SOAP Fault
 * (getResponse then throws an IOException with its faultcode and faultstring) or the
 * NAMEResponse element, whose first child (NAMEResult) gives the text getResponse returns.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.InputStream;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /** Writes the request the way a .NET service expects it (see the header comment). */
    public boolean dotNet;

    private Object bodyOut;
    private Object response;
    private String fault;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    /**
     * The text of the result element of the last reply (an empty element gives ""), or null
     * when the reply Body was empty. A reply that was a SOAP fault throws an IOException.
     */
    public Object getResponse() throws IOException {
        if (fault != null) {
            // A fault is thrown as a plain IOException with the fault text. ksoap2 throws
            // SoapFault, a subclass of IOException that keeps faultcode and faultstring as fields.
            throw new IOException(fault);
        }
        // The result is a String here. ksoap2 gives a SoapPrimitive, whose toString is the same
        // text.
        return response;
    }

    @Override
    public String writeRequest() {
        StringBuilder sb = new StringBuilder();
        sb.append("<v:Envelope xmlns:i=\"").append(XSI).append("\" xmlns:d=\"").append(XSD)
          .append("\" xmlns:c=\"").append(ENC).append("\" xmlns:v=\"").append(ENV).append("\">");
        sb.append("<v:Header />");
        sb.append("<v:Body>");
        if (bodyOut instanceof SoapObject) {
            SoapObject o = (SoapObject) bodyOut;
            String tag = dotNet ? o.name : "n0:" + o.name;
            sb.append('<').append(tag);
            if (dotNet) {
                sb.append(" xmlns=\"").append(escape(o.namespace)).append('"');
            } else {
                sb.append(" xmlns:n0=\"").append(escape(o.namespace)).append('"');
            }
            sb.append(" id=\"o0\" c:root=\"1\">");
            for (int i = 0; i < o.propertyNames.size(); i++) {
                String name = o.propertyNames.get(i);
                Object value = o.propertyValues.get(i);
                sb.append('<').append(name);
                if (value == null) {
                    sb.append(" i:nil=\"true\" />");
                    continue;
                }
                sb.append(" i:type=\"").append(xsdType(value)).append("\">");
                sb.append(escape(value.toString()));
                sb.append("</").append(name).append('>');
            }
            sb.append("</").append(tag).append('>');
        } else if (bodyOut != null) {
            throw new IllegalStateException("Only a SoapObject can be sent: " + bodyOut.getClass());
        }
        sb.append("</v:Body>");
        sb.append("</v:Envelope>");
        return sb.toString();
    }

    @Override
    public void readResponse(InputStream in) throws IOException, XmlPullParserException {
        response = null;
        fault = null;
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(true);
        XmlPullParser p = factory.newPullParser();
        p.setInput(in, null);
        p.nextTag();
        p.require(XmlPullParser.START_TAG, ENV, "Envelope");
        // Header (if any) is skipped; the Body is what matters.
        while (true) {
            if (p.nextTag() == XmlPullParser.END_TAG) {
                throw new XmlPullParserException("SOAP reply without Body", p, null);
            }
            if (ENV.equals(p.getNamespace()) && "Body".equals(p.getName())) {
                break;
            }
            skip(p);
        }
        if (p.nextTag() == XmlPullParser.END_TAG) {
            return;     // empty Body: no response
        }
        if ("Fault".equals(p.getName())) {
            readFault(p);
            return;
        }
        // p is on NAMEResponse; its first child is NAMEResult.
        if (p.nextTag() == XmlPullParser.END_TAG) {
            response = "";
            return;
        }
        // Nested elements inside the result are flattened into their joined text. ksoap2 would
        // return them as a SoapObject.
        response = readText(p);
    }

    private void readFault(XmlPullParser p) throws IOException, XmlPullParserException {
        String code = "";
        String string = "";
        while (p.nextTag() == XmlPullParser.START_TAG) {
            String name = p.getName();
            if ("faultcode".equals(name)) {
                code = readText(p);
            } else if ("faultstring".equals(name)) {
                string = readText(p);
            } else {
                skip(p);
            }
        }
        fault = "SoapFault - faultcode: '" + code + "' faultstring: '" + string + "'";
    }

    /** All the text inside the current element, up to its end tag (nested tags ignored). */
    private static String readText(XmlPullParser p) throws IOException, XmlPullParserException {
        StringBuilder sb = new StringBuilder();
        int depth = 1;
        while (depth > 0) {
            switch (p.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.TEXT:
                    sb.append(p.getText());
                    break;
                case XmlPullParser.END_DOCUMENT:
                    throw new XmlPullParserException("Unexpected end of SOAP reply", p, null);
                default:
                    break;
            }
        }
        return sb.toString();
    }

    private static void skip(XmlPullParser p) throws IOException, XmlPullParserException {
        readText(p);
    }

    private static String xsdType(Object value) {
        if (value instanceof Integer) return "d:int";
        if (value instanceof Long) return "d:long";
        if (value instanceof Boolean) return "d:boolean";
        if (value instanceof Double) return "d:double";
        if (value instanceof Float) return "d:float";
        return "d:string";
    }

    private static String escape(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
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
}

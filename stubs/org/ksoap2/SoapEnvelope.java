/*
 * Stand-in for org.ksoap2.SoapEnvelope of the ksoap2-android library (not available to this
 * build). Only what clsWebService uses: the VER11 constant and the type HttpTransportSE.call
 * takes. The two abstract methods are the stand-in's own link between the envelope and the
 * transport: the envelope writes the request document and reads the reply document.
 */
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

public abstract class SoapEnvelope {

    /** SOAP 1.1, the only version this stand-in writes. */
    public static final int VER11 = 110;

    /** Namespaces of a SOAP 1.1 envelope and of the .NET type attributes. */
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";

    protected final int version;

    protected SoapEnvelope(int version) {
        // Only VER11 is accepted here and any other version throws. ksoap2 also accepts VER10 and
        // VER12.
        if (version != VER11) {
            throw new IllegalArgumentException("Only SoapEnvelope.VER11 is supported: " + version);
        }
        this.version = version;
    }

    /** The whole request document, as text. */
    public abstract String writeRequest();

    /** Reads the reply document: its result, or the SOAP fault it carries. */
    public abstract void readResponse(InputStream in) throws IOException, XmlPullParserException;
}

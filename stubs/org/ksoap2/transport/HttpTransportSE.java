/*
 * Stand-in for org.ksoap2.transport.HttpTransportSE of the ksoap2-android library (not available
 * to this build). Only what clsWebService uses: the (url) constructor and call(soapAction,
 * envelope). call POSTs the envelope's SOAP 1.1 request with HttpURLConnection
 * (Content-Type text/xml; charset=utf-8, SOAPAction header, 15 s connect and read timeouts) and
 * hands the reply to the envelope. A reply with HTTP status 400 or more is read only when it is
 * an XML document (a SOAP fault); otherwise the status is thrown as an IOException.
 */
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {

    private static final int TIMEOUT_MS = 15000;

    private final String url;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        byte[] request = envelope.writeRequest().getBytes("UTF-8");
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
            connection.setFixedLengthStreamingMode(request.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(request);
            } finally {
                out.close();
            }

            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String contentType = connection.getContentType();
            boolean xml = contentType != null && contentType.toLowerCase().contains("xml");
            if (status >= 400 && (in == null || !xml)) {
                // A plain IOException is thrown here. ksoap2 throws HttpResponseException, a
                // subclass of IOException that carries the status code.
                throw new IOException("HTTP request failed, HTTP status: " + status);
            }
            byte[] reply = readAll(in);
            if (status < 400) {
                envelope.readResponse(new ByteArrayInputStream(reply));
            } else {
                try {
                    envelope.readResponse(new ByteArrayInputStream(reply));
                } catch (XmlPullParserException e) {
                    throw new IOException("HTTP request failed, HTTP status: " + status);
                }
            }
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) != -1) {
                buffer.write(chunk, 0, n);
            }
        } finally {
            in.close();
        }
        return buffer.toByteArray();
    }
}

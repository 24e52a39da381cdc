/*
 * Sends one SoapClient request over a javax.microedition.io HttpConnection and returns the whole
 * answer body as bytes. It opens the address with timeouts requested, sets the method and the
 * collected header pairs, writes any body, checks the status and reads the stream to its end. The
 * finally block closes the connection on every path, including a thrown status error, which
 * SoapClient.execute turns into a failed packet.
 */
package com.talrino.laptop;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unnamed.SoapClient;

/**
 * The HTTP exchange through javax.microedition.io, for platforms outside the supported phones
 * (the emulator and desktops).
 */
public class LHTTPRequest extends SoapClient {
    /**
     * Any answer other than 200 OK counts as a failed exchange.
     */
    protected byte[] exchange(String method, String address, byte[] body) throws Exception {
        HttpConnection connection = (HttpConnection)Connector.open(address, Connector.READ_WRITE, true);
        try {
            connection.setRequestMethod(method);
            // headers holds name and value one after the other (setHeader adds both), so each step
            // of 2 is one header.
            for (int i = 0; i < headers.size(); i += 2) {
                connection.setRequestProperty((String)headers.elementAt(i), (String)headers.elementAt(i + 1));
            }
            if (body != null) {
                connection.setRequestProperty("Content-Length", "" + body.length);
                OutputStream out = connection.openOutputStream();
                out.write(body);
                out.close();
            }
            // Asking for the response code sends the request, so every header must already be set
            // by this point.
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode() + " from " + address);
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream answer = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // Stops at the end of the stream (-1), and also on a read of 0 bytes.
            while ((n = in.read(buffer)) > 0) {
                answer.write(buffer, 0, n);
            }
            in.close();
            return answer.toByteArray();
        } finally {
            connection.close();
        }
    }
}

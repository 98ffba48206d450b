/*
 * Sends one UTF-8 body per call as a POST with a SOAP 1.2 content type, reads the whole reply into
 * a string and disconnects in every case.
 */
package com.prisatia.rrlib2.rrhelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Posts a SOAP 1.2 request to the loyalty server and returns the reply's text.
 */
public class MRRConnection {

    /**
     * Throws IOException on a network failure, on a timeout (15 s to connect, 30 s per read) or on
     * any status other than 200, so callers get a body only on success. The body's byte length is
     * fixed before writing, so the request streams unbuffered and the length matches even with
     * multi-byte characters.
     */
    public String downloadUrl(String myurl, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(myurl).openConnection();
        try {
            conn.setReadTimeout(30000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/soap+xml; charset=utf-8");
            byte[] out = body.getBytes(StandardCharsets.UTF_8);
            conn.setFixedLengthStreamingMode(out.length);
            try (OutputStream os = conn.getOutputStream()) {
                os.write(out);
            }
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            try (InputStream is = conn.getInputStream()) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Reads 8 KB at a time until end of stream and decodes once at the end, so a
                // multi-byte character split across reads stays whole.
                for (int n; (n = is.read(buffer)) != -1; ) {
                    reply.write(buffer, 0, n);
                }
                return reply.toString("UTF-8");
            }
        } finally {
            conn.disconnect();
        }
    }
}

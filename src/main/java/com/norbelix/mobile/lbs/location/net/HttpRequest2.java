/*
 * Wraps the life of one HttpURLConnection. The constructor stores the request parts, and execute
 * opens the connection, sets headers, writes the POST body and returns the status. readBody reads
 * the reply from that same connection, and close disconnects it and clears it. connection is the
 * only state shared between calls, so readBody returns 0 before execute and after close.
 */
package com.norbelix.mobile.lbs.location.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * One GET or POST of the location server, with extra headers and one timeout for connect and
 * read. Use: execute, then readBody when the status is 200, then close.
 */
class HttpRequest2 {

    private final String url;
    private final boolean post;
    private final byte[] body;
    private final HashMap<String, String> headers;
    private final int timeoutMs;
    /**
     * Null until execute and again after close.
     */
    private HttpURLConnection connection;

    public HttpRequest2(String url, boolean post, byte[] body, HashMap<String, String> headers, int timeoutMs) {
        this.url = url;
        this.post = post;
        this.body = body;
        this.headers = headers;
        this.timeoutMs = timeoutMs;
    }

    /**
     * Sends the request, through proxy when it is a java.net.Proxy, and returns the HTTP
     * status.
     */
    public int execute(Object proxy) throws IOException {
        URL target = new URL(url);
        // Any object that is not a Proxy, null included, uses the default connection.
        connection = (HttpURLConnection) (proxy instanceof Proxy
                ? target.openConnection((Proxy) proxy) : target.openConnection());
        connection.setConnectTimeout(timeoutMs);
        connection.setReadTimeout(timeoutMs);
        connection.setUseCaches(false);
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                // Headers with a null value are skipped.
                if (header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
        }
        if (post) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            // Set after the custom headers, so it overrides any Content-Type passed in them.
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] data = body != null ? body : new byte[0];
            // The length is fixed in advance; a null body is sent as 0 bytes.
            connection.setFixedLengthStreamingMode(data.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }
        } else {
            connection.setRequestMethod("GET");
        }
        // For GET the request is actually sent here, by getResponseCode.
        return connection.getResponseCode();
    }

    /**
     * Appends the reply text (UTF-8) to out and returns the number of characters read.
     */
    public int readBody(StringBuilder out) throws IOException {
        if (connection == null) {
            return 0;
        }
        // HttpURLConnection throws here for error statuses (400 and up), hence reading only after
        // a 200.
        InputStream in = connection.getInputStream();
        Reader reader = new InputStreamReader(in, "UTF-8");
        int total = 0;
        try {
            char[] buffer = new char[1024];
            int n;
            while ((n = reader.read(buffer)) != -1) {
                out.append(buffer, 0, n);
                // Counts characters, not bytes.
                total += n;
            }
        } finally {
            reader.close();
        }
        return total;
    }

    public void close() throws IOException {
        if (connection != null) {
            connection.disconnect();
            // Clearing the field makes a second close do nothing.
            connection = null;
        }
    }
}

/*
 * Sends one HTTP request per call over HttpURLConnection, with 10-second connect and read timeouts
 * and caching off. get and post both go through send, which sets the headers, writes the body if
 * there is one, then reads the whole response as UTF-8 text. Any exception is logged and gives
 * null, and the connection is disconnected in every case.
 */
package com.netease.nrtc.base.http;

import com.netease.nrtc.base.IOUtils;
import com.netease.nrtc.base.Trace;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Blocking HTTP calls; run them off the main thread. A transport failure returns null, while an
 * answer with any status code returns its code and body.
 */
public final class HttpClient {
    private static final int TIMEOUT_MS = 10 * 1000;

    public static final class HttpResponse {
        public final int code;
        public final String body;

        HttpResponse(int code, String body) {
            this.code = code;
            this.body = body;
        }

        @Override
        public String toString() {
            return "HttpResponse{code=" + code + ", body=" + body + "}";
        }
    }

    public static HttpResponse get(String url, Map<String, String> headers, byte[] body) {
        return send("GET", url, headers, body);
    }

    public static HttpResponse post(String url, Map<String, String> headers, byte[] body) {
        return send("POST", url, headers, body);
    }

    private static HttpResponse send(String method, String url, Map<String, String> headers, byte[] body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setUseCaches(false);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                try {
                    out.write(body);
                } finally {
                    IOUtils.close(out);
                }
            }
            int code = connection.getResponseCode();
            // For codes 400 and above the body is on the error stream, because getInputStream
            // throws for those codes.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new HttpResponse(code, readAll(in));
        } catch (Exception e) {
            Trace.logError("HttpClient", method + " " + url + " failed: " + e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws java.io.IOException {
        // getErrorStream may return null when the server sent no body; that reads as an empty
        // string.
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decoding waits until every byte is collected, so a multi-byte character split across
            // two reads stays whole.
            return out.toString("UTF-8");
        } finally {
            IOUtils.close(in);
        }
    }
}

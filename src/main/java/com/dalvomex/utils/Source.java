/*
 * Builds one HTTP upload with chained setters, then upload opens the connection, applies method,
 * timeouts and headers, streams the input as a fixed-length body while reporting progress, and
 * reads the answer. The setters must be called before upload; the method defaults to POST.
 */
package com.dalvomex.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/** One HTTP upload: Source.fromURL(url).method("PUT").headers(...).upload(stream, progress). */
public final class Source {

    private final String url;
    private String method = "POST";
    private Map<String, String> headers;
    private String contentType;
    /**
     * Left at 0, the two timeouts mean no limit for HttpURLConnection.
     */
    private int connectTimeout;
    private int readTimeout;

    private Source(String url) {
        this.url = url;
    }

    public static Source fromURL(String url) {
        return new Source(url);
    }

    public Source method(String method) {
        this.method = method;
        return this;
    }

    public Source headers(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    public Source contentType(String contentType) {
        this.contentType = contentType;
        return this;
    }

    public Source connectTimeout(int millis) {
        this.connectTimeout = millis;
        return this;
    }

    public Source readTimeout(int millis) {
        this.readTimeout = millis;
        return this;
    }

    /**
     * Sends the stream as the body and gives the answer's body, of an error status too; null when
     * the progress callback stopped it.
     */
    public byte[] upload(InputStream in, SourceHandle.ProgressCallback progressCallback) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            connection.setConnectTimeout(connectTimeout);
            connection.setReadTimeout(readTimeout);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // Set after the headers, so it replaces any Content-Type that the map holds.
            if (contentType != null) {
                connection.setRequestProperty("Content-Type", contentType);
            }
            // Output must be enabled before getOutputStream, and the length fixed before
            // connecting.
            connection.setDoOutput(true);
            // Files and byte arrays tell their whole length here; progress is the part of it sent.
            long total = in.available();
            // A fixed length lets the body stream out without being buffered whole; the server
            // expects exactly total bytes.
            connection.setFixedLengthStreamingMode(total);
            OutputStream out = connection.getOutputStream();
            byte[] buffer = new byte[8192];
            long sent = 0;
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                sent += n;
                // Percent of the body sent: 4,096 of 16,384 bytes gives 25; false from the
                // callback stops here.
                if (progressCallback != null && !progressCallback.onProgress((int) (sent * 100 / total))) {
                    // The body stays short of its length, so the server never takes it.
                    return null;
                }
            }
            out.close();
            // For 400 and above getInputStream would throw, so the error stream is read; it can be
            // null, which yields an empty array.
            InputStream answer = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            if (answer != null) {
                try (InputStream input = answer) {
                    // The upload buffer is reused for reading the answer.
                    for (int n; (n = input.read(buffer)) > 0; ) body.write(buffer, 0, n);
                }
            }
            return body.toByteArray();
        } finally {
            // Runs on every exit, including the early return after a stop.
            connection.disconnect();
        }
    }
}

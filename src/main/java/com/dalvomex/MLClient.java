/*
 * Sends one MLRequest with HttpURLConnection on the calling thread, then turns the answer into
 * JSON. execute stores the status code and body text in the instance, and parseResponse reads that
 * state, so it must follow execute on the same instance. Timeouts, I/O failures, error statuses
 * and unparseable JSON all come out as SDK exceptions.
 */
package com.dalvomex;

import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.exception.MLServerException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs one MLRequest over HTTP on the calling thread and parses the answer.
 */
public class MLClient {

    /**
     * request.getMethod() is an index into this array: 0 is GET, 1 POST, 2 PUT and 3 DELETE.
     */
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE"};

    /**
     * These hold nothing until execute succeeds, so parseResponse before execute finds no body to
     * read.
     */
    private int statusCode;
    private String responseBody;

    public static MLClient newClient() {
        return new MLClient();
    }

    /** Sends the request and keeps the answer; a timeout or a broken connection throws. */
    public MLClient execute(MLRequest request) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
            // Both limits are 15 seconds, and going past either one ends in the timeout error
            // below.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setRequestMethod(METHODS[request.getMethod()]);
            for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            MLRequest.Body body = request.getBody();
            if (body != null) {
                connection.setDoOutput(true);
                // This is set after the request's own headers, so it replaces any Content-Type
                // among them.
                connection.setRequestProperty("Content-Type", body.getContentType());
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getContent());
                }
            }
            statusCode = connection.getResponseCode();
            // Statuses of 400 and up carry their body on the error stream, which may be null; the
            // body then reads as "".
            InputStream in = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            responseBody = in == null ? "" : read(in);
            connection.disconnect();
            return this;
        } catch (SocketTimeoutException e) {
            throw MLExceptionHandler.timeoutError();
        } catch (IOException e) {
            throw new MLServerException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at the end of the stream, which stops the loop.
            for (int n; (n = input.read(buffer)) > 0; ) out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The answer as a JSONObject or a JSONArray. An error status throws the error its body names;
     * an empty body reads as an empty object or array.
     */
    public <T> T parseResponse(Class<T> type) {
        // For example, a 404 answer throws the error that apiError builds from the body, tagged
        // with status 404.
        if (statusCode >= 400) {
            MLServerException error = MLExceptionHandler.apiError(responseBody);
            error.setHttpStatusCode(statusCode);
            throw error;
        }
        String text = responseBody.trim();
        try {
            // An empty or all-blank body parses as "{}" here, or as "[]" for any other requested
            // type.
            if (type == JSONObject.class) return type.cast(new JSONObject(text.isEmpty() ? "{}" : text));
            return type.cast(new JSONArray(text.isEmpty() ? "[]" : text));
        } catch (JSONException e) {
            throw MLExceptionHandler.parseJsonError(e);
        }
    }
}

/*
 * Carries one request's URL, method code, headers and body, set once through Builder and read back
 * by getters; Body holds the encoded bytes with their content type.
 */
package com.dalvomex;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * One HTTP request of the SDK. Methods: 0 GET, 1 POST, 2 PUT, 3 DELETE.
 */
public class MLRequest {

    private final String url;
    private final int method;
    private final Map<String, String> headers;
    private final Body body;

    /**
     * The headers map is held by reference, not copied, so a later change made through that map
     * shows in this request.
     */
    private MLRequest(Builder builder) {
        url = builder.url;
        method = builder.method;
        headers = builder.headers;
        body = builder.body;
    }

    public String getUrl() {
        return url;
    }

    public int getMethod() {
        return method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Body getBody() {
        return body;
    }

    public static class Builder {

        private String url;
        /**
         * Left unset, the method stays 0, which is GET.
         */
        private int method;
        /**
         * Starts empty so a request built without headers(...) still has a map; headers(null)
         * replaces it with null.
         */
        private Map<String, String> headers = new HashMap<>();
        private Body body;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        public Builder method(int method) {
            this.method = method;
            return this;
        }

        public Builder headers(Map<String, String> headers) {
            this.headers = headers;
            return this;
        }

        /**
         * Null, the default, means the request has no body.
         */
        public Builder body(Body body) {
            this.body = body;
            return this;
        }

        public MLRequest build() {
            return new MLRequest(this);
        }
    }

    public static class Body {

        private final byte[] content;
        private final String contentType;

        private Body(byte[] content, String contentType) {
            this.content = content;
            this.contentType = contentType;
        }

        /** A JSON body; null gives no body. */
        public static Body from(JSONObject json) {
            // The JSON text is encoded as UTF-8, matching the charset named in the content type.
            return json == null ? null
                    : new Body(json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        public byte[] getContent() {
            return content;
        }

        public String getContentType() {
            return contentType;
        }
    }
}

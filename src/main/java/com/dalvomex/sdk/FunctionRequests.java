/*
 * Builds the request that calls a named server function at functions/<name>. The params are
 * encoded with the shared ObjectEncoder and sent with method 1, and ResponseParseTask parses the
 * reply for the callback.
 */
package com.dalvomex.sdk;

import com.dalvomex.FunctionCallback;
import com.dalvomex.MLHeaders;
import com.dalvomex.MLRequest;
import com.dalvomex.DalvoMex;
import com.dalvomex.utils.Validator;

import java.util.Map;

import org.json.JSONObject;

public class FunctionRequests {

    public static <T> FileOperation callFunction(String name, Map<String, ?> params, FunctionCallback<T> doneCallback) {
        Validator.assertNotNull(name, "Function name");

        // Create the request
        String url = String.format("%s/functions/%s", DalvoMex.apiUrl, name);
        JSONObject encoded = null;
        if (params != null) {
            // A null params map leaves the body null; otherwise the cast expects the encoder to
            // return a JSONObject for a Map, and any other type would throw ClassCastException.
            encoded = (JSONObject) ValueEncoder.encodeValue(params, ObjectEncoder.getInstance());
        }
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(1)
                .body(MLRequest.Body.from(encoded))
                .headers(MLHeaders.defaultHeaders())
                .build();

        return FileOperation.create(request, new ResponseParseTask(doneCallback));
    }

}

/*
 * Builds the request that fetches configuration values for the current app and installation,
 * optionally limited to a set of keys. The body is a JSON object with appId, installId and keys,
 * sent with method 1 to apiUrl plus cconfigs/keys, and CloudConfigTask turns the response into the
 * callback result.
 */
package com.dalvomex.sdk;

import com.dalvomex.ConfigCallback;
import com.dalvomex.MLHeaders;
import com.dalvomex.MLInstallation;
import com.dalvomex.MLRequest;
import com.dalvomex.DalvoMex;
import com.dalvomex.exception.MLExceptionHandler;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigRequests {

    public static FileOperation fetchConfig(Collection<String> keys, ConfigCallback callback) {

        // Create the request
        String url = String.format("%s/%s", DalvoMex.apiUrl, "cconfigs/keys");
        JSONObject jsonObject = new JSONObject();
        try {
            // Each JSON failure is rethrown through encodeJsonError naming the field that could
            // not be written.
            jsonObject.put("appId", DalvoMex.getApplicationId());
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("appId", e);
        }
        String installationId = MLInstallation.getCurrentInstallationId();
        try {
            // org.json's put with a null value removes the key, so a missing installation id
            // leaves installId out of the body.
            jsonObject.put("installId", installationId);
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("installId", e);
        }
        // Null or empty keys omit the field; keys ["theme","limit"] add "keys":["theme","limit"].
        if (null != keys && keys.size() > 0) {
            try {
                jsonObject.put("keys", new JSONArray(keys));
            } catch (JSONException e) {
                throw MLExceptionHandler.encodeJsonError("keys", e);
            }
        }

        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(1)
                .body(MLRequest.Body.from(jsonObject))
                .headers(MLHeaders.defaultHeaders())
                .build();

        return FileOperation.create(request, new CloudConfigTask(callback));
    }

}

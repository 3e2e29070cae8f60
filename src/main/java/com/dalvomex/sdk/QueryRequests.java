/*
 * Turns a query into a request on its class's endpoint, with the query's where clause and key list
 * as URL parameters, and pairs it with a QueryTask that reads the answer.
 */
package com.dalvomex.sdk;

import android.net.Uri;

import com.dalvomex.DalvoMex;
import com.dalvomex.FindCallback;
import com.dalvomex.MLHeaders;
import com.dalvomex.MLObject;
import com.dalvomex.MLQuery;
import com.dalvomex.MLRequest;
import com.dalvomex.utils.Validator;

import org.json.JSONObject;

public class QueryRequests {

    /**
     * Finds the objects the query matches, in the query's cache policy.
     */
    public static <T extends MLObject> FileOperation find(MLQuery<T> query, FindCallback<T> callback) {
        Validator.assertNotNull(query, "Query");

        // Create the request
        JSONObject json = query.toJson();
        // The where object is percent-encoded as JSON text, e.g. {"a":1} becomes
        // %7B%22a%22%3A1%7D.
        String url = String.format("%s/classes/%s?where=%s", DalvoMex.apiUrl, query.getClassName(),
                Uri.encode(json.optJSONObject("where").toString()));
        // keys is added only when the query's JSON has it.
        if (json.has("keys")) {
            url += "&keys=" + Uri.encode(json.optString("keys"));
        }
        MLRequest request = new MLRequest.Builder()
                .url(url)
                .method(0)
                .headers(MLHeaders.defaultHeaders())
                .build();

        return FileOperation.create(request, new QueryTask<>(query, callback));
    }
}

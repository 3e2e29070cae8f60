package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

/** The answer to a cloud function, {"result": ...}: the decoded result is the callback's value. */
class ResponseParseTask extends JsonTask {

    ResponseParseTask(MLCallback<?> callback) {
        super(callback);
    }

    @Override
    protected void onResult(JSONObject jsonObject) throws MLException {
        // A missing result gives null from opt and JSON null gives null from decode, so both reach
        // the callback as null.
        postSuccess(callback, new ObjectLookup().decode(jsonObject.opt("result")));
    }
}

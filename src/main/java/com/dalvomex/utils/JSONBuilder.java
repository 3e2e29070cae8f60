package com.dalvomex.utils;

import com.dalvomex.exception.MLExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONBuilder {

    private final JSONObject json = new JSONObject();

    /** Puts the value even when it is null, which is sent as JSON null. */
    public JSONBuilder putAlways(String key, Object value) {
        try {
            // JSONObject.put with a null value removes the key, so JSONObject.NULL is put to keep
            // it.
            json.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            // put throws for a null key or a NaN or infinite number.
            throw MLExceptionHandler.encodeJsonError(key, e);
        }
        return this;
    }

    public JSONObject build() {
        return json;
    }
}

/*
 * Encodes a referenced object as a pointer through one shared instance that holds no state;
 * SetOperation.toJsonValue uses it as its context.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLObject;
import com.dalvomex.exception.MLExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

/** Writes an object as a pointer: {"__type": "Pointer", "className": ..., "objectId": ...}. */
public final class ObjectEncoder implements JsonEncodeContext {

    private static final ObjectEncoder INSTANCE = new ObjectEncoder();

    private ObjectEncoder() {
    }

    public static ObjectEncoder getInstance() {
        return INSTANCE;
    }

    @Override
    public JSONObject encodeObject(MLObject object) throws JSONException {
        // Without an id there is nothing to point at, so encoding throws instead of writing a
        // pointer with no id.
        if (object.getObjectId() == null) {
            throw MLExceptionHandler.missingObjectId();
        }
        JSONObject json = new JSONObject();
        json.put("__type", "Pointer");
        json.put("className", object.getClassName());
        json.put("objectId", object.getObjectId());
        return json;
    }
}

/*
 * Contract for values that render to JSON, apply to an MLObject field and combine with a previous
 * value.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLObject;

import org.json.JSONException;

public interface JsonConvertible {

    Object toJsonValue();

    Object writeJson(JsonEncodeContext context) throws JSONException;

    Object apply(Object value, MLObject object, String field);

    JsonConvertible combine(JsonConvertible previous);

}

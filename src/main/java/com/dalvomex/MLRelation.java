package com.dalvomex;

import com.dalvomex.sdk.JsonEncodeContext;
import com.dalvomex.utils.JSONBuilder;

import org.json.JSONObject;

/** A relation field: the objects of one class that a field of an object relates to. */
public class MLRelation {

    private final String targetClass;

    public MLRelation(String targetClass) {
        this.targetClass = targetClass;
    }

    public JSONObject encode(JsonEncodeContext context) {
        // Only the class name is encoded, e.g. {"__type": "Relation", "className": "Post"}.
        return new JSONBuilder().putAlways("__type", "Relation").putAlways("className", targetClass).build();
    }
}

/*
 * Replaces a field outright: the stored value is what apply returns and what writeJson encodes,
 * whatever the previous value was.
 */
package com.dalvomex.sdk;

import com.dalvomex.MLObject;

/** Sets a field to a value. */
public class SetOperation implements JsonConvertible {

    private final Object value;

    public SetOperation(Object value) {
        this.value = value;
    }

    @Override
    public Object toJsonValue() {
        // Referenced objects are written as pointers here; writeJson lets a caller choose another
        // context.
        return writeJson(ObjectEncoder.getInstance());
    }

    @Override
    public Object writeJson(JsonEncodeContext context) {
        return ValueEncoder.encodeValue(value, context);
    }

    @Override
    public Object apply(Object previous, MLObject object, String field) {
        return value;
    }

    /** The later value wins. */
    @Override
    public JsonConvertible combine(JsonConvertible previous) {
        return this;
    }
}

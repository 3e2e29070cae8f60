package com.dalvomex.sdk;

import com.dalvomex.MLObject;

import org.json.JSONException;

/** Decides how ValueEncoder writes an object that a value points at. */
public interface JsonEncodeContext {

    /**
     * ObjectEncoder answers a pointer and throws when the object has no id.
     */
    Object encodeObject(MLObject object) throws JSONException;
}

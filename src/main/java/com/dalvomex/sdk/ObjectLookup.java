package com.dalvomex.sdk;

import android.util.Base64;

import com.dalvomex.MLFile;
import com.dalvomex.MLGeoPoint;
import com.dalvomex.MLObject;
import com.dalvomex.MLRelation;
import com.dalvomex.utils.JSONBuilder;
import com.dalvomex.utils.MLUtils;

import org.json.JSONObject;

/**
 * Reads the server's JSON forms of values back ("__type" Date, Bytes, Pointer, GeoPoint, File,
 * Relation); a pointer becomes the object that lookupObject gives. Other JSON stays as it is.
 */
public class ObjectLookup {

    /** An object known only by its class and id. */
    public MLObject lookupObject(String className, String id) {
        // The object carries only its id; its other fields are not loaded.
        return MLObject.fromJson(new JSONBuilder().putAlways("objectId", id).build(), className, false);
    }

    public Object decode(Object value) {
        // JSON null becomes Java null.
        if (value == JSONObject.NULL) {
            return null;
        }
        if (!(value instanceof JSONObject)) {
            // Strings, numbers, booleans and arrays come back as they are. Typed values inside an
            // array stay JSON.
            return value;
        }
        JSONObject json = (JSONObject) value;
        // An object without __type reads "" and is returned as JSON.
        switch (json.optString("__type")) {
            case "Date":
                // An iso that does not parse gives null.
                return MLUtils.stringToDate(json.optString("iso"));
            case "Bytes":
                return Base64.decode(json.optString("base64"), Base64.NO_WRAP);
            case "Pointer":
                return lookupObject(json.optString("className"), json.optString("objectId"));
            case "GeoPoint":
                // A missing coordinate reads as NaN.
                return new MLGeoPoint(json.optDouble("latitude"), json.optDouble("longitude"));
            case "File":
                return new MLFile(json.optString("name"), json.optString("url"));
            case "Relation":
                return new MLRelation(json.optString("className"));
            default:
                return json;
        }
    }
}

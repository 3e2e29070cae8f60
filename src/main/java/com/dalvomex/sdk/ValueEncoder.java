/*
 * Turns values held by SDK objects into JSON-ready forms. encodeValue dispatches on type, and
 * MLObjects go to the JsonEncodeContext. Dates, bytes, files and geo points become small objects
 * tagged with a "__type" field. Maps, lists, JSONObject and JSONArray are copied with each element
 * encoded recursively. null becomes JSONObject.NULL, values DalvoMex.isValidType accepts pass
 * through unchanged, anything else raises IllegalArgumentException, and JSON errors are rethrown
 * through MLExceptionHandler.encodeJsonError.
 */
package com.dalvomex.sdk;

import android.text.TextUtils;
import android.util.Base64;

import com.dalvomex.MLFile;
import com.dalvomex.MLGeoPoint;
import com.dalvomex.MLObject;
import com.dalvomex.MLQuery;
import com.dalvomex.MLRelation;
import com.dalvomex.DalvoMex;
import com.dalvomex.exception.MLExceptionHandler;
import com.dalvomex.utils.MLUtils;

import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ValueEncoder {

    /**
     * Each element goes through encodeValue and so to encodeContext.encodeObject; the array
     * follows the set's iteration order.
     */
    public static JSONArray encodeSet(Set<MLObject> set, JsonEncodeContext encoder)
            throws JSONException {
        JSONArray array = new JSONArray();
        for (MLObject o : set) {
            array.put(encodeValue(o, encoder));
        }
        return array;
    }

    public static JSONObject encodeDate(Date date) {
        JSONObject json = new JSONObject();
        // The result has the shape {"__type":"Date","iso":<string from MLUtils.dateToString>}.
        String d = MLUtils.dateToString(date);
        try {
            json.put("__type", "Date");
            json.put("iso", d);
            return json;
        } catch (JSONException e) {
            // This should not happen
            throw new RuntimeException(e);
        }
    }

    public static JSONObject encodeBytes(byte[] bytes) {
        JSONObject json = new JSONObject();
        // NO_WRAP: the string has no line breaks.
        String base64 = Base64.encodeToString(bytes, Base64.NO_WRAP);
        try {
            // Example: the bytes 1, 2, 3 give base64 "AQID".
            json.put("__type", "Bytes");
            json.put("base64", base64);
            return json;
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("Bytes", e);
        }
    }

    public static JSONObject encodeFile(MLFile mlFile) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("__type", "File");
        json.put("name", mlFile.getName());
        String url = mlFile.getUrl();
        // A missing url is written as "" so the key is always present; putting null would drop it.
        json.put("url", TextUtils.isEmpty(url) ? "" : url);
        return json;
    }

    public static JSONObject encodeGeoPoint(MLGeoPoint geoPoint) {
        JSONObject json = new JSONObject();
        try {
            json.put("__type", "GeoPoint");
            json.put("latitude", geoPoint.getLatitude());
            json.put("longitude", geoPoint.getLongitude());
            return json;
        } catch (JSONException e) {
            throw MLExceptionHandler.encodeJsonError("GeoPoint", e);
        }
    }


    /**
     * 将存储的value转为json对象
     */
    public static Object encodeValue(Object value, JsonEncodeContext encodeContext) {
        try {
            // Order matters. A value matching several branches is encoded by the first one, e.g.
            // MLRelation is tested before JsonConvertible, and the SDK types before Map, List and the
            // JSON containers.
            if (value instanceof MLObject) {
                return encodeContext.encodeObject((MLObject) value);
            } else if (value instanceof MLQuery) {
                return ((MLQuery) value).toJson();
            } else if (value instanceof Date) {
                return encodeDate((Date) value);
            } else if (value instanceof byte[]) {
                return encodeBytes((byte[]) value);
            } else if (value instanceof MLFile) {
                return encodeFile((MLFile) value);
            } else if (value instanceof MLGeoPoint) {
                return encodeGeoPoint((MLGeoPoint) value);
            } else if (value instanceof Map) {
                Map map = (Map) value;
                JSONObject json = new JSONObject();
                Set<Map.Entry<Object, Object>> set = map.entrySet();
                for (Map.Entry<Object, Object> entry : set) {
                    // Keys must be Strings; any other key type fails the cast with a
                    // ClassCastException, which is not caught here.
                    json.put((String) entry.getKey(), encodeValue(entry.getValue(), encodeContext));
                }
                return json;
            } else if (value instanceof JSONObject) {
                JSONObject oldJson = (JSONObject) value;
                JSONObject newJson = new JSONObject();

                Iterator<?> iterator = oldJson.keys();
                while (iterator.hasNext()) {
                    String key = (String)iterator.next();
                    // Nested values are encoded too, so a JSONObject holding a Date or an MLObject
                    // comes out fully converted.
                    newJson.put(key,encodeValue(oldJson.opt(key),encodeContext));
                }
                return newJson;
            } else if (value instanceof List) {
                JSONArray array = new JSONArray();
                List oldList = (List) value;
                for (Object o : oldList) {
                    array.put(encodeValue(o, encodeContext));
                }
                return array;
            } else if (value instanceof JSONArray) {
                JSONArray old = (JSONArray) value;
                JSONArray newArray = new JSONArray();
                // The length is read once; the copy keeps the element order.
                for(int i=0, size = old.length();i<size;i++){
                    Object obj = old.opt(i);
                    newArray.put(encodeValue(obj,encodeContext));
                }
                return newArray;
            }else if(value instanceof MLRelation){
                return ((MLRelation)value).encode(encodeContext);
            }else if (value instanceof JsonConvertible) {
                return ((JsonConvertible) value).writeJson(encodeContext);
            } else if (value instanceof MLQuery.QueryConstraint) {
                return ((MLQuery.QueryConstraint) value).encode(encodeContext);
            } else if (value == null) {
                return JSONObject.NULL;
            } else if (!DalvoMex.isValidType(value)) {
                throw new IllegalArgumentException("invalid type for MLObject: "
                        + value.getClass().toString());
            } else {
                return value;
            }
        }catch (JSONException e){
            throw MLExceptionHandler.encodeJsonError("data",e);
        }
    }
}

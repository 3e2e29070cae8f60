package com.dalvomex;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The app's settings kept by the server, from an answer of [{"key": k, "value": v}, ...]. */
public class MLCloudConfig {

    private final Map<String, Object> values = new HashMap<>();

    public MLCloudConfig(JSONArray entries) {
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            // Entries that are not objects are skipped.
            if (entry != null) {
                // A missing key is stored as "". A repeated key keeps its last value.
                values.put(entry.optString("key"), entry.opt("value"));
            }
        }
    }

    public Object get(String key) {
        return values.get(key);
    }
}

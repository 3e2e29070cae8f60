package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLObject;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/** The answer to a batch save: each object whose item succeeded takes its saved fields and the answer. */
class BatchObjectSaveTask<T extends MLObject> extends BatchObjectTask<T> {

    private List<Map<String, JsonConvertible>> fieldsList;

    BatchObjectSaveTask(List<T> objects, List<Map<String, JsonConvertible>> fieldsList, MLCallback callback) {
        super(objects, callback);
        this.fieldsList = fieldsList;
    }

    @Override
    void handleItem(int i, JSONObject result) {
        // fieldsList.get(i) holds the fields sent for objects.get(i), so the two lists must line
        // up by index. A missing "success" passes null.
        objects.get(i).onSaveResult(result.optJSONObject("success"), fieldsList.get(i));
    }
}

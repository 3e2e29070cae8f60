package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLObject;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** The answer to a batch save: one {"success": {...}} or {"error": {...}} per object, in order. */
class BatchObjectSaveTask extends BatchTask {

    private List<? extends MLObject> objects;

    private List<Map<String, JsonConvertible>> fieldsList;

    BatchObjectSaveTask(List<? extends MLObject> objects, List<Map<String, JsonConvertible>> fieldsList,
            MLCallback callback) {
        super(callback);
        this.objects = objects;
        this.fieldsList = fieldsList;
    }

    @Override
    boolean checkResultSize(int size) {
        return size == objects.size();
    }

    @Override
    void handleItem(int i, JSONObject result) {
        objects.get(i).onFetchResult(result.optJSONObject("success"), fieldsList.get(i));
    }

    @Override
    void onSuccess(JSONArray array) {
        postSuccess(callback, (Object) null);
    }
}

package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLObject;
import com.dalvomex.exception.MLExceptionHandler;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The answer to a batch of requests on objects, one {"success": ...} or {"error": ...} per object
 * in order. For a batch delete, each object whose item succeeded is told it is gone.
 */
class BatchObjectTask<T extends MLObject> extends BatchTask {

    final List<T> objects;

    BatchObjectTask(List<T> objects, MLCallback callback) {
        super(callback);
        this.objects = objects;
    }

    @Override
    boolean checkResultSize(int size) {
        // The answer must hold exactly one item per object; the item at i belongs to
        // objects.get(i).
        return size == objects.size();
    }

    @Override
    void handleItem(int i, JSONObject result) {
        // A null item is no success: the batch fails.
        if (result == null) throw MLExceptionHandler.batchFailed();
        // Each object is told as its own item is handled, before success is posted.
        objects.get(i).onDeleteResult();
    }

    @Override
    void onSuccess(JSONArray array) {
        // The callback gets a null value; per-object results were already applied in handleItem.
        postSuccess(callback, null);
    }
}

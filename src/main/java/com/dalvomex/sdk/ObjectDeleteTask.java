package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLObject;
import com.dalvomex.exception.MLException;

import org.json.JSONObject;

/** The answer to a delete: the object is told, then success is posted with a null value. */
class ObjectDeleteTask extends JsonTask {

    private MLObject object;

    ObjectDeleteTask(MLObject object, MLCallback callback) {
        super(callback);
        this.object = object;
    }

    @Override
    protected void onResult(JSONObject jsonObject) throws MLException {
        object.onDeleteResult();
        postSuccess(callback, null);
    }
}

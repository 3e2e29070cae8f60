package com.dalvomex.sdk;

import com.dalvomex.MLCallback;
import com.dalvomex.MLClient;
import com.dalvomex.exception.MLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The response side of a FileOperation: process() runs its request on the worker's thread,
 * reads the answer and posts the callback through the operation (to the main thread).
 */
public abstract class RestTask {

    protected FileOperation task;

    /**
     * Must be called before process or any post, which read task.
     */
    void setTask(FileOperation task) {
        this.task = task;
    }

    public abstract void process();

    /** A plain request cannot be stopped once sent; tasks that can stop override this. */
    void cancel() {
    }

    protected JSONObject executeAsJsonObject() throws MLException {
        // Both execute helpers throw MLException for failures and leave reporting to the caller.
        return MLClient.newClient().execute(task.getRequest()).parseResponse(JSONObject.class);
    }

    protected JSONArray executeAsJsonArray() throws MLException {
        return MLClient.newClient().execute(task.getRequest()).parseResponse(JSONArray.class);
    }

    protected <T> void postSuccess(MLCallback<T> callback, T result) {
        postResult(callback, result, null);
    }

    protected <T> void postFailure(MLCallback<T> callback, MLException e) {
        postResult(callback, null, e);
    }

    /** Nothing is posted without a callback. */
    protected <T> void postResult(final MLCallback<T> callback, final T result, final MLException e) {
        if (callback == null) return;
        // The callback runs on the thread that the operation posts to, not on the worker.
        task.post(new Runnable() {
            @Override
            public void run() {
                callback.internalDone(result, e);
            }
        });
    }
}

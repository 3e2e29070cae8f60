/*
 * Pairs a built MLRequest with the RestTask that handles its response, and picks the Handler that
 * callbacks are posted on. The constructor links the task back to this operation and defaults to
 * the main handler of DalvoMex.callbackThread, so that thread object must exist before any
 * operation is created. dispatchResult runs the task only when shouldDispatch allows it.
 * Subclasses override that hook, validateResponse or dispatchResult itself.
 */
package com.dalvomex.sdk;

import android.os.Handler;

import com.dalvomex.MLCallback;
import com.dalvomex.MLRequest;
import com.dalvomex.DalvoMex;
import com.dalvomex.exception.MLException;
import com.dalvomex.utils.Validator;

import org.json.JSONObject;

public class FileOperation {

    public MLRequest request;

    public RestTask responseHandler;

    private Handler handler;

    FileOperation(MLRequest request, RestTask task) {
        this.request = request;
        setResponseHandler(task);
        setHandler(DalvoMex.callbackThread.getMainHandler());
    }

    /**
     * A null task is stored as is and not linked, which is how completed() builds an operation
     * without a task.
     */
    public void setResponseHandler(RestTask task) {
        this.responseHandler = task;
        if (null != this.responseHandler) {
            this.responseHandler.setTask(this);
        }
    }

    public static FileOperation create(MLRequest request, RestTask task) {
        return new FileOperation(request, task);
    }

    public FileOperation setHandler(Handler handler) {
        this.handler = handler;
        return this;
    }

    public FileOperation useMainHandler() {
        this.handler = DalvoMex.callbackThread.getMainHandler();
        return this;
    }

    /**
     * Returns the response unchanged when Validator finds no error; otherwise it throws the
     * MLException that Validator produced.
     */
    public JSONObject validateResponse(JSONObject response) throws MLException {
        MLException error = Validator.validate(response);
        if (null != error) {
            throw error;
        }
        return response;
    }

    public void dispatchResult() {
        if (!shouldDispatch()) return;
        if (null != this.responseHandler) {
            this.responseHandler.process();
        }
    }

    /**
     * With no handler the runnable runs synchronously on the calling thread.
     */
    public void post(Runnable runnable) {
        if (null == handler) {
            runnable.run();
        } else {
            handler.post(runnable);
        }
    }

    protected boolean shouldDispatch() {
        return true;
    }

    public MLRequest getRequest() {
        return request;
    }

    /**
     * Builds an operation with no request and no task whose dispatch hands the given result and
     * exception straight to the callback, bypassing shouldDispatch. The save paths use it to
     * finish without sending anything.
     */
    public static <T> FileOperation completed(final MLCallback<T> callback, final T result, final MLException exception) {

        return new FileOperation(null, null) {
            @Override
            public void dispatchResult() {
                if (null != callback) {
                    callback.internalDone(result, exception);
                }
            }
        };
    }
}

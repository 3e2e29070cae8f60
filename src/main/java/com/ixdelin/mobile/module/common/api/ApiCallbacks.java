package com.ixdelin.mobile.module.common.api;

/**
 * Holds the callback type through which ApiClient answers each call.
 */
public class ApiCallbacks {

    /** The answer of one API call, on the main thread. */
    public interface Callback<T> {
        void onSuccess(T result);

        void onFail(Throwable e);
    }
}

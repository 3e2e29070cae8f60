/*
 * Background HandlerThread that also keeps a Handler bound to the main looper, so work can be
 * queued on this thread through a worker handler and results can be posted back to the main
 * thread.
 */
package com.dalvomex.sdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class CallbackHandlerThread extends HandlerThread {

    private Handler workerHandler;
    private Handler mainHandler;

    public CallbackHandlerThread(String name) {
        super(name);
        mainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Call only after start(), because getLooper returns null before the thread is started; each
     * call replaces the stored worker handler.
     */
    public Handler createWorkerHandler(){
        workerHandler = new Handler(getLooper());
        return workerHandler;
    }

    public void post(Runnable runnable) {
        if (null != mainHandler) {
            mainHandler.post(runnable);
        } else {
            runnable.run();
        }
    }

    public Handler getMainHandler() {
        return mainHandler;
    }

    public Handler getWorkerHandler() {
        return workerHandler;
    }
}

/*
 * Runs submitted tasks one at a time, in submission order, on one background thread.
 */
package com.dalvomex.sdk;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SerialExecutor {

    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }

}

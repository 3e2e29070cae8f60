package com.dalvomex.sdk;

/**
 * Runs FileOperations off the calling thread, one after another: each operation's request and
 * task run here, and the task posts the callback to the main thread.
 */
public final class OperationWorker {

    /**
     * One serial executor for all operations, so a slow request delays every later one.
     */
    private static final SerialExecutor executor = new SerialExecutor();

    private OperationWorker() {
    }

    public static void run(final FileOperation operation) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                operation.dispatchResult();
            }
        });
    }

    /** Stops a running upload: MLFileManager, outside this package, cancels through here. */
    public static void cancel(RestTask task) {
        task.cancel();
    }
}

package com.mobile.auth.gatewayauth.utils;

import com.mobile.auth.gatewayauth.TokenResultListener;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs tasks on worker threads.
 */
public class ThreadUtils {
    /**
     * The cached pool reuses idle threads and adds one when all are busy. Daemon threads never
     * keep the process alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "gatewayauth");
        thread.setDaemon(true);
        return thread;
    });

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }

    /**
     * A task that reports to the listener it was made with; its work is a().
     */
    public abstract static class CallbackTask implements Runnable {
        protected final TokenResultListener listener;

        protected CallbackTask(TokenResultListener listener) {
            this.listener = listener;
        }

        protected abstract void a();

        @Override
        public void run() {
            // Nothing here catches an exception thrown by a(). The listener is not told.
            a();
        }
    }
}

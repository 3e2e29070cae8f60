package com.ixdelin.mobile.module.common.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Tells its one listener, on the main thread, when the member state is enabled or disabled.
 */
public class StateObserver {

    public interface Listener {
        void onEnable();

        void onDisable();
    }

    /**
     * Holds one listener only: setting a new one replaces the old, and null stops the calls.
     */
    private static Listener listener;

    public static void setListener(Listener listener) {
        StateObserver.listener = listener;
    }

    public static void setEnabled(final boolean enabled) {
        // Always posted, so the listener runs after the caller returns, even on the main thread.
        // It is read at run time.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) return;
                if (enabled) {
                    listener.onEnable();
                } else {
                    listener.onDisable();
                }
            }
        });
    }
}

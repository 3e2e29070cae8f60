/*
 * Wraps android.util.Log so that each level writes only while the static isLoggingEnabled flag is
 * true.
 */
package com.dalvomex;

import android.util.Log;

/** The SDK's log; silent unless isLoggingEnabled is set. */
public final class MLLog {

    /**
     * Public and unsynchronized; false by default, so nothing is logged until the app sets it.
     */
    public static boolean isLoggingEnabled;

    private MLLog() {
    }

    public static void d(String tag, String message) {
        if (isLoggingEnabled) Log.d(tag, message);
    }

    public static void i(String tag, String message) {
        if (isLoggingEnabled) Log.i(tag, message);
    }

    public static void w(String tag, String message) {
        if (isLoggingEnabled) Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        if (isLoggingEnabled) Log.e(tag, message);
    }
}

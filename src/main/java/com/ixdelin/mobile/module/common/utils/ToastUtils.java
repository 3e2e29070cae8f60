/*
 * Shows short toasts and writes info and debug log lines under one tag; every toast overload ends
 * in showToast.
 */
package com.ixdelin.mobile.module.common.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.ixdelin.mobile.module.common.CommonModule;

public class ToastUtils {

    private static final String TAG = "hzdh";

    public static void showToast(Context context, String text) {
        // Toast.makeText needs a thread with a Looper, normally the main thread.
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showToastRes(Context context, int resId) {
        showToast(context, context.getString(resId));
    }

    public static void showError(Context context, Throwable t) {
        // An error whose message is null or empty shows its toString instead of an empty toast.
        showToast(context, TextUtils.isEmpty(t.getMessage()) ? t.toString() : t.getMessage());
    }

    public static void show(Context context, String text) {
        showToast(context, text);
    }

    public static void show(String text) {
        // Uses the app-wide CommonModule instance as the context, for callers that have none.
        showToast(CommonModule.getInstance(), text);
    }

    public static void log(String text) {
        Log.i(TAG, text);
    }

    public static void debug(String text) {
        Log.d(TAG, text);
    }
}

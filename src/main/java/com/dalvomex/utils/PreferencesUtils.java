/*
 * Reads and writes single values in a named SharedPreferences file, opened private to the app on
 * each call.
 */
package com.dalvomex.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferencesUtils {

    private PreferencesUtils() {
    }

    private static SharedPreferences prefs(Context context, String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String name, String key, String defaultValue) {
        return prefs(context, name).getString(key, defaultValue);
    }

    /** A null value removes the key. */
    public static void putString(Context context, String name, String key, String value) {
        // apply updates memory at once and writes to disk in the background, so nothing reports a
        // failed write.
        prefs(context, name).edit().putString(key, value).apply();
    }

    public static long getLong(Context context, String name, String key, long defaultValue) {
        // A key stored with another type throws ClassCastException rather than giving the default.
        return prefs(context, name).getLong(key, defaultValue);
    }

    public static void putLong(Context context, String name, String key, long value) {
        prefs(context, name).edit().putLong(key, value).apply();
    }
}

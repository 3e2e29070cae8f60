/*
 * Reads, writes and removes strings in a preferences file chosen by name; a null or empty name
 * selects the default preferences, where ShareUtils keeps the domain.
 */
package com.ixdelin.mobile.module.common.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

/**
 * Strings kept in a named preferences file; an empty name is the app's default preferences.
 */
public class PreferenceUtils {

    private static SharedPreferences preferences(Context context, String name) {
        return TextUtils.isEmpty(name) ? PreferenceManager.getDefaultSharedPreferences(context)
                : context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String name, String key, String defaultValue) {
        return preferences(context, name).getString(key, defaultValue);
    }

    public static void putString(Context context, String name, String key, String value) {
        // apply() updates memory at once and writes the disk in the background, so a read right
        // after already sees the value.
        preferences(context, name).edit().putString(key, value).apply();
    }

    public static void remove(Context context, String name, String key) {
        preferences(context, name).edit().remove(key).apply();
    }
}

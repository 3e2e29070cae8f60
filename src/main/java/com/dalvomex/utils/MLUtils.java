/*
 * Groups small static helpers for dates, platform checks, strings, JSON-to-Bundle copying and MIME
 * types; they share no state.
 */
package com.dalvomex.utils;

import android.os.Build;
import android.os.Bundle;

import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public final class MLUtils {

    private MLUtils() {
    }

    private static SimpleDateFormat isoFormat() {
        // Each call builds its own format, since one SimpleDateFormat must not be used by two
        // threads at once; the UTC zone matches the literal Z.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /** ISO 8601 in UTC, e.g. 2020-01-31T08:00:00.000Z. */
    public static String dateToString(Date date) {
        return isoFormat().format(date);
    }

    public static Date stringToDate(String text) {
        try {
            return isoFormat().parse(text);
        } catch (ParseException e) {
            // Text in any other layout gives null instead of an exception.
            return null;
        }
    }

    public static boolean isAndroidM() {
        // True on API level 23 and above.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public static boolean isNotNullAndNotEmpty(String text) {
        return text != null && !text.isEmpty();
    }

    /** The object's fields as extras; a nested object or array goes in as its JSON text. */
    public static Bundle toBundle(JSONObject json) {
        Bundle bundle = new Bundle();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = json.opt(key);
            // Only these four types keep their type; for example {"a":1,"b":{"c":2},"d":null} puts
            // int a, string b {"c":2} and string d "null".
            if (value instanceof Integer) bundle.putInt(key, (Integer) value);
            else if (value instanceof Long) bundle.putLong(key, (Long) value);
            else if (value instanceof Double) bundle.putDouble(key, (Double) value);
            else if (value instanceof Boolean) bundle.putBoolean(key, (Boolean) value);
            else bundle.putString(key, String.valueOf(value));
        }
        return bundle;
    }

    /** The MIME type that the name's extension, or else the local path's, tells; else a plain byte stream. */
    public static String getMimeType(String name, String localPath) {
        // For example a.png gives image/png; a name with no known extension falls back to the
        // path.
        String type = name == null ? null : URLConnection.guessContentTypeFromName(name);
        if (type == null && localPath != null) {
            type = URLConnection.guessContentTypeFromName(localPath);
        }
        return type == null ? "application/octet-stream" : type;
    }
}

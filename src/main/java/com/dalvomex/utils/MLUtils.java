package com.dalvomex.utils;

import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class MLUtils {

    private MLUtils() {
    }

    private static SimpleDateFormat isoFormat() {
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
            return null;
        }
    }

    /** The MIME type that the name's extension, or else the local path's, tells; else a plain byte stream. */
    public static String getMimeType(String name, String localPath) {
        String type = name == null ? null : URLConnection.guessContentTypeFromName(name);
        if (type == null && localPath != null) {
            type = URLConnection.guessContentTypeFromName(localPath);
        }
        return type == null ? "application/octet-stream" : type;
    }
}

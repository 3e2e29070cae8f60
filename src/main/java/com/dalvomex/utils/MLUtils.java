package com.dalvomex.utils;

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
}

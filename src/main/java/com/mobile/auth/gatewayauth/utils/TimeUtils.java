/*
 * Formats the current time and parses such text back to epoch milliseconds with one shared pattern
 * and the default time zone; each call builds its own SimpleDateFormat, so no formatter instance
 * is shared between threads, and text that does not match becomes an IllegalArgumentException.
 */
package com.mobile.auth.gatewayauth.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Times of the monitor records, written to the millisecond.
 */
public class TimeUtils {
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    public static String getCurrentTime() {
        return new SimpleDateFormat(FORMAT, Locale.US).format(new Date());
    }

    public static long parseTime(String time) {
        try {
            return new SimpleDateFormat(FORMAT, Locale.US).parse(time).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(time, e);
        }
    }
}

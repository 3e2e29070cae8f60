/*
 * Shortens a count for display with one decimal: below 1000 unchanged, below 10000 in thousands
 * with "k", otherwise in ten-thousands with "w".
 */
package com.ixdelin.mobile.module.feed.utils;

public class CountFormatter {

    public static String formatCount(int count) {

        if (count < 1000) {
            return String.valueOf(count);
        }

        if (count < 10000) {
            // For example 1530 becomes "1.5k".
            return String.format("%.1f", count / 1000f) + "k";
        }

        if (count >= 10000) {
            // For example 25000 becomes "2.5w".
            return String.format("%.1f", count / 10000f) + "w";
        }

        return String.format("%.1f", count / 10000f ) + "w";
    }
}

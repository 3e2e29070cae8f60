package com.ixdelin.mobile.module.common.utils;

import android.content.Context;

/**
 * Reads the notice badges of the im, support and member modules, kept in one preferences file.
 */
public class BadgeUtils {

    public static final String PREFERENCES = "badges";
    public static final String IM = "im";
    public static final String SUPPORT = "support";
    public static final String MEMBER = "member";

    public static boolean hasImBadge(Context context) {
        return hasBadge(context, IM);
    }

    public static boolean hasSupportBadge(Context context) {
        return hasBadge(context, SUPPORT);
    }

    public static boolean hasMemberBadge(Context context) {
        return hasBadge(context, MEMBER);
    }

    private static boolean hasBadge(Context context, String key) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(key, false);
    }
}

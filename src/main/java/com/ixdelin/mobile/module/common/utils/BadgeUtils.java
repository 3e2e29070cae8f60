package com.ixdelin.mobile.module.common.utils;

import android.content.Context;

/**
 * Reads the notice badges of the im, support and member modules and the read state of the
 * conversations, kept in one preferences file.
 */
public class BadgeUtils {

    /**
     * One file holds the boolean badge flags under IM, SUPPORT and MEMBER, and the long "read_" +
     * id entries.
     */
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

    /**
     * Whether the conversation with the stranger was read up to the message of time ts: the
     * "read_" + id entry holds the time of the last message read there.
     */
    public static boolean checkRead(Context context, String strangerId, long ts) {
        // No entry reads as 0. With 1000 stored, ts 1000 counts as read and ts 1001 as unread.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getLong("read_" + strangerId, 0) >= ts;
    }

    private static boolean hasBadge(Context context, String key) {
        // A missing flag means no badge.
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(key, false);
    }
}

package com.ixdelin.mobile.module.common.utils;

import android.content.Context;

/**
 * The signed-in user's id and session token: the account that AccountManager keeps.
 */
public class UserUtils {

    private static final UserUtils instance = new UserUtils();

    public static UserUtils getInstance() {
        return instance;
    }

    /**
     * Null when no account was ever saved, and "" after a sign-out through saveAccountInfo.
     */
    public String getUserId(Context context) {
        return AccountManager.getInstance().getAccountId(context);
    }

    public String getSessionToken(Context context) {
        return AccountManager.getInstance().getAccountToken(context);
    }
}

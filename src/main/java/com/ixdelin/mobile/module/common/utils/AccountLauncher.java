/*
 * Starts the account module's message center activity by its class name string; startActivity
 * throws ActivityNotFoundException when no such activity is declared.
 */
package com.ixdelin.mobile.module.common.utils;

import android.content.Context;
import android.content.Intent;

/**
 * Opens the account module's screen.
 */
public class AccountLauncher {

    private static final String ACCOUNT_ACTIVITY = "com.ixdelin.mobile.module.account.activities.MessageCenterActivity";

    public static void start(Context context) {
        context.startActivity(new Intent().setClassName(context, ACCOUNT_ACTIVITY));
    }
}

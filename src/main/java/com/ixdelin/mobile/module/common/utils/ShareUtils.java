package com.ixdelin.mobile.module.common.utils;

import android.content.Context;
import android.content.Intent;

import com.ixdelin.mobile.module.common.models.ShareContent;

public class ShareUtils {

    /** Shares the title, text and link through the apps that take text, through a chooser when asked. */
    public static void share(Context context, ShareContent content, boolean chooser) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, content.getTitle())
                .putExtra(Intent.EXTRA_TEXT, content.getDesc() + "\n" + content.getShareUrl());
        // Without a chooser, startActivity throws ActivityNotFoundException when no app takes
        // text. The chooser shows an empty list instead.
        context.startActivity(chooser ? Intent.createChooser(intent, content.getTitle()) : intent);
    }

    /** Keeps the app's web domain as the domain lookup answered it. */
    public static void saveDomain(Context context, String domain) {
        // The name "" means the domain goes into the default preferences, under "domain".
        PreferenceUtils.putString(context, "", "domain", domain);
    }
}

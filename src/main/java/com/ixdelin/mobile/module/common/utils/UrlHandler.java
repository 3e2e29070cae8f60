package com.ixdelin.mobile.module.common.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class UrlHandler {

    /**
     * Opens a link that is no web page (tel:, mailto:, market:, ...) in the app that handles it and
     * answers true; web and file pages answer false and stay in the WebView.
     */
    public static boolean handleUrl(Context context, String url, boolean hasAfterLoginPage) {
        String scheme = Uri.parse(url).getScheme();
        // A url without a scheme, such as a relative one, also stays in the WebView.
        if (scheme == null || scheme.matches("https?|file|about|data|javascript")) {
            return false;
        }
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            ToastUtils.log("no app for " + url);
        }
        // True even when no app took it, so the WebView does not load it either.
        return true;
    }
}

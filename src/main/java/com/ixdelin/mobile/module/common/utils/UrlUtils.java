package com.ixdelin.mobile.module.common.utils;

import android.net.Uri;

public class UrlUtils {

    /** Gives an address without a scheme http://, and drops the empty parameters (&& and ?&) that joining left. */
    public static String formatUrl(String url) {
        String formatted = url.trim().replaceAll("&{2,}", "&").replace("?&", "?");
        return Uri.parse(formatted).getScheme() == null ? "http://" + formatted : formatted;
    }
}

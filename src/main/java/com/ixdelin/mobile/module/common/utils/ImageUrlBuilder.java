package com.ixdelin.mobile.module.common.utils;

import android.content.Context;

public class ImageUrlBuilder {

    /**
     * Asks the image server for the image scaled to fit the given size in dp (converted to
     * pixels); a side that is not above 0 is left free, e.g. "...?imageView2/2/h/160".
     */
    public static String buildSizedUrl(Context context, String url, int widthDp, int heightDp) {
        float density = context.getResources().getDisplayMetrics().density;
        // With density 2.0, widthDp 80 and heightDp 0, size is "/w/160". Both sides at 0 or below,
        // or a null url, leave the url unchanged.
        String size = (widthDp > 0 ? "/w/" + Math.round(widthDp * density) : "")
                + (heightDp > 0 ? "/h/" + Math.round(heightDp * density) : "");
        if (url == null || size.isEmpty()) {
            return url;
        }
        // Appended with & when the url already has a query.
        return url + (url.contains("?") ? "&" : "?") + "imageView2/2" + size;
    }
}

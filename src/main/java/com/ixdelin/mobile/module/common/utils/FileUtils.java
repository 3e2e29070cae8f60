package com.ixdelin.mobile.module.common.utils;

import android.content.Context;

import java.io.File;

public class FileUtils {

    /** The app's private directory of that name, made when missing. */
    public static File getDir(Context context, String name) {
        // Android names the directory with an "app_" prefix, so name "x" becomes app_x.
        return context.getDir(name, Context.MODE_PRIVATE);
    }
}

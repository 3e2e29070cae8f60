package com.ixdelin.mobile.module.common.utils;

import android.net.Uri;
import android.os.Environment;

import java.io.File;

/**
 * Where zipped custom modules are unzipped: one directory per module on the external storage, one
 * directory per version in it.
 */
public class ModuleUtils {

    private static File root() {
        return new File(Environment.getExternalStorageDirectory(), "custom_modules");
    }

    public static String getModuleDir(String module) {
        return new File(root(), module).getPath();
    }

    /**
     * The module name and version of a page under the modules directory
     * (file:///.../custom_modules/module/version/page); {"", ""} for any other url.
     */
    public static String[] parseModuleUrl(String url) {
        // getPath answers the decoded path, so percent-escapes are already resolved here.
        String path = Uri.parse(url).getPath();
        String prefix = root().getPath() + "/";
        // .../custom_modules/shop/3/index.html gives {"shop", "3"}. A path with only
        // module/version, with no page, gives {"", ""}.
        String[] parts = path != null && path.startsWith(prefix) ? path.substring(prefix.length()).split("/") : new String[0];
        return parts.length > 2 ? new String[]{parts[0], parts[1]} : new String[]{"", ""};
    }
}

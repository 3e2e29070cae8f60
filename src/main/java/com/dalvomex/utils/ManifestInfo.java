package com.dalvomex.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

public final class ManifestInfo {

    private ManifestInfo() {
    }

    /** The application's meta-data from the manifest; empty when it has none. */
    public static Bundle getApplicationMetaData(Context context) {
        try {
            Bundle metaData = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            return metaData == null ? new Bundle() : metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return new Bundle();
        }
    }
}

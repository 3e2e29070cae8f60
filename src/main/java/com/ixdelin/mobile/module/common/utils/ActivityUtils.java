package com.ixdelin.mobile.module.common.utils;

import android.app.Activity;
import android.content.pm.ActivityInfo;

public class ActivityUtils {

    /** Sets up a module screen: it stays in portrait. */
    public static void init(Activity activity) {
        // Holds for this activity only, even when the device is rotated.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
}

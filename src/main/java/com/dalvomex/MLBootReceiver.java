package com.dalvomex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalvomex.utils.ManifestInfo;

/**
 * After a boot or a change of network, starts the push service if it does not run, where the
 * manifest names a push type.
 */
public class MLBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Nothing starts when the manifest names no push type.
        if (ManifestInfo.getPushType(context) != null) {
            MLPushService.startService(context);
        }
    }
}

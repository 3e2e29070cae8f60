package com.dalvomex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** After a boot or a change of network, starts the push service if it does not run. */
public class MLBootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MLPushService.startService(context);
    }
}

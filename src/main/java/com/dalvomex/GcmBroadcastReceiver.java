package com.dalvomex;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/** Hands each message GCM delivers to the app's push receiver, as the LPNS connection does. */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only received messages pass; any other action is ignored.
        if (!"com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())) return;
        // Sent explicitly to the push.receiver class in this app's package, with the extras
        // carrying the message.
        context.sendBroadcast(new Intent("com.dalvomex.push.intent.RECEIVE").putExtras(intent)
                .setComponent(new ComponentName(context.getPackageName(), DalvoMex.receiverClassName)));
    }
}

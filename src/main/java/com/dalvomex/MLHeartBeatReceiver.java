package com.dalvomex;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.dalvomex.sdk.LpnsPushJob;

/**
 * The LPNS alarms: a heartbeat every LpnsPushJob.heartBeatInterval, and a new try for a comet
 * node after one interval. Each starts the push service with its action (HEARTBEAT, RECONNECT).
 */
public class MLHeartBeatReceiver extends BroadcastReceiver {

    static final String HEARTBEAT = "com.dalvomex.push.intent.HEARTBEAT";
    static final String RECONNECT = "com.dalvomex.push.intent.RECONNECT";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The alarm's action is passed on to the service, which tells a heartbeat from a reconnect
        // by it.
        context.startService(new Intent(context, MLPushService.class).setAction(intent.getAction()));
    }

    /** Heartbeats from one interval from now on, in place of those set before. */
    public static void restartHeartbeat(Context context) {
        long interval = LpnsPushJob.heartBeatInterval;
        // Setting an alarm with the same PendingIntent replaces the earlier one.
        // ELAPSED_REALTIME_WAKEUP wakes the device and is unaffected by wall-clock changes.
        alarmManager(context).setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval, interval, alarm(context, HEARTBEAT));
    }

    public static void requestCommet(Context context) {
        // A one-shot alarm; calling this again moves the single pending reconnect rather than
        // adding another.
        alarmManager(context).set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + LpnsPushJob.heartBeatInterval, alarm(context, RECONNECT));
    }

    public static void cancelRequestCommet(Context context) {
        alarmManager(context).cancel(alarm(context, RECONNECT));
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private static PendingIntent alarm(Context context, String action) {
        // Request code 0 and a fixed package mean the same action always yields the same
        // PendingIntent, which is what lets cancel find it.
        return PendingIntent.getBroadcast(context, 0, new Intent(action).setPackage(context.getPackageName()),
                PendingIntent.FLAG_UPDATE_CURRENT);
    }
}

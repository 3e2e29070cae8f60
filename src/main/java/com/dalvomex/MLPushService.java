package com.dalvomex;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dalvomex.sdk.BaseService;
import com.dalvomex.sdk.GcmPushJob;
import com.dalvomex.sdk.LpnsPushJob;
import com.dalvomex.utils.MLUtils;
import com.dalvomex.utils.ManifestInfo;

/**
 * The push service: while it lives it runs the job of the manifest's push type, the LPNS
 * connection (LpnsPushJob) or the GCM registration (GcmPushJob). The heartbeat and reconnect
 * alarms reach the job as this service's start actions.
 */
public class MLPushService extends Service {

    private BaseService job;

    /** Starts the service; a running one keeps its connection. */
    public static void startService(Context context) {
        // On a running service this only delivers another onStartCommand; onCreate, and so the job
        // choice, runs once per service life.
        context.startService(new Intent(context, MLPushService.class));
        // On Android M and later the job push service is scheduled as well.
        if (MLUtils.isAndroidM()) {
            MLJobPushService.schedule(context);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Any push type other than "gcm", including none, runs the LPNS job.
        job = "gcm".equals(ManifestInfo.getPushType(this)) ? new GcmPushJob(this) : new LpnsPushJob(this);
        job.initialize();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The job's return value decides how the system restarts the service.
        return job.handleStart(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // The job is released before the service itself is torn down.
        job.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Started only, never bound.
        return null;
    }
}

package com.dalvomex;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.dalvomex.sdk.LpnsPushJob;

/**
 * From Android M on, idle devices hold back alarms and the system may not bring a sticky service
 * back: a periodic job, run when there is a network, starts the push service again.
 */
public class MLJobPushService extends JobService {

    private static final int JOB_ID = 0x6d6c;

    static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The fixed JOB_ID means a second schedule replaces the job instead of adding one. From
        // Android N on, periods shorter than the system minimum are raised to it.
        scheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, MLJobPushService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(LpnsPushJob.heartBeatInterval)
                .build());
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        startService(new Intent(this, MLPushService.class));
        // Returning false means the work ends once the service has been started.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false means a stopped run is not rescheduled; the next period runs it again.
        return false;
    }
}

/*
 * Schedules a periodic job. Each time the job runs, it asks the system to start the push SDK's
 * background service by class name inside this app. The job does its work synchronously and
 * reports completion at once.
 */
package com.bratalia.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.bratalia.ReaderApplication;
import com.utils.DebugUtils.Logger;

public class GuardService extends JobService {
    private final static String logTag = JobService.class.getSimpleName();
    private boolean started = true;

    /**
     * Returning false asks the scheduler not to retry a run that was stopped.
     */
    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        return false;
    }

    /**
     * Returning false tells JobScheduler the work is already finished. Any failure to start the
     * service is swallowed.
     */
    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        try {
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(getApplicationContext(), "com.xiaomi.push.service.XMPushService"));
            getApplicationContext().startService(intent);
        } catch (Throwable ex) {
        }

        return false;
    }

    public static void scheduleGuardJob(){
        try {
            Context context = ReaderApplication.getAppContext();
            // Uses job id 1, so scheduling again replaces the earlier job; setPersisted(false)
            // lets the job lapse after a reboot.
            JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(ReaderApplication.getAppContext(),GuardService.class));
            // every 10 minutes
            builder.setPeriodic(10 * 60 * 1000L);
            builder.setPersisted(false);
            JobScheduler scheduler=(JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            scheduler.schedule(builder.build());
        }catch (Throwable ex){
            Logger.error(logTag, "scheduler", ex);
        }

    }
}

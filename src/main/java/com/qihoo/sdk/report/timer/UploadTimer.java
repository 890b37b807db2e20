/*
 * Process-wide singleton that drives periodic report uploads. start arms a single-thread scheduler
 * whose TickTask calls onTick every interval seconds; each tick refreshes the interval, fetches
 * control config and calls upload, which submits an UploadTask to a separate single-thread
 * executor. The timer stops itself once tickCount reaches threshold, when the interval is zero or
 * below, or when the first delay would exceed startDelayLimit; ConnectionCheckTask can also stop
 * it. start, stop and getInstance are synchronized, while onTick and upload run without that lock.
 */
package com.qihoo.sdk.report.timer;

import android.content.Context;

import com.qihoo.sdk.report.ReportConstantsHolder;
import com.qihoo.sdk.report.common.NetworkMonitor;
import com.qihoo.sdk.report.common.ReportConfig;
import com.qihoo.sdk.report.common.ReportLog;
import com.qihoo.sdk.report.control.ControlConfig;
import com.qihoo.sdk.report.storage.EventSender;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 定时上报
 */
public class UploadTimer {

    private static UploadTimer instance;
    final Context appContext;
    /**
     * Seconds between ticks; 0 until the first updateInterval call.
     */
    private long interval;
    private long startDelayLimit=30;
    private ScheduledExecutorService scheduler;
    private ExecutorService executor;
    private Future uploadFuture;
    private ScheduledFuture tickFuture;
    private OnStopListener stopListener;
    /**
     * Number of upload calls after which onTick stops the timer; start resets tickCount to 0 and
     * stores a new threshold.
     */
    private long threshold=0;
    private long tickCount=0;
    /**
     * start does nothing while this is false; stop and a non-positive interval set it back to
     * true.
     */
    private boolean stopped=true;
    long lastUploadTime;
    /**
     * Starts true so the first UploadTask sends even if ReportLog.shouldUpload says no.
     */
    boolean needUpload = true;

    /**
     * 将tickCount清零。
     */
    public void resetTickCount() {
        this.tickCount = 0;
    }

    private UploadTimer(Context context) {
        this.appContext = context.getApplicationContext();

        NetworkMonitor.register(appContext,new NetworkStateListener(this));
        startDelayLimit = ReportConfig.getStartDelayLimit(context);
    }

    public static synchronized UploadTimer getInstance(Context context) {
        if (instance == null) {
            instance = new UploadTimer(context);
        }
        return instance;
    }



    /**
     * Cancels the current tick schedule without interrupting a running tick, then reschedules at
     * the new interval, or for zero or negative shuts both executors and marks the timer stopped
     * without notifying stopListener.
     */
    private void updateInterval(long interval) {

        ReportLog.log("Timer","上报间隔已由"+this.interval+"变更为："+interval+"秒");
        this.interval=interval;
        if (tickFuture != null && !tickFuture.isCancelled()) {
            tickFuture.cancel(false);
        }

        if(interval > 0){
            schedule(interval);
        } else {
            if (scheduler != null) {
                scheduler.shutdown();
            }
            if (executor != null) {
                executor.shutdown();
            }
            stopped = true;
        }

    }

    public void setStopListener(OnStopListener lis) {
        this.stopListener=lis;
    }


    public synchronized void start(long threshold) {
        if(stopped) {
            stopped=false;
            tickCount=0;
            this.threshold=threshold;
            // Recreated because stop and updateInterval shut it down, and a shut-down executor
            // rejects new tasks.
            if (scheduler == null || scheduler.isShutdown()) {
                scheduler = Executors.newSingleThreadScheduledExecutor();
            }
            updateInterval(ReportLog.getInterval(appContext, ReportConstantsHolder.ReportCallback.L5));
        }
    }
    /**
     * Interrupts a running tick, shuts both executors, and calls onStop only on the transition
     * from running, so repeated calls notify once.
     */
    public synchronized void stop(){
        if (tickFuture != null && !tickFuture.isCancelled()) {
            tickFuture.cancel(true);
        }
        if (scheduler != null) {
            scheduler.shutdown();
        }
        if (executor != null) {
            executor.shutdown();
        }
        if(stopListener!=null && !stopped) {
            stopListener.onStop();
        }
        stopped=true;
        ReportLog.log("Timer", "stoped");
    }

    /**
     * firstTime is what remains of the interval since the last upload. Example: interval 300 and a
     * last upload 120 s ago give span 120 and firstTime 180; with startDelayLimit 30 that exceeds
     * it, so stop runs instead of scheduling. A lastUploadTime of 0 makes span huge and firstTime
     * 0.
     */
    private void schedule(long interval) {

        long span = Math.abs(System.currentTimeMillis()-lastUploadTime)/1000;
        long firstTime = interval>span?(interval-span):0;
        ReportLog.log("Timer","ConnectionTimer interval:"+interval+",FirstTime:"+firstTime+",span:"+span+",last:"+lastUploadTime);

        if(firstTime>startDelayLimit){
            stop();
        } else {
            tickFuture = scheduler.scheduleAtFixedRate(new TickTask(this), firstTime, interval, TimeUnit.SECONDS);
        }
    }

    /**
     * Lazily recreates the upload executor after stop or updateInterval shut it down.
     */
    void ensureExecutor() {
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newSingleThreadExecutor();
        }
    }
    public void upload() {
        // Counts every call, including ones that submit nothing because EventSender is sending or
        // the previous UploadTask has not finished.
        tickCount++;
        if (!EventSender.isSending(appContext)) {
            if (uploadFuture == null || uploadFuture.isDone()) {
                ensureExecutor();
                uploadFuture = executor.submit(new UploadTask(this));
            }
        }
    }

    void onTick() {


        // Each step is wrapped separately so a failure in the interval lookup or control fetch
        // still lets the upload and threshold check run.
        try {
            long wifi = ReportLog.getInterval(appContext, ReportConstantsHolder.ReportCallback.L5);
            ReportLog.log("Timer","当前网络上报间隔为:"+interval+",应为:"+wifi);
            if(wifi!=interval){
                // Cancels and rebuilds the schedule, whose first run is again timed from
                // lastUploadTime.
                updateInterval(wifi);
            }
        }catch (Exception e) {
            e.printStackTrace();
        }


        try {
            ControlConfig.fetchControlConfig(appContext);
        }catch (Exception e) {
            e.printStackTrace();
        }
        ReportLog.log("Timer", "tick");
        upload();

        // Example: start(3) stops after the third tick; threshold 0 stops after the first.
        if(tickCount>=threshold) {
            stop();
        }
    }

    public interface OnStopListener {
        void onStop();
    }



}

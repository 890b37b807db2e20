/*
 * Runs two background threads while started: a disk thread that regularly flushes config edits and
 * closes the book store, and a thread running CacheJobManager. A connectivity receiver registered
 * in onCreate passes each network type change to the cache manager and to the statistics.
 * onDestroy stops the disk thread through the volatile stopped flag and waits for it. It then does
 * a last flush and unregisters the receiver.
 */
package com.bratalia.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import com.bratalia.control.BookGetter;
import com.bratalia.control.CacheJobManager;
import com.bratalia.control.ConfigManager;
import com.bratalia.modal.CacheJob;
import com.bratalia.modal.Statistic;
import com.utils.DebugUtils.Logger;
import com.utils.NetworkUtils;
import com.utils.TimeUtils;

public class MainService extends Service {
    private static final String logTag = MainService.class.getSimpleName();
    private boolean started = false;
    /**
     * Volatile so the disk thread sees the write from onDestroy on its next loop check.
     */
    private volatile boolean stopped = false;
    private DiskManageThread diskThread = null;
    private int lastDumpTime = 0;
    private int lastCheckTime = 0;
    private Thread cacheThread = null;

    private BroadcastReceiver netChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Logger.debug(logTag, "net changed");
                CacheJob.NetType netType = NetworkUtils.getNetType();
                CacheJobManager.getInstance().setNetType(netType);
                Statistic.getInstance().recordNet(netType);
            }
        }
    };

    /**
     * Applies pending config edits and closes BookGetter. Called from the disk thread and once
     * more from onDestroy.
     */
    private static void dumpData() {
        Logger.debug(logTag, "dump data");
        ConfigManager.applyEdits();
        BookGetter.getInstance().close();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MainBinder();
    }

    @Override
    public void onCreate() {
        Logger.debug(logTag, "create service");
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(netChangeReceiver, filter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info(logTag, "start service");
        // Repeated start commands reuse the existing threads and start them only when they are not
        // running.
        if (diskThread == null) {
            diskThread = new DiskManageThread();
        }
        if (!diskThread.isAlive()) {
            diskThread.start();
        }

        if (cacheThread == null) {
            cacheThread = new Thread(CacheJobManager.getInstance(), "cache manager");
        }
        if (!cacheThread.isAlive()) {
            cacheThread.start();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        Toast.makeText(this,"Service stoped",Toast.LENGTH_LONG).show();
        Logger.info(logTag, "destroy service");
        stopped = true;
        // join waits until the loop notices stopped after its current sleep and any dump in
        // progress, so the final dumpData below does not run alongside the thread's own.
        try {
            if (diskThread != null) {
                diskThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        dumpData();
        unregisterReceiver(netChangeReceiver);
    }

    class DiskManageThread extends Thread {
        @Override
        public void run() {
            Logger.info(logTag, "start manage disk");
            while (!stopped) {
                int now = TimeUtils.currentTime();
                // The first pass always dumps. After that, a dump needs more than 60 units of
                // TimeUtils.currentTime. For example, last 100 and now 161 dumps, while now 160
                // waits.
                if (lastDumpTime == 0 || (now - lastDumpTime > 60)) {
                    dumpData();
                    lastDumpTime = now;
                }
                try {
                    // Polling every 300 ms lets a stop request be seen quickly between dumps.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            Logger.info(logTag, "stop manage disk");
        }
    }

    public class MainBinder extends Binder{

    }

}

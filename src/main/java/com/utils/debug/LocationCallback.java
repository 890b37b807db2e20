/*
 * Crashes go from init()'s handler into text files, and start() later posts those files to the
 * server; one lazily built instance serves both paths. Nothing is saved unless init() ran before
 * the crash.
 */
package com.utils.debug;

import android.content.Context;
import android.util.Log;

import com.bratalia.ReaderApplication;
import com.bratalia.net.HttpUtils;
import com.bratalia.net.StringUtils;
import com.utils.AppUtils;
import com.utils.Logger;
import com.utils.NetworkUtils;
import com.utils.config.ReaderSettings;
import com.utils.config.UrlConfigManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Crash recorder. init() (every process) installs an uncaught-exception handler that writes each
 * crash to files/crash/<millis>-<pid>.txt and then hands the crash on to the handler that was
 * installed before. start() (main process) sends the saved reports to the server address
 * "EXCEPTION_URL" when crash reporting is on and that address is set, deleting each report sent.
 * At most MAX_REPORTS reports are kept.
 */
public class LocationCallback implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "crash";
    private static final int MAX_REPORTS = 10;

    private static LocationCallback instance = null;

    /**
     * Built once from the application context, so the instance can outlive whatever Activity or
     * Service context was passed in; later calls ignore their argument.
     */
    public static synchronized LocationCallback getInstance(Context context) {
        if (instance == null) {
            instance = new LocationCallback(context.getApplicationContext());
        }
        return instance;
    }

    private final File crashDir;
    private Thread.UncaughtExceptionHandler previousHandler = null;
    private boolean installed = false;

    private LocationCallback(Context context) {
        crashDir = new File(context.getFilesDir(), "crash");
    }

    public synchronized void init() {
        // The flag stops a second init() from recording this object as its own previous handler,
        // which would make uncaughtException call itself without end.
        if (!installed) {
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(this);
            installed = true;
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            saveReport(thread, ex);
        } catch (Throwable t) {
            // Recording must never hide the original crash.
        }
        // Forwarding after saving leaves the earlier handler's own crash handling in place; with
        // no earlier handler, the crash stops here.
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, ex);
        }
    }

    private void saveReport(Thread thread, Throwable ex) throws Exception {
        // If the folder can't be made, the crash goes unrecorded; any exception thrown further
        // down is swallowed by uncaughtException.
        if (!crashDir.exists() && !crashDir.mkdirs()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("process: ").append(ReaderApplication.getMainProcessName()).append('\n');
        sb.append("thread: ").append(thread.getName()).append('\n');
        sb.append("time: ").append(System.currentTimeMillis()).append('\n');
        sb.append(Log.getStackTraceString(ex));
        // The process id in the name stops two processes that crash in the same millisecond from
        // writing the same file.
        File file = new File(crashDir, System.currentTimeMillis() + "-" + android.os.Process.myPid() + ".txt");
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(sb.toString().getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    public void start() {
        AppUtils.executeRunnable(new Runnable() {
            @Override
            public void run() {
                sendReports();
            }
        });
    }

    /**
     * Synchronized so that overlapping start() calls don't list and send the same files at once.
     */
    private synchronized void sendReports() {
        File[] reports = crashDir.listFiles();
        if (reports == null || reports.length == 0) {
            return;
        }
        // Names start with the crash time, so name order is age order.
        Arrays.sort(reports);
        String url = UrlConfigManager.getInstance().getUrl("EXCEPTION_URL");
        // Decided once for the whole batch: with the setting off, no address or no network, every
        // report falls to the keep-or-delete branch.
        boolean send = ReaderSettings.crashReportEnabled && !StringUtils.isEmpty((CharSequence) url)
                && NetworkUtils.isNetworkAvailable();
        int kept = 0;
        // Newest first, so unsent reports fill the MAX_REPORTS quota from the newest; with sending
        // off and 12 files, kept reaches 11 and 12 at the two oldest, which are deleted.
        for (int i = reports.length - 1; i >= 0; i--) {
            File report = reports[i];
            if (send && sendReport(url, report)) {
                report.delete();
            } else if (++kept > MAX_REPORTS) {
                report.delete();
            }
        }
    }

    private boolean sendReport(String url, File report) {
        try {
            // The buffer is sized from the file length and filled until full or end of stream,
            // because one read may return fewer bytes.
            byte[] data = new byte[(int) report.length()];
            FileInputStream in = new FileInputStream(report);
            try {
                int offset = 0;
                int n;
                while (offset < data.length && (n = in.read(data, offset, data.length - offset)) > 0) {
                    offset += n;
                }
            } finally {
                in.close();
            }
            Map<String, String> params = new HashMap<String, String>();
            params.put("content", new String(data, "UTF-8"));
            params.put("ver", String.valueOf(ReaderApplication.getPackageInfo().versionCode));
            params.put("src", ReaderSettings.channelName);
            HttpUtils.postForm(url, params, 10000);
            // True once postForm returns without throwing; a failure keeps the file for the next
            // start(), where it counts against the quota.
            return true;
        } catch (Exception e) {
            Logger.error(TAG, e);
            return false;
        }
    }
}

// Stand-in for Pgyer's com.pgyersdk.crash.PgyCrashManager (crash-report SDK not served by any
// registry). There is no upload service here: register installs a handler that writes each
// uncaught crash (thread, time, stack trace) to files/crash/ in the app's private storage and then
// hands the crash on to the handler that was installed before.
package com.pgyersdk.crash;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

public class PgyCrashManager {
    private static boolean registered;

    public static synchronized void register(Context context) {
        if (registered) {
            return;
        }
        registered = true;
        final File dir = new File(context.getApplicationContext().getFilesDir(), "crash");
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                writeReport(dir, thread, ex);
                if (previous != null) {
                    previous.uncaughtException(thread, ex);
                }
            }
        });
    }

    private static void writeReport(File dir, Thread thread, Throwable ex) {
        long now = System.currentTimeMillis();
        PrintWriter out = null;
        try {
            dir.mkdirs();
            out = new PrintWriter(new FileWriter(new File(dir, "crash-" + now + ".txt")));
            out.println("time: " + new Date(now));
            out.println("thread: " + thread.getName());
            ex.printStackTrace(out);
        } catch (IOException e) {
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}

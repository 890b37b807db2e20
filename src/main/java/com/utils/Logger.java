/*
 * Every public method funnels into write(), which filters by priority and then hands the line to
 * Log.println. Many methods are aliases of one another: d, i, w and e forward to debug, info, warn
 * and error. log() writes at INFO, while logMessage() writes at WARN. exception() and
 * logException() are the same as error with a Throwable.
 */
package com.utils;

import android.util.Log;

import com.utils.config.ReaderSettings;

/**
 * App-wide log wrapper over android.util.Log. Debug, info and verbose lines are written only in
 * debug mode (ReaderSettings.debugMode); warnings and errors always. ReaderSettings.logLevel is the
 * lowest android.util.Log priority that is written.
 */
public class Logger {
    public static final String TAG = "reader";
    public static final String DEFAULT_TAG = TAG;

    /**
     * Protected rather than private, so DebugUtils.Logger can extend this class while neither can
     * be instantiated from outside.
     */
    protected Logger() {
    }

    private static boolean isLoggable(int priority) {
        // Checked first, so logLevel can silence warnings and errors too. For example, with
        // logLevel set to Log.INFO and debugMode on, debug lines are dropped and info lines are
        // written.
        if (priority < ReaderSettings.logLevel) {
            return false;
        }
        return priority >= Log.WARN || ReaderSettings.debugMode;
    }

    private static void write(int priority, String tag, String msg, Throwable t) {
        if (!isLoggable(priority)) {
            return;
        }
        // Log.println refuses a null message, and e.getMessage() is often null.
        String text = (msg == null) ? "null" : msg;
        if (t != null) {
            text = text + '\n' + Log.getStackTraceString(t);
        }
        // A null tag falls back to "reader".
        Log.println(priority, (tag == null) ? TAG : tag, text);
    }

    public static void verbose(String tag, String msg) {
        write(Log.VERBOSE, tag, msg, null);
    }

    public static void debug(String tag, String msg) {
        write(Log.DEBUG, tag, msg, null);
    }

    public static void debug(String tag, Throwable t) {
        // The throwable's toString() becomes the message, and its stack trace is appended by
        // write().
        write(Log.DEBUG, tag, (t == null) ? null : t.toString(), t);
    }

    public static void d(String tag, String msg) {
        debug(tag, msg);
    }

    public static void log(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void info(String tag, String msg) {
        write(Log.INFO, tag, msg, null);
    }

    public static void i(String tag, String msg) {
        info(tag, msg);
    }

    public static void warn(String tag, String msg) {
        write(Log.WARN, tag, msg, null);
    }

    public static void w(String tag, String msg) {
        warn(tag, msg);
    }

    /**
     * Despite its name, this writes at WARN level, so it passes even when debug mode is off.
     */
    public static void logMessage(String tag, String msg) {
        warn(tag, msg);
    }

    public static void error(String tag, String msg) {
        write(Log.ERROR, tag, msg, null);
    }

    public static void error(String tag, Throwable t) {
        write(Log.ERROR, tag, (t == null) ? null : t.toString(), t);
    }

    public static void error(String tag, String msg, Throwable t) {
        write(Log.ERROR, tag, msg, t);
    }

    public static void e(String tag, String msg) {
        error(tag, msg);
    }

    public static void e(String tag, Throwable t) {
        error(tag, t);
    }

    public static void exception(String tag, Throwable t) {
        error(tag, t);
    }

    public static void logException(String tag, Throwable t) {
        error(tag, t);
    }
}

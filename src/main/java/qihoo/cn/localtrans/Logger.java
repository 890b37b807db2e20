/*
 * Wraps android.util.Log so that nothing is logged unless Config.debugEnabled is set.
 */
package qihoo.cn.localtrans;

import android.util.Log;

public class Logger {

    /**
     * Each method returns Log's result when logging is on and 0 when it is off, without calling
     * Log.
     */
    public static int error(String source, String msg, Throwable tr) {
        if (Config.debugEnabled) {
            return Log.e(source, msg, tr);
        }
        return 0;
    }

    public static int error(String source, String msg) {
        if (Config.debugEnabled) {
            return Log.e(source, msg);
        }
        return 0;
    }

    public static int info(String source, String msg) {
        if (Config.debugEnabled) {
            return Log.i(source, msg);
        }
        return 0;
    }

    public static int debug(String source, String msg) {
        if (Config.debugEnabled) {
            return Log.d(source, msg);
        }
        return 0;
    }

    public static int warn(String source, String msg) {
        if (Config.debugEnabled) {
            return Log.w(source, msg);
        }
        return 0;
    }
}

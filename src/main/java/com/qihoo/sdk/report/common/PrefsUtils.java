/*
 * Reads and writes long and string values in a single private preferences file, taking any Context
 * and always opening the file through the application context. Writes use apply(), so a later get
 * in the same process sees the value at once while the disk write finishes in the background.
 */
package com.qihoo.sdk.report.common;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * All settings of the report library live in one preferences file.
 */
public class PrefsUtils {

    /**
     * Resolved on every call rather than cached, so no Context is held between calls.
     */
    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("qh_report_config", Context.MODE_PRIVATE);
    }

    public static long getLong(Context context, String key, long def) {
        return getPrefs(context).getLong(key, def);
    }

    public static void putLong(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }

    public static String getString(Context context, String key, String def) {
        return getPrefs(context).getString(key, def);
    }

    public static void putString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }
}

package com.qihoo.sdk.report.common;

import android.content.Context;

public class UpdateTimeHelper {

    public enum UpdateKey {
        ControlUpdateTime
    }

    /**
     * True when key was never marked or was marked at least seconds ago (or in the future,
     * after a clock change).
     */
    public static boolean isExpired(Context context, String key, long seconds) {
        long last = PrefsUtils.getLong(context, "update_" + key, 0L);
        long now = System.currentTimeMillis();
        return last == 0L || now < last || now - last >= seconds * 1000L;
    }

    public static void markUpdated(Context context, String key) {
        PrefsUtils.putLong(context, "update_" + key, System.currentTimeMillis());
    }
}

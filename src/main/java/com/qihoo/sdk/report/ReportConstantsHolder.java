package com.qihoo.sdk.report;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.qihoo.sdk.report.common.PrefsUtils;

public class ReportConstantsHolder {

    /**
     * Sampling groups of the control config: A for events ("ea"), B for bursts ("eb").
     */
    public enum SampleType {
        A, B
    }

    /**
     * Upload level of an event; L5 is the timer's background level.
     */
    public enum ReportCallback {
        L5
    }

    public static boolean isDebug() {
        return Log.isLoggable("QHStatAgent", Log.DEBUG);
    }

    /**
     * A debuggable build reads the beta control file.
     */
    public static boolean isBetaMode(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * Report rate "r" of the control config: 1 posts each event as it comes, anything else
     * leaves events to the upload timer.
     */
    public static void setReportRate(Context context, int rate) {
        PrefsUtils.putLong(context, "reportRate", rate);
    }

    public static boolean shouldPostNow(Context context) {
        return PrefsUtils.getLong(context, "reportRate", 1L) == 1L;
    }
}

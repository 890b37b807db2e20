package com.qihoo.sdk.report.common;

import android.content.Context;

import java.util.Random;

/**
 * Values of the control config ("g", "s", "l" and "t" parts), kept in preferences. The two
 * server addresses point at the analytics host; a host app may change them, and while one is
 * empty its requests are skipped.
 */
public class ReportConfig {

    /** Base of the control file: controlUrl + tag + ".html". */
    public static String controlUrl = "http://stat.report.example/control/";
    /** Address the stored events are posted to. */
    public static String reportUrl = "http://stat.report.example/upload";

    /**
     * Time limit "control" of the "t" part; ControlConfig reads values below 3600 as hours.
     */
    public static long getControlInterval(Context context) {
        return PrefsUtils.getLong(context, "limit_control", 24L);
    }

    /**
     * Time limit "startDelay" of the "t" part: the upload timer stops when its first tick would
     * come later than this many seconds.
     */
    public static long getStartDelayLimit(Context context) {
        return PrefsUtils.getLong(context, "limit_startDelay", 30L);
    }

    public static void setTimeLimit(Context context, String key, long value) {
        PrefsUtils.putLong(context, "limit_" + key, value);
    }

    /**
     * Rate in percent for the sample type; every install draws one number below 100 and is in
     * the sample when it is below the rate. Types never configured are always in.
     */
    public static boolean isSampleEnabled(Context context, String type) {
        long rate = PrefsUtils.getLong(context, "sample_" + type, 100L);
        long ticket = PrefsUtils.getLong(context, "sample_ticket", -1L);
        if (ticket < 0) {
            ticket = new Random().nextInt(100);
            PrefsUtils.putLong(context, "sample_ticket", ticket);
        }
        return ticket < rate;
    }

    public static void setSampleRate(Context context, String type, long rate) {
        PrefsUtils.putLong(context, "sample_" + type, rate);
    }

    /** -1 (the default) enables every kind of event. */
    public static long getFlagBits(Context context) {
        return PrefsUtils.getLong(context, "flagBits", -1L);
    }

    public static void setFlagBits(Context context, long bits) {
        PrefsUtils.putLong(context, "flagBits", bits);
    }

    public static long getRetentionHours(Context context) {
        return PrefsUtils.getLong(context, "retentionHours", 24L);
    }

    public static void setRetentionHours(Context context, long value) {
        PrefsUtils.putLong(context, "retentionHours", value);
    }

    public static long getMaxEvents(Context context) {
        return PrefsUtils.getLong(context, "maxEvents", 100L);
    }

    public static void setMaxEvents(Context context, long value) {
        PrefsUtils.putLong(context, "maxEvents", value);
    }

    /** Seconds. */
    public static long getTimeout(Context context) {
        return PrefsUtils.getLong(context, "timeout", 30L);
    }

    public static void setTimeout(Context context, long value) {
        PrefsUtils.putLong(context, "timeout", value);
    }

    public static void setMaxStorage(Context context, long value) {
        PrefsUtils.putLong(context, "maxStorage", value);
    }

    public static void setBackgroundGap(Context context, long value) {
        PrefsUtils.putLong(context, "backgroundGap", value);
    }

    public static void setRetryTimes(Context context, long value) {
        PrefsUtils.putLong(context, "retryTimes", value);
    }

    public static void setSessionTimeout(Context context, long value) {
        PrefsUtils.putLong(context, "sessionTimeout", value);
    }

    public static void setPacketSize(Context context, long value) {
        PrefsUtils.putLong(context, "packetSize", value);
    }

    public static void setBatchBytes(Context context, long value) {
        PrefsUtils.putLong(context, "batchBytes", value);
    }

    public static void setReportPort(Context context, long value) {
        PrefsUtils.putLong(context, "reportPort", value);
    }

    public static void setFallback(Context context, long value) {
        PrefsUtils.putLong(context, "fallback", value);
    }
}

package com.qihoo.sdk.report.common;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.qihoo.sdk.report.ReportConstantsHolder;
import com.qihoo.sdk.report.network.ReportSender;
import com.qihoo.sdk.report.storage.EventSender;

import java.security.MessageDigest;

public class ReportLog {

    public static void log(String tag, String msg) {
        if (ReportConstantsHolder.isDebug()) {
            Log.d("QHStatAgent", tag + ": " + msg);
        }
    }

    /**
     * The control file of an app is named after its package.
     */
    public static String getConfigTag(Context context) {
        return context.getPackageName();
    }

    /**
     * Device key: md5 (hex) of ANDROID_ID, "" when there is none.
     */
    public static String getM2(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(id)) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(id.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isBitSet(long bits, int index) {
        return ((bits >> index) & 1L) == 1L;
    }

    /**
     * Posting needs a report address and a connected network.
     */
    public static boolean canPost(Context context) {
        return !TextUtils.isEmpty(ReportConfig.reportUrl) && NetworkMonitor.isConnected(context);
    }

    public static boolean shouldUpload(Context context) {
        return canPost(context) && EventSender.hasPendingEvents(context);
    }

    /**
     * Uploads the stored events, on a new thread when async.
     */
    public static void postEventContent(Context context, boolean async) {
        if (async) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ReportSender.upload();
                }
            }).start();
        } else {
            ReportSender.upload();
        }
    }

    /**
     * Upload interval in seconds for the level: 0 (timer off) while offline, else the control
     * config defaults, 60 on Wi-Fi ("W") and 300 on mobile data ("G3").
     */
    public static long getInterval(Context context, ReportConstantsHolder.ReportCallback level) {
        if (!NetworkMonitor.isConnected(context)) {
            return 0L;
        }
        return NetworkMonitor.isWifi(context) ? 60L : 300L;
    }
}

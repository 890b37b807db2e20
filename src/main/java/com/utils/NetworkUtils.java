/*
 * Reports the current network from ConnectivityManager's active network info, using the
 * application context from ReaderApplication. getNetworkType() gives the raw type or -1 when not
 * connected. getNetType() reduces that to NONE, WIFI or MOBILE, and getNetworkTypeName() turns it
 * into a user label. getNetworkInfo() gives a longer technical text.
 */
package com.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.bratalia.ReaderApplication;
import com.bratalia.modal.CacheJob;

/**
 * State of the active network connection, read through ConnectivityManager.
 */
public class NetworkUtils {

    /**
     * Returns null when there is no application context, no connectivity service, or when the
     * query throws. The exception is logged, so callers treat all three cases as having no
     * network.
     */
    private static NetworkInfo getActiveNetwork() {
        Context context = ReaderApplication.getAppContext();
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return null;
        }
        try {
            return cm.getActiveNetworkInfo();
        } catch (Exception e) {
            Logger.error("network", e);
            return null;
        }
    }

    public static boolean isNetworkAvailable() {
        NetworkInfo info = getActiveNetwork();
        return info != null && info.isConnected();
    }

    /**
     * The ConnectivityManager type of the connected network (TYPE_WIFI, TYPE_MOBILE ...), or -1
     * when there is none.
     */
    public static int getNetworkType() {
        NetworkInfo info = getActiveNetwork();
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType();
    }

    public static CacheJob.NetType getNetType() {
        int type = getNetworkType();
        if (type == -1) {
            return CacheJob.NetType.NONE;
        } else if (type == ConnectivityManager.TYPE_WIFI) {
            return CacheJob.NetType.WIFI;
        }
        // Every connected type other than Wi-Fi, including types that are not cellular, is
        // reported as MOBILE.
        return CacheJob.NetType.MOBILE;
    }

    /**
     * A short label for the user: "WIFI", "数据网络" (mobile data) or "无网络" (none).
     */
    public static String getNetworkTypeName() {
        switch (getNetType()) {
            case WIFI:
                return "WIFI";
            case MOBILE:
                return "数据网络";
            default:
                return "无网络";
        }
    }

    /**
     * Technical description of the connection, such as "MOBILE/LTE (cmnet)" or "WIFI".
     */
    public static String getNetworkInfo() {
        NetworkInfo info = getActiveNetwork();
        if (info == null || !info.isConnected()) {
            // The network is queried again here, so this normally yields the no-network label.
            return getNetworkTypeName();
        }
        // String.valueOf guards the builder against a null type name.
        StringBuilder sb = new StringBuilder(String.valueOf(info.getTypeName()));
        if (!TextUtils.isEmpty(info.getSubtypeName())) {
            sb.append('/').append(info.getSubtypeName());
        }
        // The extra info is added only when it is non-empty, so a Wi-Fi connection without it
        // yields just the type name.
        if (!TextUtils.isEmpty(info.getExtraInfo())) {
            sb.append(" (").append(info.getExtraInfo()).append(')');
        }
        return sb.toString();
    }
}

/*
 * Keeps one receiver per process, created and registered on the first register call; later calls
 * only add listeners. For each connectivity broadcast it reads the active network and sets the
 * Wi-Fi flag from the new and previous types. It then records the new type and calls exactly one
 * of the three callbacks on each listener. The static helpers query the current state directly,
 * without the receiver.
 */
package com.qihoo.sdk.report.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns connectivity broadcasts into listener calls. fromOrToWifi is true when the old or the
 * new network is Wi-Fi; type is the ConnectivityManager type (-1 when none).
 */
public class NetworkMonitor extends BroadcastReceiver {

    public interface NetworkListener {
        void onDisconnected(boolean fromOrToWifi, int type);

        void onConnecting(boolean fromOrToWifi, int type);

        void onConnected(boolean fromOrToWifi, int type);
    }

    private static NetworkMonitor instance;

    private final List<NetworkListener> listeners = new ArrayList<NetworkListener>();
    /**
     * -1 until the first broadcast, so the first one compares against "no network".
     */
    private int lastType = -1;

    public static synchronized void register(Context context, NetworkListener listener) {
        if (instance == null) {
            instance = new NetworkMonitor();
            // The application context ties the registration to the process rather than to the
            // caller.
            context.getApplicationContext().registerReceiver(instance,
                    new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        synchronized (instance.listeners) {
            // Duplicates are not filtered; a listener added twice gets every call twice.
            instance.listeners.add(listener);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        int type = info != null ? info.getType() : -1;
        // Wi-Fi to mobile gives true through lastType; mobile to none gives false.
        boolean wifi = type == ConnectivityManager.TYPE_WIFI || lastType == ConnectivityManager.TYPE_WIFI;
        lastType = type;
        List<NetworkListener> copy;
        synchronized (listeners) {
            // Callbacks run on a copy outside the lock, so a listener may register another without
            // breaking the loop.
            copy = new ArrayList<NetworkListener>(listeners);
        }
        for (NetworkListener l : copy) {
            // isConnected is tested first, since a connected network also counts as
            // connected-or-connecting.
            if (info != null && info.isConnected()) {
                l.onConnected(wifi, type);
            } else if (info != null && info.isConnectedOrConnecting()) {
                l.onConnecting(wifi, type);
            } else {
                l.onDisconnected(wifi, type);
            }
        }
    }

    public static boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }

    public static boolean isWifi(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}

/*
 * Tracks wifi connection state and scan results for location lookups. A broadcast receiver,
 * registered by startMonitoring and removed by stopMonitoring, updates the connected access
 * point's id and records when new scan results arrive. startWifiScan asks the system for a scan
 * unless one is already pending. shouldScan compares the time since the last results broadcast
 * with an interval, and scanIfDue copies the current scan results into the recorder at a throttled
 * rate. startMonitoring must run first, since startWifiScan returns false until started is set.
 */
package com.norbelix.mobile.lbs.location.net;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Log;

import com.norbelix.mobile.lbs.tracking.LbsLog;

import java.util.List;

@SuppressLint({"InlinedApi" })
class QHWifiMonitor extends LocationProvider {

  // Static, so the time of the last results broadcast is shared by all instances; the value is in
  // elapsedRealtime milliseconds.
  private static long lastScanTime = 0;

  private final WifiManager wifiManager;
  private final WifiStateReceiver wifiStateReceiver;
  private final ConnectivityManager connectivityManager;
  private boolean wifiConnected = true;//默认为true
  private String connectedWifiId = "";
  private String connectedBssid = "";

  private boolean scanPending = false;
  private boolean initialScan = true;
  private long lastUpdateTime = 0;
  private boolean wifiScanReady = true;
  private boolean scanSkipCheck = true;


  // wifiConnected becomes true only when wifi is enabled and the connection has a non-zero IP; if
  // the query throws, it keeps its default. The recorder gets a tag only when logging is enabled.
  public QHWifiMonitor(Context context,String tag) {
    this.context = context;
    this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    this.wifiStateReceiver = new WifiStateReceiver();
    this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    this.recorder = new LocationRecorder();
    if (LbsLog.enabled) {
      String recorderTag = "wifi_" + tag;
      recorder.setTag(recorderTag);
    }
    try {
      WifiInfo info = wifiManager.getConnectionInfo();
      int ip = info == null ? 0 : info.getIpAddress();
      if (wifiManager.isWifiEnabled() && ip != 0) {
        wifiConnected = true;
      } else {
        wifiConnected = false;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public boolean isWifiConnected() {
    return wifiConnected;
  }

  public boolean isWifiScanReady() {
    return wifiScanReady;
  }

  public void startMonitoring() {
    if (!started) {
      IntentFilter intentFilter = new IntentFilter();
      intentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
      intentFilter.addAction("android.net.wifi.STATE_CHANGE");
      intentFilter.addAction("android.net.wifi.SCAN_RESULTS");
      // Registers only while not started. The new Handler binds to the calling thread's Looper, so
      // this must be called from a thread that has one, and onReceive then runs on that thread.
      context.registerReceiver(wifiStateReceiver, intentFilter, null, new Handler());
		}
    // Cleared on every call so that a stale pending scan cannot block the next startWifiScan.
    scanPending = false;
    started = true;
  } //startMonitoring

  public void stopMonitoring() {
    try {
      if (started) {
        started = false;
        context.unregisterReceiver(wifiStateReceiver);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

  }


  @TargetApi(18)
  public synchronized boolean startWifiScan() {
    if (!started) {
      return false;
    }
    try {
      // Before API 18, background scanning counts as unavailable, so a scan then needs wifi
      // switched on.
      boolean available = Build.VERSION.SDK_INT >= 18 ? wifiManager.isScanAlwaysAvailable() : false;
      if (!available && !wifiManager.isWifiEnabled()) {
        wifiScanReady = false;
        return false;
      }
      // scanPending stops duplicate startScan calls until the results broadcast or scanIfDue
      // clears it. The method still returns true when a scan was already pending or the call
      // threw.
      if (!scanPending) {
        scanPending = true;
        if(LbsLog.enabled){
          Log.d("qhLocation", "startScan");
        }
        wifiManager.startScan();
      }
      wifiScanReady = true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return true;
  }

  // Returns true while less than scanInterval ms has passed since the last results broadcast.
  // After that, it returns true at most once per instance, when the newest cached result is under
  // 30 s old, because scanSkipCheck is never set back to true; otherwise it returns false.
  public boolean shouldScan(long scanInterval) {
    if (SystemClock.elapsedRealtime() - lastScanTime > scanInterval) {
      if (scanSkipCheck) {
        scanSkipCheck = false;
        long lastScanAge = getLastScanAge();
        if (lastScanAge < 30000) {
        	if(LbsLog.enabled){
            Log.d("qhLocation", "**********skip wifi scan**********,elapsed:"+lastScanAge);
        	}
          return true;
        }
      }
      return false;
    }
    return true;
  }
  
  public void scanIfDue(){
    long current = SystemClock.elapsedRealtime();
    // Example with the last update at 10 000 ms: when initialScan is set, a call at 13 000
    // processes results; without it, nothing happens before 30 000.
    long interval = initialScan ? 3000 : 20000 ;
    if(current - lastUpdateTime >= interval){
      initialScan = false;
      lastUpdateTime = current;
      try {
        handleScanResults(current);
      } catch (Exception e) {
        e.printStackTrace();
      }
      // Cleared after processing, even when handling threw, so that startWifiScan can request
      // again.
      scanPending = false;
    }
  }

  private boolean handleScanResults(long now) {
    List<ScanResult> scanResults = wifiManager.getScanResults();
    if (scanResults == null) {
      return false;
    }
    if(LbsLog.enabled){
      LbsLog.logAlways(recorder.getTag(), "====update scan result");
    }
    // Every result is recorded with the same time, and purgeOld is then called with that time.
    for (ScanResult r : scanResults) {
      recorder.addScanResult(r, now, null);
    }
    recorder.purgeOld(now);
    return true;
  }

  @SuppressLint("NewApi")
  private long getLastScanAge() {
    long age = 0;
    if (Build.VERSION.SDK_INT >= 17) {
      List<ScanResult> scanResults = wifiManager.getScanResults();
      if (scanResults != null) {
        for (ScanResult r : scanResults) {
          // ScanResult.timestamp is in microseconds since boot, so the newest value divided by
          // 1000 can be compared with elapsedRealtime milliseconds.
          age = r.timestamp > age ? r.timestamp : age;
        }
      }
    }
    // Example: an uptime of 100 000 ms and a newest timestamp of 90 000 000 µs give an age of 10
    // 000 ms. With no results, or below API 17, age stays 0 and the result is the whole uptime.
    return SystemClock.elapsedRealtime()-age/1000;
  }
  
  
  public String getConnectedWifiId() {
    return connectedWifiId;
  }

  public class WifiStateReceiver extends BroadcastReceiver {

    /**
     * connectedWifiId is the formatted BSSID followed by two digits of the absolute RSSI: -7 gives
     * 07, -65 gives 65, and anything at 100 or above gives 99.
     */
    private void updateConnectionState(boolean connectSuccess) {
      if (!connectSuccess) {
        wifiConnected = false;
        connectedWifiId = "";
      } else {
        wifiConnected = true;
        WifiInfo info = wifiManager.getConnectionInfo();
        if (info != null) {
          String bssid = info.getBSSID();
          if (bssid != null) {
            String bssidPrefix = BssidFormatter.format(bssid);
            int level = Math.abs(info.getRssi());
            if (level < 10) {
              connectedWifiId = bssidPrefix + "0" + level;
            } else {
              connectedWifiId = bssidPrefix + (level < 100 ? level : "99");
            }
            connectedBssid = bssidPrefix;
            if(LbsLog.enabled){
              Log.d("qhLocation", "connected wifi:" + connectedWifiId);
            }
          }
        }
      }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
      try {
        String action = intent.getAction();
        // New results set initialScan, so the next scanIfDue can process them after only 3 s, and
        // clear scanPending so another scan can be requested.
        if (WifiManager.SCAN_RESULTS_AVAILABLE_ACTION.equals(action)) {
          initialScan = true;
          scanPending = false;
          lastScanTime = SystemClock.elapsedRealtime();
          if(LbsLog.enabled){
            Log.d("qhLocation", "scanResultChanged:" + action);
          }
        } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
          int state = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED);
          // Only the disabled state is acted on; other wifi state changes leave the connection
          // fields unchanged.
          if (state == WifiManager.WIFI_STATE_DISABLED) {
            updateConnectionState(false);
          }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
          Parcelable parcelableExtra = intent.getParcelableExtra("networkInfo");
          if (parcelableExtra != null) {
            NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
            NetworkInfo.State state = networkInfo.getState();
            if (state == NetworkInfo.State.CONNECTED) {
            	// On connection, a scan is also started directly, without checking or setting
            	// scanPending.
            	wifiManager.startScan();
              updateConnectionState(true);
            } else {
              updateConnectionState(false);
            }
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }
}

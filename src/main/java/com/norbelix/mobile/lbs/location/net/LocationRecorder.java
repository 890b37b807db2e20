package com.norbelix.mobile.lbs.location.net;

import android.net.wifi.ScanResult;

/**
 * Wi-Fi scan cache of QHWifiMonitor, keyed by access point id (see BssidFormatter). Records
 * not seen for 20 s are purged.
 */
class LocationRecorder extends CellCache {

    public LocationRecorder() {
    }

    public SignalRecord addScanResult(ScanResult result, long now, Object signal) {
        return updateCell(result, now, signal);
    }

    public void purgeOld(long now) {
        removeExpired(now);
    }

    @Override
    public SignalRecord createCell(Object obj, long timeMeas, String key, int level) {
        WifiRecord record = new WifiRecord(key, timeMeas, level);
        record.name = ((ScanResult) obj).SSID;
        return record;
    }

    @Override
    public int getSignalStrength(Object cell, Object signal) {
        return ((ScanResult) cell).level;
    }

    /**
     * Null (skipped) for a scan result without BSSID.
     */
    @Override
    public String getCellKey(Object cell) {
        String bssid = ((ScanResult) cell).BSSID;
        if (bssid == null || bssid.length() == 0) {
            return null;
        }
        return BssidFormatter.format(bssid);
    }

    /**
     * One access point; sent as its id followed by two digits of |rssi| (capped at 99), the same
     * form as the connected Wi-Fi id.
     */
    static class WifiRecord extends SignalRecord {

        WifiRecord(String id, long timestamp, int rssi) {
            super(id, id, timestamp, rssi);
        }

        @Override
        public String getType() {
            int level = getSignalLevel();
            if (level < 10) {
                return id + "0" + level;
            }
            return id + (level < 100 ? String.valueOf(level) : "99");
        }
    }
}

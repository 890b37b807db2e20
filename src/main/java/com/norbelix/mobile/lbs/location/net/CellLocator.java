/*
 * Tracks the device's serving and nearby cells, feeding every telephony reading through a
 * CellParser cache. start registers a phone-state listener and a connectivity receiver and runs a
 * first poll. updateCells then polls at most every 5 s after a cell change was reported, otherwise
 * every 30 s, refreshing the operator prefix before keying cells. Once getAllCellInfo returns any
 * entry, cellApiUsable turns false and is never set back: later polls skip the CellLocation and
 * neighbour queries, and the listener callbacks only flag needsRefresh. setCurrentCell keeps one
 * record flagged active, and the receiver keeps localIp set to a local IPv4 address while mobile
 * data is available.
 */
package com.norbelix.mobile.lbs.location.net;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.norbelix.mobile.lbs.tracking.LbsLog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**************************************基站定位************************************************/
class CellLocator extends LocationProvider {

    private TelephonyManager telephony;
    private ConnectivityManager connectivity;
    private ConnectivityReceiver connectivityReceiver = new ConnectivityReceiver();
    private SignalRecord currentCell;
    /**
     * -1 means no signal update has been applied yet, which lets the first SignalStrength callback
     * through regardless of the 10 s throttle.
     */
    private long lastSignalTime = -1;
    private long lastUpdateTime = 0;
    /**
     * Starts true so the CellLocation path is used; updateCells sets it false as soon as
     * getAllCellInfo returns an entry.
     */
    private boolean cellApiUsable = true;
    private String localIp;
    /**
     * Chooses the poll interval in updateCells: true gives the 5 s minimum, false the 30 s one. It
     * starts true and is set again by cell-change callbacks.
     */
    private boolean needsRefresh = true;
    /**
     * Gates isReady while a cell location is reported. It is set by the first accepted
     * signal-strength update, or directly in start when getAllCellInfo supplied the cells.
     */
    private boolean signalReady = false;
    /**
     * Time of the last operator lookup attempt. It is recorded before the lookup, so a failed
     * attempt also waits a full interval.
     */
    private long lastOperatorQuery = 0;


    /**
     * "phone" and "connectivity" are the standard system service names for TelephonyManager and
     * ConnectivityManager. The parser's debug tag combines the given tag, the device id and the
     * phone type, and is only built when logging is on.
     */
    public CellLocator(Context context, String tag) {
        this.context = context;
        telephony = (TelephonyManager) this.context.getSystemService("phone");
        connectivity = (ConnectivityManager) this.context.getSystemService("connectivity");
        parser = new CellParser();

        if (LbsLog.enabled) {
            StringBuilder sb = new StringBuilder();
            sb.append("cell_").append(tag).append(getDeviceId()).append("_").append(getPhoneType());
            parser.setTag(sb.toString());
        }
    }

    /**
     * Rebuilds the "mcc,mnc" prefix the parser needs for keying GsmCellLocation, CdmaCellLocation,
     * neighbour and CellInfoCdma cells. Before any prefix exists it retries once a minute,
     * afterwards once an hour. The operator string's first three characters are the mcc and the
     * rest the mnc, so "12345" gives prefix "123,45". Strings shorter than five characters fall
     * back to the configuration's mcc and mnc, and if both are still zero the prefix is left
     * unchanged.
     */
    private void refreshOperator(long referenceTime) {
        try {
            long DELTA = 1 * 60 * 1000;
            if (((CellParser) parser).getPrefix() != null) {
                DELTA = 60 * 60 * 1000;
            }
            // With no prefix yet and the last query at 100,000 ms, a call at 150,000 ms is skipped
            // and one at 160,000 ms queries again.
            if (referenceTime - lastOperatorQuery >= DELTA) {
                lastOperatorQuery = referenceTime;
                String op = null;
                int mnc = 0;
                int mcc = 0;
                try {
                    op = getNetworkOperator();
                    if (null != op && op.length() >= 5) {
                        mcc = Integer.parseInt(op.substring(0, 3));
                        mnc = Integer.parseInt(op.substring(3));
                    }
                } catch (Exception ex) {
                    mnc = 0;
                }

                if (mcc == 0 && mnc == 0) {
                    Configuration config = this.context.getResources().getConfiguration();
                    mcc = config.mcc;
                    mnc = config.mnc;
                }
                if (mcc == 0 && mnc == 0) {
                    LbsLog.log("qhLocation", "getNetworkOperator error:" + op, false);
                } else {
                    String prefix = mcc + "," + mnc;
                    ((CellParser) parser).setPrefix(prefix);
                }
            }
        } catch (Exception ex) {
            LbsLog.log("qhLocation", "getNetworkOperator error:" + ex.getMessage(), false);
        }
    }

    public void start() {
        try {
            if (!started) {

                // Listener masks are combined into one call. stop() removes them with mask 0.
                telephony.listen(this.phoneListener, PhoneStateListener.LISTEN_CELL_LOCATION
                        | PhoneStateListener.LISTEN_CELL_INFO | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

                try {
                    // Asks the platform to push a fresh cell location; a failure is printed and
                    // ignored so registration continues.
                    CellLocation.requestLocationUpdate();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                IntentFilter filter = new IntentFilter();
                filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                // Without this registration the receiver never runs and localIp is never set.
                context.registerReceiver(connectivityReceiver, filter);

                started = true;

                // started must already be true here, because updateCells returns early while it is
                // false.
                updateCells();

                // signalReady is set here because the signal callback only marks it while
                // cellApiUsable is true.
                if (!cellApiUsable) {
                    signalReady = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing unless started. started is cleared first, so updateCells stops polling even if
     * unregistering throws. A listen mask of zero removes all three listener subscriptions.
     */
    public void stop() {
        try {
            if (started) {
                started = false;
                try {
                    context.unregisterReceiver(connectivityReceiver);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                telephony.listen(phoneListener, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 判断当前是否应用了信号监听，并且注册了基站的情况下
     */
    public boolean isReady() {
        // Returns true when no cell location is reported, which includes every call once
        // cellApiUsable is false; otherwise it waits for a signal-strength update to set
        // signalReady.
        if (hasCellLocation()) {
            return signalReady;
        }
        return true;
    }

    @SuppressLint("NewApi")
    public void updateCells() {
        // Polls only when started, measuring gaps with elapsed realtime. With needsRefresh false,
        // a last update at 100,000 ms and now at 120,000 ms, the 20,000 ms gap is below 30,000, so
        // nothing happens. With needsRefresh true, the same gap passes the 5,000 ms bar.
        if (parser != null && started) {
            try {
                long referenceTime = SystemClock.elapsedRealtime();
                long minDisTime = 5 * 1000;
                if (!needsRefresh) {
                    minDisTime = 30 * 1000;
                }
                if (referenceTime - lastUpdateTime >= minDisTime) {

                    // The flag and time are recorded up front, so the next poll is throttled even
                    // when the queries below throw.
                    needsRefresh = false;
                    lastUpdateTime = referenceTime;
                    SignalRecord newCell = null;
                    // The prefix must be current before the parser builds keys below, since
                    // prefix-based keys are null without it.
                    refreshOperator(referenceTime);
                    if (LbsLog.enabled) {
                        LbsLog.log(parser.getTag(), "====", false);
                    }

                    try {
                        if (Build.VERSION.SDK_INT >= 17) {
                            List<CellInfo> cellInfo = telephony.getAllCellInfo();
                            if (cellInfo != null) {
                                Iterator<CellInfo> iterator = cellInfo.iterator();
                                while (iterator.hasNext()) {
                                    CellInfo cellInfoa = iterator.next();
                                    // Every entry updates the cache. The registered one becomes
                                    // the new current cell, and if several are registered the last
                                    // one wins.
                                    SignalRecord phoneCell = parser.updateCell(cellInfoa, referenceTime, null);
                                    if (phoneCell != null && cellInfoa.isRegistered()) {
                                        newCell = phoneCell;
                                    }
                                    // Set inside the loop, so an empty list leaves the
                                    // CellLocation path enabled.
                                    cellApiUsable = false;
                                }
                            }
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    try {
                        if (cellApiUsable) {
                            try {
                                CellLocation.requestLocationUpdate();
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            CellLocation cloc = telephony.getCellLocation();
                            if (cloc != null) {
                                SignalRecord phoneCell = parser.updateCell(cloc, referenceTime, null);
                                // On this path the current cell is whatever this lookup returns,
                                // including null when the location yields no key.
                                newCell = phoneCell;
                            }

                            if (Build.VERSION.SDK_INT >= 3) {
                                List<NeighboringCellInfo> lncinfo = telephony.getNeighboringCellInfo();
                                if (lncinfo != null) {
                                    Iterator<NeighboringCellInfo> iterator = lncinfo.iterator();
                                    while (iterator.hasNext()) {
                                        NeighboringCellInfo ncinfo = iterator.next();
                                        // Neighbour cells only refresh the cache and never become
                                        // the current cell.
                                        parser.updateCell(ncinfo, referenceTime, null);
                                    }
                                }
                            }
                        }

                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    // Runs even when nothing was found, so the previous current cell is cleared
                    // when newCell is null.
                    setCurrentCell(newCell);

                    // The same referenceTime is passed as to the updates above; it also becomes
                    // the cutoff that collectCells applies.
                    parser.removeExpired(referenceTime);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps at most one record flagged active: the old current cell is unflagged before a
     * different one is flagged. Passing the same record again changes nothing, and null clears it.
     */
    private void setCurrentCell(SignalRecord cell) {
        if (null == cell) {
            if (currentCell != null) {
                currentCell.setActive(false);
                currentCell = null;
            }
        } else if (currentCell != cell) {
            if (currentCell != null) {
                currentCell.setActive(false);
            }
            cell.setActive(true);
            currentCell = cell;
        }
    }

    /**
     * 当前是否有基站
     */
    public boolean hasCurrentCell() {
        return currentCell != null;
    }

    /**
     * currentCell only holds records from the parser's cache, whose entries are built by
     * CellParser.createCell as LocatedCell, so the cast holds.
     */
    public LocatedCell getCurrentCell() {
        LocatedCell ucell = null;
        if (currentCell != null) {
            ucell = (LocatedCell) currentCell;
        }
        return ucell;
    }

    /**
     * Returns LocatedCell's text form: "key,level", or "key,level,lat,lon" when the cell has a
     * position, and null with no current cell.
     */
    public String getCurrentDescription() {
        String res = null;
        if (currentCell != null) {
            res = currentCell.getType();
        }
        return res;
    }

    public String getCurrentKey() {
        String res = null;
        if (currentCell != null) {
            res = currentCell.getId();
        }
        return res;
    }

    public String getLocalIp() {
        return localIp;
    }

    /**
     * 判断是否有基站信息
     */
    private boolean hasCellLocation() {
        // Once cellApiUsable is false this reports false without querying; a query that throws
        // also counts as no location.
        boolean res = false;
        if (cellApiUsable) {
            try {
                CellLocation cell = telephony.getCellLocation();
                if (cell != null) {
                    res = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return res;
    }

    /**
     * Reports whether any active network is available, not specifically mobile data.
     */
    public boolean isNetworkAvailable() {
        boolean available = false;
        if (connectivity != null) {
            NetworkInfo netInfo = connectivity.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isAvailable()) {
                available = true;
            }
        }
        return available;
    }

    /**
     * Registered in start for cell location, cell info and signal strength changes.
     */
    private PhoneStateListener phoneListener = new PhoneStateListener() {

        @Override
        public void onCallStateChanged(int state, String ignored) {
            super.onCallStateChanged(state, ignored);
        }

        @Override
        @SuppressLint("NewApi")
        public void onCellInfoChanged(List<CellInfo> cellInfo) {
            // A cell info change only shortens the next poll interval; the data itself is fetched
            // in updateCells.
            if (Build.VERSION.SDK_INT >= 17) {
                super.onCellInfoChanged(cellInfo);
            }
            needsRefresh = true;
        }

        // While cellApiUsable is true, a location change updates the cache and the current cell
        // immediately; a location with no key clears the current cell. Otherwise the change only
        // requests a faster poll.
        @Override
        public void onCellLocationChanged(CellLocation location) {
            super.onCellLocationChanged(location);
            try {
                if (cellApiUsable) {
                    long referenceTime = SystemClock.elapsedRealtime();
                    if (parser != null && location != null) {
                        SignalRecord phoneCell = parser.updateCell(location, referenceTime, null);
                        setCurrentCell(phoneCell);
                    }
                } else {
                    needsRefresh = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        // Applies at most one signal reading per 10 s, and only while cellApiUsable is true and a
        // current cell exists. Passing currentCell.tag, the original telephony object, makes the
        // parser derive the same key and update that record's level from the SignalStrength. For
        // readings 6 s and 11 s after an accepted one, only the one at 11 s is applied.
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            try {
                super.onSignalStrengthsChanged(signalStrength);
                if (cellApiUsable) {
                    if (parser != null && currentCell != null) {
                        long referenceTime = SystemClock.elapsedRealtime();
                        if (lastSignalTime == -1L
                                || referenceTime - lastSignalTime > 10 * 1000) {
                            lastSignalTime = referenceTime;
                            SignalRecord phoneCell = parser.updateCell(currentCell.tag, referenceTime,
                                    signalStrength);
                            if (phoneCell != null) {
                                signalReady = true;
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * Recomputes localIp on each connectivity change: it is set while the mobile network reports
     * available, and null otherwise or when the address lookup fails.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        private NetworkInfo networkInfo;

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    networkInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                    if (networkInfo != null && networkInfo.isAvailable()) {
                        try {
                            localIp = resolveLocalIp();
                        } catch (SocketException ex) {
                            ex.printStackTrace();
                            localIp = null;
                        }
                    } else {
                        localIp = null;
                    }
                    if (LbsLog.enabled) {
                        LbsLog.writeLogAlways("qhLocation", "local server ip:" + localIp);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the first non-loopback IPv4 address found across all network interfaces in
     * enumeration order, not necessarily one on the mobile interface, and null when there is none.
     */
    private String resolveLocalIp() throws SocketException {
        String ip = null;
        for (Enumeration<NetworkInterface> en = NetworkInterface
                .getNetworkInterfaces(); en.hasMoreElements(); ) {
            NetworkInterface intf = en.nextElement();
            for (Enumeration<InetAddress> enumIpAddr = intf
                    .getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                InetAddress inetAddress = enumIpAddr.nextElement();
                if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                    ip = inetAddress.getHostAddress().toString();
                    return ip;
                }
            }
        }
        return null;
    }

    public String getDeviceId() {
        return telephony.getDeviceId();
    }

    private String getNetworkOperator() {
        return telephony.getNetworkOperator();
    }

    private int getPhoneType() {
        return telephony.getPhoneType();
    }
}

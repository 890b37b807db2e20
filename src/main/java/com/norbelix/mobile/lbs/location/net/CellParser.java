/*
 * Turns telephony objects into cache keys, dBm levels and LocatedCell records for CellCache.
 * GsmCellLocation, CdmaCellLocation, neighbour and CellInfoCdma cells are keyed as prefix plus
 * their ids, so they yield no key until CellLocator sets the "mcc,mnc" prefix. CellInfoGsm,
 * CellInfoLte and CellInfoWcdma carry their own mcc and mnc and are keyed without it. Levels come
 * from a SignalStrength when one is given, otherwise from the cell object itself, with -1 meaning
 * unknown. A created record that has coordinates empties the cache before it is stored.
 */
package com.norbelix.mobile.lbs.location.net;

import android.annotation.SuppressLint;
import android.os.Build;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityWcdma;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.CellSignalStrengthGsm;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthWcdma;
import android.telephony.NeighboringCellInfo;
import android.telephony.SignalStrength;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.lang.reflect.Method;

class CellParser extends CellCache {
    /**
     * "mcc,mnc" text set by CellLocator.refreshOperator; null until a lookup succeeds.
     */
    private String mPrefix;

    public CellParser() {
    }

    public void setPrefix(String prefix) {
        this.mPrefix = prefix;
    }

    public String getPrefix() {
        return mPrefix;
    }

    /**
     * Maps 99 and -1 to -1; otherwise ASU 20 gives -113 + 40 = -73 dBm and ASU 0 gives -113.
     */
    private int asuToDbm(int asu) {
        int dbm = -1;
        if (asu == 99) {
            asu = -1;
        }
        if (asu != -1) {
            dbm = -113 + 2 * asu;
        }
        return dbm;
    }

    /**
     * First tries a getDbm method declared on the object's runtime class and returns its value
     * unless it is -1. Otherwise, for GSM, it reads TD-SCDMA and LTE values by reflection, using
     * the ASU-based LTE getter only when getLteDbm is absent. Each reflective call that fails is
     * ignored and leaves its value at -1.
     */
    private int pickDbm(SignalStrength signal) {
        int dbm = -1;
        boolean isGsm = signal.isGsm();
        Method method;
        int tdscdmaDbm = -1;
        int lteDbm = -1;

        try {
            method = signal.getClass().getDeclaredMethod("getDbm");
            if (method != null) {
                dbm = (Integer) method.invoke(signal);
                if (dbm != -1) {
                    return dbm;
                }
            }
        } catch (Exception e) {
        }

        if (isGsm) {
            //3g cell signal strength
            try {
                method = signal.getClass().getDeclaredMethod("getTdScdmaDbm");
                if (method != null) {
                    tdscdmaDbm = (Integer) method.invoke(signal);
                }
            } catch (Exception e) {
            }

            //4g cell signal strength
            method = null;
            try {
                method = signal.getClass().getDeclaredMethod("getLteDbm");
            } catch (Exception e) {
            }
            if (method != null) {
                try {
                    lteDbm = (Integer) method.invoke(signal);
                } catch (Exception e) {
                }
            } else {
                try {
                    method = signal.getClass().getDeclaredMethod("getLteSignalStrength");
                    if (method != null) {
                        lteDbm = (Integer) method.invoke(signal);
                        lteDbm = asuToDbm(lteDbm);
                    }
                } catch (Exception e) {
                }
            }
        }

        int cdmaDbm = signal.getCdmaDbm();
        int gsmDbm = asuToDbm(signal.getGsmSignalStrength());

        int evdoDbm = signal.getEvdoDbm();

        // A GSM reading prefers LTE, then TD-SCDMA, accepting each only below -1, and otherwise
        // uses the converted GSM ASU value. Otherwise, -120 on one of the CDMA and EVDO readings
        // selects the other, and when neither is -120 the lower one wins: CDMA -85 with EVDO -95
        // gives -95.
        if (isGsm) {
            if (lteDbm < -1) {
                dbm = lteDbm;
            } else if (tdscdmaDbm < -1) {
                dbm = tdscdmaDbm;
            } else {
                dbm = gsmDbm;
            }
        } else if (evdoDbm == -120) {
            dbm = cdmaDbm;
        } else if (cdmaDbm == -120) {
            dbm = evdoDbm;
        } else if (cdmaDbm < evdoDbm) {
            dbm = cdmaDbm;
        } else {
            dbm = evdoDbm;
        }
        return dbm;
    }

    /**
     * A SignalStrength argument takes precedence over the cell object. A neighbour RSSI below -1
     * is taken as dBm and anything else as ASU, so -90 stays -90 and 15 becomes -83. CellInfo
     * levels come from each type's getDbm, WCDMA only from API 18; anything unmatched returns -1.
     */
    @Override
    @SuppressLint("NewApi")
    public int getSignalStrength(Object cellInfo, Object signalInfo) {
        int dbm = -1;
        if (signalInfo != null && signalInfo instanceof SignalStrength) {
            dbm = pickDbm((SignalStrength) signalInfo);
        } else if (cellInfo != null) {
            if (cellInfo instanceof NeighboringCellInfo) {
                int rssi = ((NeighboringCellInfo) cellInfo).getRssi();
                dbm = rssi < -1 ? rssi : asuToDbm(rssi);
            } else if (Build.VERSION.SDK_INT >= 17) {
                if (cellInfo instanceof CellInfoGsm) {
                    CellSignalStrengthGsm cellSignalStrengthGsm =
                            ((CellInfoGsm) cellInfo).getCellSignalStrength();
                    if (cellSignalStrengthGsm != null) {
                        dbm = cellSignalStrengthGsm.getDbm();
                    }
                } else if (cellInfo instanceof CellInfoCdma) {
                    CellSignalStrengthCdma cellSignalStrengthCdma =
                            ((CellInfoCdma) cellInfo).getCellSignalStrength();
                    if (cellSignalStrengthCdma != null) {
                        dbm = cellSignalStrengthCdma.getDbm();
                    }
                } else if (cellInfo instanceof CellInfoLte) {
                    CellSignalStrengthLte cellSignalStrengthLte =
                            ((CellInfoLte) cellInfo).getCellSignalStrength();
                    if (cellSignalStrengthLte != null) {
                        dbm = cellSignalStrengthLte.getDbm();
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= 18) {
                        if (cellInfo instanceof CellInfoWcdma) {
                            CellSignalStrengthWcdma cellSignalStrengthWcdma =
                                    ((CellInfoWcdma) cellInfo).getCellSignalStrength();
                            if (cellSignalStrengthWcdma != null) {
                                dbm = cellSignalStrengthWcdma.getDbm();
                            }
                        }
                    }
                }
            }
        }
        return dbm;
    }

    /**
     * Rejects Integer.MAX_VALUE, -1 and 268435455; 0 passes here, and callers reject the all-zero
     * cell id combination separately.
     */
    private static boolean isValid(int id) {
        return id != Integer.MAX_VALUE && id != -1 && id != 268435455;
    }

    /**
     * Returns null for unsupported types, a missing prefix where one is needed, any rejected id,
     * or all-zero cell ids. GSM, neighbour and WCDMA cell ids keep only their low 16 bits, so cid
     * 0x1A2B3C becomes 11068 (0x2B3C); the LTE ci is used whole. Keys read "mcc,mnc,lac,cid",
     * "mcc,mnc,tac,ci" or "mcc,mnc,sid,nid,bid", so a GSM cell seen through GsmCellLocation and
     * through CellInfoGsm can share one cache entry when the prefix matches its mcc and mnc.
     */
    @Override
    @SuppressLint("NewApi")
    public String getCellKey(Object position) {
        String key = null;
        if (position != null) {
            if (position instanceof GsmCellLocation) {
                if (mPrefix != null) {
                    GsmCellLocation g = (GsmCellLocation) position;
                    int cid = g.getCid();
                    int lac = g.getLac();
                    if (isValid(cid) && isValid(lac)) {
                        if (cid != 0 || lac != 0) {
                            cid &= 0xffff;
                            key = mPrefix + "," + lac + "," + cid;
                        }
                    }
                }
            } else if (position instanceof CdmaCellLocation) {
                if (mPrefix != null) {
                    CdmaCellLocation c = (CdmaCellLocation) position;
                    int sid = c.getSystemId();
                    int nid = c.getNetworkId();
                    int bid = c.getBaseStationId();
                    if (isValid(sid) && isValid(nid) && isValid(bid)) {
                        if (sid != 0 || nid != 0 || bid != 0) {
                            key = mPrefix + "," + sid + "," + nid + "," + bid;
                        }
                    }
                }
            } else if (position instanceof NeighboringCellInfo) {
                if (mPrefix != null) {
                    NeighboringCellInfo n = (NeighboringCellInfo) position;
                    int cid = n.getCid();
                    int lac = n.getLac();
                    if (isValid(cid) && isValid(lac)) {
                        if (cid != 0 || lac != 0) {
                            cid &= 0xffff;
                            key = mPrefix + "," + lac + "," + cid;
                        }
                    }
                }
            } else if (Build.VERSION.SDK_INT >= 17) {
                if (position instanceof CellInfoGsm) {
                    CellInfoGsm g = (CellInfoGsm) position;
                    CellIdentityGsm id = g.getCellIdentity();
                    int c = id.getCid();
                    int l = id.getLac();
                    int m = id.getMcc();
                    int n = id.getMnc();
                    if (isValid(c) && isValid(l) && isValid(m) && isValid(n)
                            && ((c != 0) || (l != 0))) {
                        c &= 0xffff;
                        key = "" + m + "," + n + "," + l + "," + c;
                    }
                } else if (position instanceof CellInfoCdma) {
                    if (mPrefix != null) {
                        CellInfoCdma c = (CellInfoCdma) position;
                        CellIdentityCdma id = c.getCellIdentity();
                        int sid = id.getSystemId();
                        int nid = id.getNetworkId();
                        int bid = id.getBasestationId();
                        if (isValid(sid) && isValid(nid) && isValid(bid)) {
                            if (sid != 0 || nid != 0 || bid != 0) {
                                key = mPrefix + "," + sid + "," + nid + "," + bid;
                            }
                        }
                    }
                } else if (position instanceof CellInfoLte) {
                    CellInfoLte l = (CellInfoLte) position;
                    CellIdentityLte id = l.getCellIdentity();
                    int ci = id.getCi();
                    int tac = id.getTac();
                    int mnc = id.getMnc();
                    int mcc = id.getMcc();
                    if (isValid(ci) && isValid(tac) && isValid(mnc) && isValid(mcc)) {
                        if ((ci != 0) || (tac != 0)) {
                            key = "" + mcc + "," + mnc + "," + tac + "," + ci;
                        }
                    }
                } else if (Build.VERSION.SDK_INT >= 18) {
                    if (position instanceof CellInfoWcdma) {
                        CellInfoWcdma w = (CellInfoWcdma) position;
                        CellIdentityWcdma id = w.getCellIdentity();
                        int c = id.getCid();
                        int l = id.getLac();
                        int m = id.getMcc();
                        int n = id.getMnc();
                        if (isValid(c) && isValid(l) && isValid(m) && isValid(n)
                                && ((c != 0) || (l != 0))) {
                            c &= 0xffff;
                            key = "" + m + "," + n + "," + l + "," + c;
                        }
                    }
                }
            }
        }
        return key;
    }

    /**
     * Always returns a LocatedCell. CDMA coordinates are scaled by 90 / 1,296,000, that is 14,400
     * units per degree, so 432,000 gives 30.0. If either value is Integer.MAX_VALUE, the cell is
     * still marked located, at 0, 0.
     */
    @Override
    @SuppressLint("NewApi")
    public SignalRecord createCell(Object position, long referenceTime, String key, int signalValue) {
        LocatedCell lc;
        lc = new LocatedCell(position, key, referenceTime, signalValue);
        if (position instanceof CdmaCellLocation) {
            CdmaCellLocation c = (CdmaCellLocation) position;
            int bl = c.getBaseStationLatitude();
            int bn = c.getBaseStationLongitude();
            if (bl == Integer.MAX_VALUE || bn == Integer.MAX_VALUE) {
                lc.setLocation(0, 0);
            } else {
                double lat = bl * 90.0 / 1.296E06; // expect valid lat range to be -90 ~ 90
                double lon = bn * 90.0 / 1.296E06; // expect valid lon range to be -180 ~ 180
                lc.setLocation(lat, lon);
            }
        } else if (Build.VERSION.SDK_INT >= 17) {
            if (position instanceof CellInfoCdma) {
                CellInfoCdma c = (CellInfoCdma) position;
                CellIdentityCdma id = c.getCellIdentity();
                int bl = id.getLatitude();
                int bn = id.getLongitude();
                if (bl == Integer.MAX_VALUE || bn == Integer.MAX_VALUE) {
                    lc.setLocation(0, 0);
                } else {
                    double lat = bl * 90.0 / 1.296E06; // expect valid lat range to be -90 ~ 90
                    double lon = bn * 90.0 / 1.296E06; // expect valid lon range to be -180 ~ 180
                    lc.setLocation(lat, lon);
                }
            }
        }
        // A located record empties the cache of every earlier record; updateCell then stores this
        // one, leaving it as the only entry.
        if (lc.isLocated()) {
            cache.clear();
        }
        return lc;
    }
}

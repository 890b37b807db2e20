/*
 * Keeps a key-indexed cache of signal records that subclasses build from raw platform objects, and
 * hands out a ranked subset of them. updateCell asks the subclass for a key, a signal level and,
 * for unseen keys, a new record. removeExpired drops records older than 20 seconds and stores the
 * clock that collectCells then uses as its freshness cutoff. getCells sorts the eligible records
 * and returns at most maxCells of them; active stays false until the first successful update, so
 * getCells returns an empty list before then.
 */
package com.norbelix.mobile.lbs.location.net;

import com.norbelix.mobile.lbs.tracking.LbsLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 抽象基站解析类
 */
abstract class CellCache {

    /**
     * Upper bound on the list built by collectCells: with 30 eligible records, only the first 25
     * after sorting are returned.
     */
    private static int maxCells = 25;

    protected String tag = "qhLocation";
    protected boolean active = false;
    /**
     * Reused output list: getCells returns this same instance every time, and collectCells clears
     * and refills it, so a list a caller keeps changes on the next call.
     */
    private List<SignalRecord> results = new ArrayList<SignalRecord>();
    /**
     * Clock of the last removeExpired call; collectCells only keeps records stamped at or after
     * it.
     */
    private long currentTime = 0;
    protected HashMap<String, SignalRecord> cache = new HashMap<String, SignalRecord>();

    public CellCache() {
    }

    /**
     * Ranking relies on the time last stored by removeExpired rather than on the argument.
     */
    public List<SignalRecord> getCells(long clock) {
        if (active) {
            collectCells(clock, results);
        }
        return results;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Skips records flagged active, which are only logged, and keeps inactive ones whose isValid()
     * is false and whose timestamp is not older than currentTime. It then sorts them and copies
     * the first maxCells. It returns whether anything was copied; with an empty cache the list is
     * only cleared.
     */
    private synchronized boolean collectCells(long clock, List<SignalRecord> cells) {
        cells.clear();
        if (cache.size() == 0) {
            return false;
        }
        if (LbsLog.enabled) {
            LbsLog.log(tag, "----", false);
        }

        List sorted = new ArrayList();

        for (Iterator entry = cache.entrySet().iterator(); entry.hasNext(); ) {
            Map.Entry e = (Map.Entry) entry.next();
            SignalRecord ci = (SignalRecord) e.getValue();
            if (!ci.isValid()) {
                if (ci.isActive()) { //connected cell
                    if (LbsLog.enabled) {
                        LbsLog.writeLog(tag, "connected:" + ci, false);
                    }
                } else {
                    if (ci.getTimestamp() >= currentTime) {
                        sorted.add(ci);
                    }
                }
            }
        }

        Collections.sort(sorted);  //信号等级排序

        int count = sorted.size();
        for (int i = 0; i < count && cells.size() < maxCells; i++) {
            SignalRecord item = (SignalRecord) sorted.get(i);
            cells.add(item); //取top n
        }

        if (LbsLog.enabled) {
            for (int i = 0; i < cells.size(); i++) {
                SignalRecord signal = (SignalRecord) cells.get(i);
                LbsLog.writeLog(tag, "used:" + signal, false);
            }
        }
        return cells.size() > 0;
    }

    /**
     * Removal goes through the iterator so entries can be deleted while iterating. At clock 50,000
     * a record stamped 29,000 (age 21,000) is dropped, while one stamped 30,000 (age exactly
     * 20,000) stays.
     */
    public synchronized void removeExpired(long clock) {
        currentTime = clock;
        Iterator entry = cache.entrySet().iterator();
        for (; entry.hasNext(); ) {
            Map.Entry e = (Map.Entry) entry.next();
            SignalRecord ssid = (SignalRecord) e.getValue();
            if (currentTime - ssid.getTimestamp() > 20 * 1000) {
                entry.remove();
                if (LbsLog.enabled) {
                    LbsLog.writeLogAlways(tag, "timeout discard:" + ssid);
                }
            }
        }
    }


    public abstract SignalRecord createCell(Object obj, long timeMeas, String key, int level);

    public abstract int getSignalStrength(Object cell, Object signal);

    public abstract String getCellKey(Object cell);

    /**
     * Returns null and leaves the cache alone when cellInfo is null, the subclass yields no key,
     * or createCell yields null. A known key updates its existing record in place with the new
     * time and level; an unknown key gets a new record stored under it. Any successful update sets
     * active so getCells starts collecting.
     */
    public synchronized SignalRecord updateCell(Object cellInfo, long timeMeas, Object signalInfo) {
        SignalRecord cell = null;
        if (cellInfo == null) {
            return cell;
        }
        String key = getCellKey(cellInfo);
        if (key == null) { //illegal cellInfo
            return cell;
        }
        int level = getSignalStrength(cellInfo, signalInfo);

        cell = (SignalRecord) cache.get(key);
        if (cell != null) {
            cell.update(timeMeas, level);
        } else {
            cell = createCell(cellInfo, timeMeas, key, level);
            if (cell == null) {
                return null;
            }
            cache.put(key, cell);
        }
        if (LbsLog.enabled) {
            LbsLog.writeLog(tag, "*    update " + cell, false);
        }
        active = true;
        return cell;
    }

}

package com.norbelix.mobile.lbs.location.net;

import android.content.Context;

import java.util.List;

/**
 * Base of the two signal sources of NetworkLocator: CellLocator fills parser with cells,
 * QHWifiMonitor fills recorder with access points.
 */
abstract class LocationProvider {

    protected Context context;
    protected boolean started = false;
    protected CellCache parser;
    protected LocationRecorder recorder;

    /**
     * The strongest recent cells (see CellCache.getCells); null before the first cell.
     */
    public List<SignalRecord> getCellSignals(long now) {
        return parser != null ? parser.getCells(now) : null;
    }

    /**
     * The strongest recent access points; null when this source records none.
     */
    public List<SignalRecord> getWifiSignals(long now) {
        return recorder != null ? recorder.getCells(now) : null;
    }
}

/*
 * Signal record that keeps the telephony object it was built from in tag, so CellLocator can
 * re-key it for signal updates, plus an optional latitude and longitude.
 */
package com.norbelix.mobile.lbs.location.net;

/**
 * 位置小区
 */
class LocatedCell extends SignalRecord {
    float mLatitude;
    float mLongtitude;
    boolean located;

    public LocatedCell(Object position, String id, long referenceTime, int signalValue) {
        super(id, id, referenceTime, signalValue);
        located = false;
        tag = position;
    }

    /**
     * Narrows both values to float and marks the cell located even for 0, 0.
     */
    public void setLocation(double lat, double lon) {
        mLatitude = (float) lat;
        mLongtitude = (float) lon;
        located = true;
    }

    public boolean isLocated() {
        boolean located = this.located;
        return located;
    }

    /**
     * With no position the text is "key,level"; with one, latitude and longitude are appended.
     */
    @Override
    public String getType() {
        String out;
        if (!located) {
            out = id + "," + getSignalLevel();
        } else {
            out = id + "," + getSignalLevel() + "," + mLatitude + "," + mLongtitude;
        }
        return out;
    }
}

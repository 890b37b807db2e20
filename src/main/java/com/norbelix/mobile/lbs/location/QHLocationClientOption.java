/*
 * Carries the options a client sends with startLocation: mode, update interval, minimum distance,
 * timeout and feature flags. setInterval maps -1 to a single-shot sentinel that hasInterval tests,
 * and otherwise raises the value to the current mode's minimum. writeToParcel and CREATOR must
 * handle the ten parceled fields in the same order. readOption assigns them directly, so a
 * parceled interval is not clamped again.
 */
package com.norbelix.mobile.lbs.location;

import android.os.Parcel;
import android.os.Parcelable;

public final class QHLocationClientOption implements Parcelable {
    // 非省电模式下定位时间间隔的最小值
    public static int minIntervalHighAccuracy = 1000;
    // 省电模式下定位时间间隔的最小值，也是默认间隔
    public static int minIntervalBatterySaving = 3000;
    // 单次定位时使用的间隔值
    private static int onceInterval = 2147383647;
    /**
     * Both constructors overwrite this default, so the no-argument constructor ends up in
     * Hight_Accuracy.
     */
    private LocationMode mode = LocationMode.Battery_Saving;
    private int interval = minIntervalBatterySaving;
    private float minDistance = 0;
    private int timeout = 300;
    boolean enableGps = true;
    private boolean needAddress = true;
    private boolean cacheEnabled = false;
    private boolean offline = false;
    /**
     * enableWifi is not written to the parcel, so a receiver always keeps its default of true.
     */
    boolean enableWifi = true;
    private boolean poiEnabled = true;
    private boolean needLocationDesc = true;

    public QHLocationClientOption() {
        this.mode = LocationMode.Hight_Accuracy;
        // The battery-saving minimum is passed, so the starting interval is 3000 even though this
        // mode's floor is 1000.
        setInterval(minIntervalBatterySaving);
    }

    public QHLocationClientOption(LocationMode locationMode) {
        this.mode = locationMode;
        setInterval(minIntervalBatterySaving);
    }

    public void setNeedLocationDesc(boolean needLocationDesc) {
        this.needLocationDesc = needLocationDesc;
    }

    public boolean isNeedLocationDesc() {
        return this.needLocationDesc;
    }

    public boolean isNeedAddress() {
        return this.needAddress;
    }

    public void setNeedAddress(boolean needAddress) {
        this.needAddress = needAddress;
    }

    boolean hasInterval() {
        // False only for the sentinel, which setInterval(-1) stores or a parcel can carry.
        return this.interval != onceInterval;
    }

    public void setInterval(int interval) {
        // Examples: -1 stores onceInterval; 500 in Hight_Accuracy becomes 1000; 2000 in
        // Battery_Saving becomes 3000. The floors are read at call time, so changing the public
        // statics later leaves existing options unchanged.
        if (interval == -1) {
            this.interval = onceInterval;
        } else {
            this.interval = interval;
            if (this.mode == LocationMode.Battery_Saving) {
                if (this.interval < minIntervalBatterySaving)
                    this.interval = minIntervalBatterySaving;
            } else {
                if (this.interval < minIntervalHighAccuracy)
                    this.interval = minIntervalHighAccuracy;
            }
        }
    }

    public int getInterval() {
        return this.interval;
    }

    public LocationMode getMode() {
        return mode;
    }

    public boolean isOffline() {
        return offline;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel parcel, int flag) {
        try {
            // The mode travels as its ordinal, so both sides need the same LocationMode constant
            // order.
            parcel.writeInt(mode.ordinal());
            parcel.writeInt(interval);
            parcel.writeFloat(minDistance);
            parcel.writeInt(timeout);
            parcel.writeInt(enableGps ? 1 : 0);
            parcel.writeInt(needAddress ? 1 : 0);
            parcel.writeInt(cacheEnabled ? 1 : 0);
            parcel.writeInt(offline ? 1 : 0);
            parcel.writeInt(poiEnabled ? 1 : 0);
            parcel.writeInt(needLocationDesc ? 1 : 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public float getMinDistance() {
        return minDistance;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isPoiEnabled() {
        return poiEnabled;
    }

    public static final Parcelable.Creator<QHLocationClientOption> CREATOR = new Parcelable.Creator() {

        public QHLocationClientOption createFromParcel(Parcel parcel) {
            return readOption(parcel);
        }

        public QHLocationClientOption[] newArray(int i) {
            return createArray(i);
        }

        public QHLocationClientOption readOption(Parcel parcel) {
            QHLocationClientOption option;
            try {
                // Starts from the no-argument constructor, so any field not in the parcel keeps
                // that constructor's value.
                option = new QHLocationClientOption();
                // An out-of-range ordinal throws and is caught below, making the result null.
                option.mode = LocationMode.values()[parcel.readInt()];
                option.interval = parcel.readInt();
                option.minDistance = parcel.readFloat();
                option.timeout = parcel.readInt();
                option.enableGps = (parcel.readInt() != 0);
                option.needAddress = (parcel.readInt() != 0);
                option.cacheEnabled = (parcel.readInt() != 0);
                option.offline = (parcel.readInt() != 0);
                option.poiEnabled = (parcel.readInt() != 0);
                option.needLocationDesc = (parcel.readInt() != 0);
            } catch (Exception e) {
                e.printStackTrace();
                option = null;
            }
            return option;
        }

        public QHLocationClientOption[] createArray(int size) {
            QHLocationClientOption[] options = null;
            try {
                // A negative size throws NegativeArraySizeException, which is caught, and null is
                // returned.
                options = new QHLocationClientOption[size];
            } catch (Exception e) {
                e.printStackTrace();
            }
            return options;
        }
    };

    public enum LocationMode {
        Hight_Accuracy,
        Battery_Saving,
        Device_Sensors,
        Fused
    }
}

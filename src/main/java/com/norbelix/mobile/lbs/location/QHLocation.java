/*
 * Adds to android.location.Location a location type, a source, its own elapsed-realtime value and
 * a comma-separated raw data string. Country, province, city, district and a trimmed address are
 * read from that string. The extra fields are parceled after the base fields and read back by
 * CREATOR in the same order, so writeToParcel and readLocation must change together. The split
 * parts and the address are cached, and every setRawData call clears them.
 */
package com.norbelix.mobile.lbs.location;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.norbelix.mobile.lbs.tracking.LbsLog;

// 重写Location类，增加locationType信息
public final class QHLocation extends Location implements Parcelable {
    private int locationType = 0;
    private int locationSource = 0;
    /**
     * The overridden getElapsedRealtimeNanos and setElapsedRealtimeNanos use this field, which
     * starts from LbsLog.getElapsedNanos and is otherwise filled by copyFrom or the parcel.
     */
    private long elapsedNanos = 0;

    private String rawData;
    private String address;
    private String[] parts;

    public QHLocation(String provider) {
        super(provider);
        this.elapsedNanos = LbsLog.getElapsedNanos();
    }

    public QHLocation(QHLocation location) {
        super(location);
        // super(location) copies the base fields; copyFrom then copies them again along with the
        // extra fields.
        copyFrom(location);
    }

    public void copyFrom(QHLocation l) {
        super.set(l);
        this.locationType = l.locationType;
        this.locationSource = l.locationSource;
        this.elapsedNanos = l.elapsedNanos;
        // Going through setRawData clears the cached parts and address so they are rebuilt from
        // the copied string.
        setRawData(l.rawData);
    }

    public int getLocationType() {
        return locationType;
    }

    public void setLocationType(int type) {
        locationType = type;
    }

    public int getLocationSource() {
        return locationSource;
    }

    public void setLocationSource(int locationSource) {
        this.locationSource = locationSource;
    }

    @Override
    public long getElapsedRealtimeNanos() {
        return this.elapsedNanos;
    }

    @Override
    public void setElapsedRealtimeNanos(long nanos) {
        this.elapsedNanos = nanos;
    }

    public static final Parcelable.Creator<QHLocation> CREATOR =
            new Parcelable.Creator() {
                public QHLocation createFromParcel(Parcel in) {
                    return readLocation(in);
                }

                public QHLocation[] newArray(int size) {
                    return createArray(size);
                }

                public QHLocation readLocation(Parcel in) {
                    try {
                        // Base Location fields come first through Location's own CREATOR, then
                        // type, source, elapsed nanos and raw data in writeToParcel's order.
                        Location l = Location.CREATOR.createFromParcel(in);
                        int locType = in.readInt();
                        int locSource = in.readInt();
                        long elapsedNanos = in.readLong();

                        String rawData = in.readString();
                        QHLocation qhl = new QHLocation(l.getProvider());
                        qhl.setLocationSource(locSource);
                        qhl.setLocationType(locType);
                        qhl.setElapsedRealtimeNanos(elapsedNanos);
                        qhl.set(l);
                        qhl.setRawData(rawData);
                        return qhl;
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any read failure gives null rather than an exception, and the listener
                        // Stub then passes null to onLocation.
                        return null;
                    }
                }

                public QHLocation[] createArray(int size) {
                    return new QHLocation[size];
                }

            };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        try {
            super.writeToParcel(dest, flags);
            dest.writeInt(locationType);
            dest.writeInt(locationSource);
            dest.writeLong(elapsedNanos);
            dest.writeString(rawData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setRawData(String data) {
        rawData = data;
        parts = null;
        address = null;
    }

    public String getAddress() {
        if (address != null)
            return address;

        if (rawData == null || rawData.length() == 0) {
            return "";
        }

        // Example: rawData "P,P,C,S,N,D" gives res "PPCSND". Country equals province, so from is
        // 1; district "D" makes len 5, and the address is "PCSN".
        String country = getCountry();
        String res = rawData.replace(",", "");
        String district = getDistrict();
        int from = 0;
        if ((country != null) && country.equals(getProvince())) {
            from += country.length();
        }
        int len = res.length();
        // getPart never returns null, so a missing district subtracts nothing.
        if (district != null)
            len -= district.length();

        // If trimming would leave an empty or out-of-range span, the whole comma-free string is
        // used.
        if (from >= len || from < 0 || len > res.length()) {
            address = res;
        } else
            address = res.substring(from, len);

        return address;
    }

    private String getPart(int idx) {
        if (rawData == null) {
            return "";
        }

        if (parts == null) {
            // String.split drops trailing empty strings, so "A,B,," yields two parts and higher
            // indexes return an empty string.
            parts = rawData.split(",");
        }

        return parts.length > idx ? parts[idx] : "";
    }

    public String getDistrict() {
        return getPart(5);
    }

    public String getCountry() {
        return getPart(0);
    }

    public String getProvince() {
        return getPart(1);
    }

    public String getCity() {
        return getPart(2);
    }

    // 只计算纬度方向的距离，两点都取lon1
    public static double latitudeDistance(double lat1, double lon1, double lat2,
                                          double lon2) {
        float d[] = new float[1];
        // distanceBetween puts the result in meters into d[0].
        Location.distanceBetween(lat1, lon1, lat2, lon1, d);
        return d[0];
    }
}

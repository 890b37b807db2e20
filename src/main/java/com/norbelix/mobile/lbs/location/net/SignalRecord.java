/*
 * Base record for one observed Wi-Fi or cell signal: an id, a group, the capture timestamp and a
 * signal value, plus flags for validity within a scan and continued activity. update refreshes the
 * time and signal, compareWith orders records newest first and then by larger signal, and getType
 * supplies the token NetworkLocator writes into the request.
 */
package com.norbelix.mobile.lbs.location.net;

import java.util.Date;

import com.norbelix.mobile.lbs.tracking.LbsLog;

/**
 * 所有WiFi和基站组成单元的抽象类，记录了每个点的id, 分组，信号强度(rssi), 时间，状态
 */
abstract class SignalRecord implements Comparable {

    protected String id;

    //采集时间戳
    protected long timestamp;

    //更新的时间，测试调试用，这个时间只表示日志或者调试中使用的时间
    protected long updateTime;

    //成组，bssid去掉group不同就叫组，cid根据lac分组
    protected String group;

    //名字, ssid，cci 方便调试
    protected String name;

    //自定义数据，调用者使用
    protected Object tag = null;

    //逆向rssi
    private float signal = 0.0f;

    //动态属性，当前采集内是否有效
    protected boolean valid = false;

    //动态属性，当前依然有效
    private boolean active = false;

    private Date displayTime;

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isValid() {
        return valid;
    }

    //取值为0到无穷大，逆向signal
    public int getSignalLevel() {
        // Absolute value, so a negative rssi such as -70 gives level 70.
        return (int) Math.abs(this.signal);
    }

    public String getId() {
        return this.id;
    }

    public SignalRecord(String id, String group, long timestamp, int signal) {
        this.id = id;
        this.group = group;
        update(timestamp, signal);
    }

    @Override
    public int compareTo(Object another) {
        SignalRecord right = (SignalRecord) another;
        return (this.compareWith(right));
    }

    public abstract String getType();

    public void update(long timestamp, int rssi) {
        this.timestamp = timestamp;
        this.updateTime = System.currentTimeMillis();
        // -1 means no reading: the previous signal (0 for a new record) is kept while the
        // timestamps still move.
        if (rssi != -1) this.signal = rssi;
    }

    /**
     * 采用逆向rssi来排序，先比较时间，时间相同比较signal level, 越大越优先
     */
    public int compareWith(SignalRecord right) {
        // Negative means this record sorts first. A newer timestamp wins (-1) and an older one
        // returns 1; equal timestamps put the larger signal first, so -60 precedes -70.
        int result = -1;
        if (this.timestamp <= right.timestamp) {
            if (this.timestamp == right.timestamp) {
                result = (this.signal > right.signal) ? -1 : ((this.signal < right.signal) ? 1 : 0);
            } else {
                result = (this.timestamp < right.timestamp) ? 1 : 0;
            }
        }
        return result;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String toString() {
        // Reuses one Date per record, and the shared LbsLog.TIME_FORMAT is used under a lock on
        // LbsLog.class.
        if (displayTime == null) {
            displayTime = new Date(updateTime);
        } else {
            displayTime.setTime(updateTime);
        }
        String timestampStr;
        synchronized (LbsLog.class) {
            timestampStr = LbsLog.TIME_FORMAT.format(displayTime);
        }
        return "id:" + id + ",signal:" + (int) this.signal + ",time:" + timestampStr + ",name:" + name;
    }

}

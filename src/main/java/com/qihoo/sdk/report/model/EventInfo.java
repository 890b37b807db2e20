/*
 * Holds one report event: key, value, extra map, priority and optional user id, stamped with the
 * creation time in milliseconds. Equality and hashing both use all six fields, timestamp included,
 * so two events built from the same arguments in different milliseconds are not equal.
 */
package com.qihoo.sdk.report.model;

import android.content.Context;

import java.util.HashMap;

public class EventInfo {
    private String eventKey;
    private String eventValue;
    private HashMap extras;
    private int priority;
    private long timestamp;
    private Long userId;

    /**
     * The Context argument goes unused; the call forwards straight to the five-argument
     * constructor.
     */
    public EventInfo(String eventKey, String eventValue, HashMap extras, int priority, Long userId, Context context) {
        this(eventKey, eventValue, extras, priority, userId);
    }

    public EventInfo(String eventKey, String eventValue, HashMap extras, int priority, Long userId) {
        this.eventKey = eventKey;
        this.eventValue = eventValue;
        this.priority = priority;
        this.timestamp = System.currentTimeMillis();
        this.extras = extras;
        this.userId = userId;
    }

    /**
     * No field is checked here, so null or empty keys and values pass.
     */
    public boolean isValid() {
        return true;
    }

    public long getTimestamp() {
        return this.timestamp;
    }

    public String getEventKey() {
        return this.eventKey;
    }

    public String getEventValue() {
        return this.eventValue;
    }

    public int getPriority() {
        return this.priority;
    }

    public Long getUserId() {
        return this.userId;
    }

    /**
     * Hands back the stored map itself, so changing its entries changes what equals and hashCode
     * return.
     */
    public HashMap getExtras() {
        return this.extras;
    }

    public int hashCode() {
        int i;
        int i2 = 0;
        // Folds the fields with multiplier 31, starting from priority hash plus 31, then userId,
        // eventKey, eventValue, extras and timestamp, with null fields adding 0; e.g. priority 1,
        // all else null and timestamp 0 gives 32*31=992, then 30752, 953312, 29552672, 916132832.
        int hashCode = ((((Integer.valueOf(this.priority).hashCode() + 31) * 31) + (this.userId == null ? 0 : this.userId.hashCode())) * 31) + (this.eventKey == null ? 0 : this.eventKey.hashCode());
        if (this.eventValue == null) {
            i = 0;
        } else {
            i = this.eventValue.hashCode();
        }
        int i3 = (hashCode * 31) + i;
        if (this.extras != null) {
            i2 = this.extras.hashCode();
        }
        return (((i3 * 31) + i2) * 31) + Long.valueOf(this.timestamp).hashCode();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Uses getClass rather than instanceof, so a subclass instance is never equal to a plain
        // EventInfo.
        if (getClass() != obj.getClass()) {
            return false;
        }
        EventInfo eventInfo = (EventInfo) obj;
        if (this.priority != eventInfo.priority) {
            return false;
        }
        if (this.userId == null) {
            if (eventInfo.userId != null) {
                return false;
            }
        } else if (!this.userId.equals(eventInfo.userId)) {
            return false;
        }
        if (this.extras == null) {
            if (eventInfo.extras != null) {
                return false;
            }
        } else if (!this.extras.equals(eventInfo.extras)) {
            return false;
        }
        if (this.eventKey == null) {
            if (eventInfo.eventKey != null) {
                return false;
            }
        } else if (!this.eventKey.equals(eventInfo.eventKey)) {
            return false;
        }
        if (this.eventValue == null) {
            if (eventInfo.eventValue != null) {
                return false;
            }
        } else if (!this.eventValue.equals(eventInfo.eventValue)) {
            return false;
        }
        // Matches the last term of hashCode, keeping equal objects' hashes equal.
        if (this.timestamp != eventInfo.timestamp) {
            return false;
        }
        return true;
    }
}

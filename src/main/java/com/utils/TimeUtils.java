package com.utils;

import android.content.Context;
import android.text.format.DateUtils;

import com.utils.config.ReaderSettings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Time helpers. Timestamps are int epoch seconds unless the name says millis. Day counts are
 * calendar days in the device time zone.
 */
public class TimeUtils {
    private static final int SECONDS_PER_DAY = 24 * 60 * 60;

    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    public static long nowMillis() {
        return currentTimeMillis();
    }

    public static int now() {
        return (int) (System.currentTimeMillis() / 1000);
    }

    public static int currentSeconds() {
        return now();
    }

    public static int currentTime() {
        return now();
    }

    public static int currentTimestamp() {
        return now();
    }

    public static int getCurrentTime() {
        return now();
    }

    /**
     * Local calendar day number of a timestamp: days since 1970-01-01 in the device time zone.
     */
    public static int toDays(int timestamp) {
        long millis = timestamp * 1000L;
        long local = millis + TimeZone.getDefault().getOffset(millis);
        return (int) Math.floor(local / 1000.0 / SECONDS_PER_DAY);
    }

    /**
     * Timestamp of today's local midnight.
     */
    public static int today() {
        int now = now();
        long millis = now * 1000L;
        int offset = TimeZone.getDefault().getOffset(millis) / 1000;
        return toDays(now) * SECONDS_PER_DAY - offset;
    }

    /**
     * Calendar days from the day of the timestamp to today: 0 for today, 1 for yesterday.
     */
    public static int daysSince(int timestamp) {
        return toDays(now()) - toDays(timestamp);
    }

    public static int daysFrom(int timestamp) {
        return daysSince(timestamp);
    }

    /**
     * Date and time of a timestamp, for example "2015-06-01 08:30".
     */
    public static String formatTime(int timestamp) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", ReaderSettings.displayLocale);
        return format.format(new Date(timestamp * 1000L));
    }

    /**
     * Within the last week, time relative to now such as "5 minutes ago"; older, the date. Both in
     * the system's wording. Zero or a negative timestamp means unknown and gives "".
     */
    public static String formatTime(int timestamp, Context context) {
        if (timestamp <= 0) {
            return "";
        }
        long millis = timestamp * 1000L;
        long now = System.currentTimeMillis();
        if (millis > now) {
            millis = now;
        }
        if (now - millis < DateUtils.WEEK_IN_MILLIS) {
            return DateUtils.getRelativeTimeSpanString(millis, now, DateUtils.MINUTE_IN_MILLIS,
                    DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        }
        return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NUMERIC_DATE);
    }
}

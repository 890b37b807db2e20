/*
 * Holds events in a SQLite table until ReportSender uploads them. send() first filters an event by
 * the stored flag bits and the sample rate, then either inserts it and trims the table, or posts
 * it alone on a new thread. loadEvents() and deleteEvents() give ReportSender its batches, and
 * loadEvents() also removes expired rows. applyFlags() and removeEvents() clear queued rows of
 * types that have been switched off. Every database access goes through getDb(), which also hands
 * the application context to ReportSender.
 */
package com.qihoo.sdk.report.storage;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.qihoo.sdk.report.ReportConstantsHolder;
import com.qihoo.sdk.report.common.ReportConfig;
import com.qihoo.sdk.report.common.ReportLog;
import com.qihoo.sdk.report.control.FlagSet;
import com.qihoo.sdk.report.network.ReportSender;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Event queue in the database "qh_report.db", table events(_id, type, body, time). Events wait
 * there until ReportSender posts them.
 */
public class EventSender {

    private static final String TABLE = "events";
    private static final String[] FLAG_TYPES = {"activity", "terminate", "event", "social"};
    /**
     * Parallel to FLAG_TYPES: the type at index i is governed by the flag bit at the same index.
     * For example, "event" uses bit 16.
     */
    private static final int[] FLAG_BITS = {11, 12, 16, 17};

    private static DbHelper helper;

    private static class DbHelper extends SQLiteOpenHelper {
        DbHelper(Context context) {
            super(context, "qh_report.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, type TEXT, body TEXT, time INTEGER)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one helper. The first call also
     * initialises ReportSender, which is what lets ReportSender.upload() run at all.
     */
    private static synchronized SQLiteDatabase getDb(Context context) {
        if (helper == null) {
            helper = new DbHelper(context.getApplicationContext());
            ReportSender.init(context.getApplicationContext());
        }
        return helper.getWritableDatabase();
    }

    /**
     * Queues the event (store) or posts it alone at once. Types switched off by the control
     * flags or left out of the sample are dropped.
     */
    public static void send(final Context context, final JSONObject json, boolean store,
                            ReportConstantsHolder.ReportCallback level) {
        String type = json.optString("type", "event");
        if (!isTypeEnabled(context, type)) {
            ReportLog.log("EventSender", "dropped " + type);
            return;
        }
        if (!store) {
            // The database is not used on this path. The call only makes sure ReportSender has
            // been initialised before the direct post.
            getDb(context);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ReportSender.post(context, new JSONArray().put(json));
                }
            }).start();
            return;
        }
        SQLiteDatabase db = getDb(context);
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("body", json.toString());
        // The event's own "t" value is used when present, so retention in loadEvents() is measured
        // from that time rather than from when the event was queued.
        values.put("time", json.optLong("t", System.currentTimeMillis()));
        db.insert(TABLE, null, values);
        // Beyond the limit the oldest events give way.
        long max = Math.max(ReportConfig.getMaxEvents(context), 1L) * 10;
        // Keeps only the newest rows by _id. With the default maxEvents of 100, max is 1000, and
        // any row beyond the newest 1000 is deleted right after the insert.
        db.delete(TABLE, "_id NOT IN (SELECT _id FROM events ORDER BY _id DESC LIMIT ?)",
                new String[]{String.valueOf(max)});
    }

    public static void removeEvents(Context context, String type) {
        getDb(context).delete(TABLE, "type = ?", new String[]{type});
    }

    /**
     * Drops the queued events of every type the flags switch off.
     */
    public static void applyFlags(Context context, FlagSet flags) {
        // When the flags report everything enabled, no queued row is touched.
        if (flags.getAllEnabled()) {
            return;
        }
        for (int i = 0; i < FLAG_TYPES.length; i++) {
            // Each of the four listed types for which hasFlag returns false on its bit has all of
            // its queued rows deleted. Types not in the list are never removed here.
            if (!flags.hasFlag(FLAG_BITS[i])) {
                removeEvents(context, FLAG_TYPES[i]);
            }
        }
    }

    public static boolean isSending(Context context) {
        return ReportSender.isSending();
    }

    public static boolean hasPendingEvents(Context context) {
        // Counts every row, including expired ones that loadEvents() has not yet deleted.
        return DatabaseUtils.queryNumEntries(getDb(context), TABLE) > 0;
    }

    /**
     * Deletes events older than the retention time, then returns up to limit of the oldest as
     * {id, body} pairs.
     */
    public static List<Object[]> loadEvents(Context context, int limit) {
        SQLiteDatabase db = getDb(context);
        // With the default of 24 hours, rows whose time is more than 86,400,000 ms before now are
        // deleted.
        long oldest = System.currentTimeMillis() - ReportConfig.getRetentionHours(context) * 3600L * 1000L;
        db.delete(TABLE, "time < ?", new String[]{String.valueOf(oldest)});
        List<Object[]> events = new ArrayList<Object[]>();
        // Ordered by _id ascending, so each batch holds the oldest remaining rows, up to the
        // limit.
        Cursor c = db.query(TABLE, new String[]{"_id", "body"}, null, null, null, null, "_id", String.valueOf(limit));
        try {
            while (c.moveToNext()) {
                events.add(new Object[]{c.getLong(0), c.getString(1)});
            }
        } finally {
            c.close();
        }
        return events;
    }

    /**
     * Deletes one row per id, so ids that are already gone are simply skipped.
     */
    public static void deleteEvents(Context context, List<Long> ids) {
        SQLiteDatabase db = getDb(context);
        for (Long id : ids) {
            db.delete(TABLE, "_id = ?", new String[]{String.valueOf(id)});
        }
    }

    private static boolean isTypeEnabled(Context context, String type) {
        long bits = ReportConfig.getFlagBits(context);
        // The default of -1 has every bit set and skips the check. Types outside FLAG_TYPES pass
        // this check whatever the bits are.
        if (bits != -1L) {
            for (int i = 0; i < FLAG_TYPES.length; i++) {
                if (FLAG_TYPES[i].equals(type) && !ReportLog.isBitSet(bits, FLAG_BITS[i])) {
                    return false;
                }
            }
        }
        // Reached only when the flags allow the type. The stored per-install sample number then
        // decides.
        return ReportConfig.isSampleEnabled(context, type);
    }
}

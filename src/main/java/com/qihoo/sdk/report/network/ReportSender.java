/*
 * Drains the stored event queue to the report address in batches, one at a time. upload() takes
 * its Context from init(), which EventSender calls the first time it opens its database, so
 * upload() does nothing before that. Each batch is read from EventSender, sent through post(), and
 * deleted only after post() returns true. A failed post ends the run and leaves the rows queued
 * for the next call. post() can also be called directly for a single event, and it does not touch
 * the sending flag.
 */
package com.qihoo.sdk.report.network;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.sdk.report.common.ReportConfig;
import com.qihoo.sdk.report.common.ReportLog;
import com.qihoo.sdk.report.storage.EventSender;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts queued events to ReportConfig.reportUrl as JSON
 * {"app":package,"m2":device key,"events":[...]}; an event leaves the queue once a 2xx reply
 * has come.
 */
public class ReportSender {

    private static Context appContext;
    /**
     * Set for the length of one upload() run. isSending() reports it, and a second upload() call
     * returns at once while it is set.
     */
    private static final AtomicBoolean sending = new AtomicBoolean(false);

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static boolean isSending() {
        return sending.get();
    }

    /**
     * Uploads the queue in batches of maxEvents until it is empty or a post fails.
     */
    public static void upload() {
        Context context = appContext;
        // compareAndSet is last, so the flag is only taken once a context and a usable network are
        // known. The finally block below always clears it again.
        if (context == null || !ReportLog.canPost(context) || !sending.compareAndSet(false, true)) {
            return;
        }
        try {
            // Clamped to at least 1, so a maxEvents of 0 or a negative value still moves one event
            // per batch instead of looping on empty reads.
            int limit = (int) Math.max(ReportConfig.getMaxEvents(context), 1L);
            while (true) {
                // Each call also deletes rows older than the retention time before reading, so
                // expired events are never posted.
                List<Object[]> events = EventSender.loadEvents(context, limit);
                if (events.isEmpty()) {
                    break;
                }
                JSONArray array = new JSONArray();
                List<Long> ids = new ArrayList<Long>();
                for (Object[] event : events) {
                    ids.add((Long) event[0]);
                    try {
                        array.put(new JSONObject((String) event[1]));
                    } catch (JSONException e) {
                        // a broken row is dropped with the batch
                    }
                }
                // The rows of a failed batch stay in the table and are read again as the oldest on
                // the next upload().
                if (!post(context, array)) {
                    break;
                }
                EventSender.deleteEvents(context, ids);
                // A short batch means the table held no more rows. For example, with a limit of
                // 100 and 250 queued events, batches of 100, 100 and 50 are sent, and the loop
                // stops after the third without another query.
                if (events.size() < limit) {
                    break;
                }
            }
        } finally {
            sending.set(false);
        }
    }

    /**
     * One POST of the events; true on a 2xx reply.
     */
    public static boolean post(Context context, JSONArray events) {
        String url = ReportConfig.reportUrl;
        // An empty array is refused before any connection is opened, and the caller sees this as a
        // failed post.
        if (TextUtils.isEmpty(url) || events.length() == 0) {
            return false;
        }
        HttpURLConnection conn = null;
        try {
            JSONObject body = new JSONObject();
            body.put("app", ReportLog.getConfigTag(context));
            body.put("m2", ReportLog.getM2(context));
            body.put("events", events);
            byte[] data = body.toString().getBytes("UTF-8");
            // The configured value is in seconds. The default of 30 gives 30000 ms, used for both
            // the connect and the read limit.
            int timeout = (int) (ReportConfig.getTimeout(context) * 1000L);
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(timeout);
            conn.setReadTimeout(timeout);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Uses the exact byte length of the UTF-8 body, so the request is streamed with a
            // Content-Length header instead of being buffered.
            conn.setFixedLengthStreamingMode(data.length);
            OutputStream out = conn.getOutputStream();
            try {
                out.write(data);
            } finally {
                out.close();
            }
            int code = conn.getResponseCode();
            ReportLog.log("ReportSender", url + " : " + code);
            return code >= 200 && code < 300;
        } catch (Exception e) {
            ReportLog.log("ReportSender", "post failed: " + e.getMessage());
            return false;
        } finally {
            // Runs on success, on a non-2xx code and on an exception alike, so the connection is
            // always released.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}

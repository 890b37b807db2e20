/*
 * Fetches a remote control configuration for the reporting SDK, parses its JSON into nested
 * settings objects and writes each setting into ReportConfig and related stores.
 * fetchControlConfig checks a throttle through UpdateTimeHelper, stamps the update time before
 * requesting, builds the URL from the config tag, the beta flag and ReportLog.getM2, and on a 2xx
 * reply hands the body to parseConfig. Report parameters, sampling rates, flag bits and time
 * limits are each applied only when present, and event types that get disabled have their stored
 * events removed through EventSender. Any Exception is caught, so a failed fetch leaves earlier
 * settings in place.
 */
package com.qihoo.sdk.report.control;

import android.content.Context;
import android.text.TextUtils;

import com.qihoo.sdk.report.ReportConstantsHolder;
import com.qihoo.sdk.report.common.JsonHelper;
import com.qihoo.sdk.report.common.ReportConfig;
import com.qihoo.sdk.report.common.ReportLog;
import com.qihoo.sdk.report.common.UpdateTimeHelper;
import com.qihoo.sdk.report.storage.EventSender;

import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one parsed control response; parseConfig fills it and fetchControlConfig reads it once.
 */
public class ControlConfig {
    private String appId;
    private ReportParams reportParams;
    private EventSampling sampling;
    private FlagSet flags;
    private TimeLimitConfig timeLimits;

    public TimeLimitConfig getTimeLimits() {
        return timeLimits;
    }

    public void setTimeLimits(TimeLimitConfig timeLimits) {
        this.timeLimits = timeLimits;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public ReportParams getReportParams() {
        return reportParams;
    }

    public void setReportParams(ReportParams reportParams) {
        this.reportParams = reportParams;
    }

    public EventSampling getSampling() {
        return sampling;
    }

    public void setSampling(EventSampling sampling) {
        this.sampling = sampling;
    }

    public FlagSet getFlags() {
        return flags;
    }

    public void setFlags(FlagSet flags) {
        this.flags = flags;
    }

    /**
     * A null or empty string, "e" or "{}" in any case yields a config with every part null, and a
     * JSONException yields whatever parts were set before it. The app id "a" defaults to "", and
     * flags come from "l", defaulting to -1, which FlagSet treats as all enabled. Sampling "s",
     * report parameters "g" and time limits "t" are parsed only when their key is present, and
     * getJSONObject throws if one is not an object.
     */
    public static ControlConfig parseConfig(String j) {
        ControlConfig config = new ControlConfig();
        try {
            if (!TextUtils.isEmpty(j) && !j.equalsIgnoreCase("e") && !j.equalsIgnoreCase("{}")) {
                JSONObject json = new JSONObject(j);
                config.setAppId(JsonHelper.optString(json, "a", ""));
                config.setFlags(new FlagSet(JsonHelper.optLong(json, "l", -1l)));
                if (json.has("s")) {
                    config.setSampling(EventSampling.fromJson(json.getJSONObject("s")));
                }

                if (json.has("g")) {
                    config.setReportParams(ReportParams.fromJson(json.getJSONObject("g")));
                }

                if (json.has("t")) {
                    config.setTimeLimits(TimeLimitConfig.fromJson(json.getJSONObject("t")));
                }
            }

        } catch (JSONException e) {
            if (ReportConstantsHolder.isDebug()) {
                e.printStackTrace();
            }
        }

        return config;
    }

    public static void fetchControlConfig(Context context) {
        try {
            // No control server configured: nothing to fetch.
            if (TextUtils.isEmpty(ReportConfig.controlUrl)) {
                return;
            }
            boolean isUpdate = shouldUpdate(context);
            if (isUpdate) {
                // The timestamp is written before the request, so a failed or slow fetch still
                // waits a full interval before the next try.
                resetUpdateTime(context);
                boolean beta = ReportConstantsHolder.isBetaMode(context);
                String tag = ReportLog.getConfigTag(context);
                if (beta) {
                    tag += "_beta";
                }
                // With tag "cfg" in beta mode, the path ends in "cfg_beta.html?m2=" followed by
                // the ReportLog.getM2 value.
                String url = ReportConfig.controlUrl + tag + ".html?m2=" + ReportLog.getM2(context);
                HttpGet httpGet = new HttpGet(url);
                HttpClient client = new DefaultHttpClient();
                try {
                HttpResponse response = client.execute(httpGet);//发送请求并接收响应
                int responseCode = response.getStatusLine().getStatusCode();

                ReportLog.log("Control", url + " : " + responseCode);
                // Only 2xx status codes are parsed; any other code is logged and the stored
                // settings stay as they were.
                boolean isOk = Boolean.valueOf(responseCode >= 200 && responseCode < 300);
                if (isOk) {//判断请求是否成功
                    // The body is decoded with the entity's declared charset, or ISO-8859-1 if it
                    // declares none, then logged in full.
                    String jsonStr = EntityUtils.toString(response.getEntity());//获得返回的数据
                    ReportLog.log("Control", jsonStr);
                    ControlConfig conf = parseConfig(jsonStr);
                    if (conf != null) {
                        if (conf.getReportParams() != null) {
                            // The report rate is narrowed to int; the other parameters go through
                            // as parsed longs, including the defaults for keys missing from "g".
                            ReportConstantsHolder.setReportRate(context, (int) conf.getReportParams().reportRate);
                            ReportConfig.setBackgroundGap(context, conf.getReportParams().backgroundGap);
                            //保存时间
                            ReportConfig.setRetentionHours(context, conf.getReportParams().retentionHours);
                            ReportConfig.setRetryTimes(context, conf.getReportParams().retryTimes);
                            //session超时
                            ReportConfig.setSessionTimeout(context, conf.getReportParams().sessionTimeout);
                            ReportConfig.setPacketSize(context, conf.getReportParams().packetSize);
                            //batch
                            ReportConfig.setBatchBytes(context, conf.getReportParams().batchBytes);
                            //maxStorage
                            ReportConfig.setMaxStorage(context, conf.getReportParams().maxStorage);
                            //reportPort
                            ReportConfig.setReportPort(context, conf.getReportParams().reportPort);
                            //fallback
                            ReportConfig.setFallback(context, conf.getReportParams().fallback);
                            //maxEvents
                            ReportConfig.setMaxEvents(context, conf.getReportParams().maxEvents);
                            //timeout
                            ReportConfig.setTimeout(context, conf.getReportParams().timeout);
                        }


                        //sampling
                        if (conf.getSampling() != null) {
                            // The three rates go under "activity" and the names of SampleType A
                            // and B; if the stored activity rate now disables sampling, the queued
                            // activity events are dropped.
                            ReportConfig.setSampleRate(context, "activity", conf.getSampling().getBaseRate());
                            ReportConfig.setSampleRate(context, ReportConstantsHolder.SampleType.A.name(), conf.getSampling().getEventRate());
                            ReportConfig.setSampleRate(context, ReportConstantsHolder.SampleType.B.name(), conf.getSampling().getBurstRate());

                            if(!ReportConfig.isSampleEnabled(context, "activity")){
                                EventSender.removeEvents(context, "activity");
                            }
                        }

                        //flag
                        if (conf.getFlags() != null && !conf.getFlags().getAllEnabled()) {
                            ReportConfig.setFlagBits(context, conf.getFlags().getBits());
                            EventSender.applyFlags(context,conf.getFlags());

                            // Each clear bit among 12, 11, 16 and 17 removes the stored terminate,
                            // activity, event or social events, in that order.
                            if(!conf.getFlags().hasFlag(12)){
                                EventSender.removeEvents(context, "terminate");

                            }
                            if(!conf.getFlags().hasFlag(11)){
                                EventSender.removeEvents(context, "activity");
                            }
                            if(!conf.getFlags().hasFlag(16)){
                                EventSender.removeEvents(context, "event");
                            }
                            if(!conf.getFlags().hasFlag(17)){
                                EventSender.removeEvents(context, "social");
                            }

                        }
                        //limit
                        if (conf.getTimeLimits() != null) {
                            // Each limit key from "t" is stored with its long value; entries that
                            // did not convert to a long were already left out by
                            // TimeLimitConfig.fromJson.
                            HashMap map = conf.getTimeLimits().getLimits();
                            Iterator keyIterator = map.keySet().iterator();

                            while (keyIterator.hasNext()) {
                                String key = (String) keyIterator.next();
                                // The cast to Long holds because fromJson only stores Long values.
                                ReportConfig.setTimeLimit(context, key, ((Long) map.get(key)).longValue());
                            }
                        }
                        ReportLog.log("Control", "over");
                    }
                }
                } finally {
                    // The connection manager is shut down even when execute or reading the body
                    // throws.
                    client.getConnectionManager().shutdown();
                }
            }
        } catch (Exception e) {
            // Network, parse and storage exceptions are printed and swallowed, so callers never
            // see a failure.
            e.printStackTrace();
        }
    }

    /**
     * Example: a stored interval of 6 becomes 21600, 3600 or more passes through unchanged, and 0
     * stays 0 and goes to isExpired as is.
     */
    private static boolean shouldUpdate(Context context) {
        long update = ReportConfig.getControlInterval(context);
        // values below an hour are taken as hours
        if (update < 3600L) {
            update = update * 3600L;
        }
        return UpdateTimeHelper.isExpired(context, UpdateTimeHelper.UpdateKey.ControlUpdateTime.name(), update);
    }

    /**
     * Records the current update under the same ControlUpdateTime key that shouldUpdate checks.
     */
    private static void resetUpdateTime(Context context) {
        UpdateTimeHelper.markUpdated(context, UpdateTimeHelper.UpdateKey.ControlUpdateTime.name());
    }

    /**
     * Sampling rates from the "s" object; a missing key defaults to 0 for the base rate and 100
     * for the event and burst rates.
     */
    public static class EventSampling {
        private long baseRate;
        private long eventRate;//“ea”
        private long burstRate;//“eb”

        public long getBaseRate() {
            return baseRate;
        }

        public void setBaseRate(long baseRate) {
            this.baseRate = baseRate;
        }

        public long getEventRate() {
            return eventRate;
        }

        public void setEventRate(long eventRate) {
            this.eventRate = eventRate;
        }

        public long getBurstRate() {
            return burstRate;
        }

        public void setBurstRate(long burstRate) {
            this.burstRate = burstRate;
        }


        //"s": {
        //"a": 1,
        //"ea": 2,
        //"eb": 3
        //}

        public static EventSampling fromJson(JSONObject json) {
            EventSampling eventSampling = new EventSampling();
            eventSampling.setBaseRate(JsonHelper.optLong(json, "a", 0l));
            eventSampling.setEventRate(JsonHelper.optLong(json, "ea", 100l));
            eventSampling.setBurstRate(JsonHelper.optLong(json, "eb", 100l));
            return eventSampling;
        }
    }

    /**
     * Maps each key of the "t" object to its long value; a key whose value getLong cannot convert
     * is printed and left out, so after fromJson the map can be empty but is never null.
     */
    public static class TimeLimitConfig {
        private HashMap limits;

        public HashMap getLimits() {
            return limits;
        }

        public static TimeLimitConfig fromJson(JSONObject json) {
            TimeLimitConfig config = new TimeLimitConfig();
            config.limits = new HashMap();
            // Every top-level key of the object becomes a limit entry, with no filtering by name.
            Iterator keys = json.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                try {
                    config.limits.put(key, Long.valueOf(json.getLong(key)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return config;
        }
    }

    /**
     * Report parameters from the "g" object, with a default for each missing key, for example
     * packet size 5 * 1024 = 5120, batch bytes 2 * 1024 * 1024 = 2097152 and max storage 50 * 1024
     * * 1024 = 52428800.
     */
    public static class ReportParams {
        private long packetSize;//“p”
        private long reportRate;//“r”
        private long batchBytes;//b
        private long maxStorage;//“ms”
        private long retryTimes;//rt
        private long gap2;//G2
        private long gap3;//G3
        private long gap4;
        private long backgroundGap;//“BG”
        private long wifiWindow;//“W”
        private long sessionTimeout;//”s“
        private long reportPort;//”rp“
        private long retentionHours;//”t“
        private long fallback;
        private long maxEvents;
        private long timeout;

        public void setReportRate(long reportRate) {
            this.reportRate = reportRate;
        }

        public void setGap2(long gap2) {
            this.gap2 = gap2;
        }

        public void setGap3(long gap3) {
            this.gap3 = gap3;
        }

        public void setGap4(long gap4) {
            this.gap4 = gap4;
        }

        public void setBackgroundGap(long backgroundGap) {
            this.backgroundGap = backgroundGap;
        }

        public void setWifiWindow(long wifiWindow) {
            this.wifiWindow = wifiWindow;
        }

        public void setSessionTimeout(long sessionTimeout) {
            this.sessionTimeout = sessionTimeout;
        }

        public void setPacketSize(long packetSize) {
            this.packetSize = packetSize;
        }

        public void setBatchBytes(long batchBytes) {
            this.batchBytes = batchBytes;
        }

        public void setMaxStorage(long maxStorage) {
            this.maxStorage = maxStorage;
        }

        public void setRetryTimes(long retryTimes) {
            this.retryTimes = retryTimes;
        }

        public void setReportPort(long reportPort) {
            this.reportPort = reportPort;
        }

        public void setRetentionHours(long retentionHours) {
            this.retentionHours = retentionHours;
        }

        public void setFallback(long fallback) {
            this.fallback = fallback;
        }

        public void setMaxEvents(long maxEvents) {
            this.maxEvents = maxEvents;
        }

        public void setTimeout(long timeout) {
            this.timeout = timeout;
        }

        /**
         * Keys are case-sensitive and local to "g": "s" here is the session timeout, defaulting to
         * 30000, and is separate from the top-level "s" sampling object.
         */
        public static ReportParams fromJson(JSONObject json) {
            ReportParams params = new ReportParams();
            params.setReportRate(JsonHelper.optLong(json, "r", 1l));
            params.setGap2(JsonHelper.optLong(json, "G2", 600l));
            params.setGap3(JsonHelper.optLong(json, "G3", 300l));
            params.setGap4(JsonHelper.optLong(json, "G4", 180l));
            params.setBackgroundGap(JsonHelper.optLong(json, "BG", 28800l));
            params.setWifiWindow(JsonHelper.optLong(json, "W", 60l));
            params.setRetentionHours(JsonHelper.optLong(json, "t", 24l));
            params.setSessionTimeout(JsonHelper.optLong(json, "s", 30000l));
            params.setPacketSize(JsonHelper.optLong(json, "p", 5l * 1024));
            params.setBatchBytes(JsonHelper.optLong(json, "b", 2l * 1024 * 1024));
            params.setMaxStorage(JsonHelper.optLong(json, "ms", 50l * 1024 * 1024));
            params.setRetryTimes(JsonHelper.optLong(json, "rt", 1l));
            params.setReportPort(JsonHelper.optLong(json, "rp", 1234l));
            params.setFallback(JsonHelper.optLong(json, "fb", 0l));
            params.setMaxEvents(JsonHelper.optLong(json, "me", 100l));
            params.setTimeout(JsonHelper.optLong(json, "tm", 30l));
            return params;
        }
    }
}

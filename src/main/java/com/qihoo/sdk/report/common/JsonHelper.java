package com.qihoo.sdk.report.common;

import org.json.JSONObject;

public class JsonHelper {

    /**
     * def when the key is absent, null or not a number.
     */
    public static long optLong(JSONObject json, String key, long def) {
        if (json == null || json.isNull(key)) {
            return def;
        }
        return json.optLong(key, def);
    }

    public static String optString(JSONObject json, String key, String def) {
        if (json == null || json.isNull(key)) {
            return def;
        }
        return json.optString(key, def);
    }
}

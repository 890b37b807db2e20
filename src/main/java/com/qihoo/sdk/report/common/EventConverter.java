/*
 * Flattens an EventInfo into a JSONObject with one-letter keys. An extra named "type" is moved to
 * the top level, and the other extras are nested under "ex".
 */
package com.qihoo.sdk.report.common;

import com.qihoo.sdk.report.model.EventInfo;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventConverter {

    /**
     * The stored form of an event: type (the extra "type", else "event"), key, value,
     * priority, time, user and the remaining extras.
     */
    public static JSONObject convert(EventInfo info) throws JSONException {
        JSONObject json = new JSONObject();
        String type = "event";
        JSONObject extras = new JSONObject();
        Map<?, ?> map = info.getExtras();
        if (map != null) {
            for (Map.Entry<?, ?> entry : map.entrySet()) {
                String key = String.valueOf(entry.getKey());
                // Extras {type: "page", a: 1} give type "page" and ex {a: 1}; "type" does not stay
                // among the extras.
                if ("type".equals(key)) {
                    type = String.valueOf(entry.getValue());
                } else {
                    extras.put(key, entry.getValue());
                }
            }
        }
        json.put("type", type);
        json.put("k", info.getEventKey());
        json.put("v", info.getEventValue());
        json.put("p", info.getPriority());
        json.put("t", info.getTimestamp());
        // "u" is left out when there is no user.
        if (info.getUserId() != null) {
            json.put("u", info.getUserId().longValue());
        }
        // "ex" is left out when no extras remain.
        if (extras.length() > 0) {
            json.put("ex", extras);
        }
        return json;
    }
}

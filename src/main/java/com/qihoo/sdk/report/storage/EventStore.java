/*
 * Declares the storage operations for report events: inserting, saving, sending now or at a given
 * time, loading, marking uploaded, deleting and checking for pending entries, with every method
 * taking an Android Context first.
 */
package com.qihoo.sdk.report.storage;

import android.content.Context;

import com.qihoo.sdk.report.ReportConstantsHolder;
import com.qihoo.sdk.report.control.FlagSet;

import java.util.List;

import org.json.JSONObject;

public interface EventStore {
    void deleteEvent(Context context, String value);

    void insertEvent(Context context, String key, String value, JSONObject json, ReportConstantsHolder.ReportCallback reportCallback);

    boolean hasPendingEvents(Context context);

    List loadEvents(Context context);

    void markUploaded(Context context, String value);

    void saveEvent(Context context, FlagSet flagSet);

    void sendEvent(Context context, String key, JSONObject json, ReportConstantsHolder.ReportCallback reportCallback);

    void sendEventAt(Context context, JSONObject json, long time, ReportConstantsHolder.ReportCallback reportCallback);
}

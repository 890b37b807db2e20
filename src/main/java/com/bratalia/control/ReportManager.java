/*
 * Sends a usage report each time report is called. The event is "first_install" while the
 * downloadOnlyWifi setting is true and "open" otherwise. report sets that flag to false, so later
 * calls send "open". The response or error is only written to the debug log by reportCallback.
 */
package com.bratalia.control;

import com.utils.DebugUtils;
import com.utils.config.ReaderSettings;

public class ReportManager {

    private static ReportManager instance;

    private ContentCache.StringLoadCallback reportCallback = new ContentCache.StringLoadCallback() {

        @Override
        public void onSuccess(String response) {
            DebugUtils.Logger.debug("mReportCallback", "success:" + response);
        }

        @Override
        public void onError(String error) {
            DebugUtils.Logger.debug("mReportCallback", "failure:" + error);
        }
    };

    private ReportManager() {

    }

    public static ReportManager getInstance() {
        if (instance == null) {
            instance = new ReportManager();
        }
        return instance;
    }

    public void report() {
        String eventType = ReaderSettings.downloadOnlyWifi ? "first_install" : "open";
        if (ReaderSettings.downloadOnlyWifi) {
            ReaderSettings.downloadOnlyWifi = false;
        }
        ContentCache.getInstance().asyncGet(eventName(eventType), reportCallback, 1);
    }

    private String eventName(String event) {
        return "";
    }


}

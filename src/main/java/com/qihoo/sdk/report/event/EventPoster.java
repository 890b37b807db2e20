/*
 * Handles one event report by checking the EventInfo, converting it and handing it to
 * EventSender.send, then calling ReportLog.postEventContent at once when both
 * ReportConstantsHolder.shouldPostNow and ReportLog.canPost agree. Failures are logged, not passed
 * on to the caller.
 */
package com.qihoo.sdk.report.event;

import android.content.Context;
import android.os.Handler;

import com.qihoo.sdk.report.ReportConstantsHolder;
import com.qihoo.sdk.report.common.EventConverter;
import com.qihoo.sdk.report.common.ReportLog;
import com.qihoo.sdk.report.model.EventInfo;
import com.qihoo.sdk.report.storage.EventSender;

public class EventPoster {
    // Stores the event and, when posting is allowed, posts the pending content at once.
    // Returns true only if an immediate post was attempted.
    public static boolean postEventInfo2(Handler handler, Context c, EventInfo eventInfo, ReportConstantsHolder.ReportCallback cb) {
        // Any exception from conversion, sending or the posting checks lands in the outer catch,
        // which logs it and falls through to return false.
        try {
            if (eventInfo.isValid()) {
                EventSender.send(c, EventConverter.convert(eventInfo), true, cb);
                if (ReportConstantsHolder.shouldPostNow(c) && ReportLog.canPost(c)) {
                    try {
                        ReportLog.postEventContent(c, true);
                    } catch (Exception e) {
                        ReportLog.log("QHStatAgent", "fail to post eventContent");
                    }
                    // Reached even when the post itself threw, because that exception is caught
                    // and only logged.
                    return true;
                }
            } else {
                ReportLog.log("QHStatAgent", "Illegal value of acc in postEventInfo");
            }
        } catch (Exception e2) {
            ReportLog.log("QHStatAgent", "Exception occurred in postEventInfo()");
            e2.printStackTrace();
        }
        return false;
    }
}

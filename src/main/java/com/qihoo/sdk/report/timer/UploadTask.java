/*
 * Executor job for one upload pass: it records the attempt time, sends pending reports when
 * ReportLog allows it or the timer's one-shot needUpload flag is set, then clears that flag.
 */
package com.qihoo.sdk.report.timer;

import com.qihoo.sdk.report.common.ReportLog;
import com.qihoo.sdk.report.network.ReportSender;

class UploadTask implements Runnable {

    final UploadTimer timer;

    UploadTask(UploadTimer t1) {
        this.timer = t1;
    }

    @Override
    public void run() {
        ReportLog.log("Timer", "upload");
        // Stamped before sending, even if sending then fails, so UploadTimer.schedule measures its
        // next first delay from this attempt.
        timer.lastUploadTime = System.currentTimeMillis();
        try {
            if (ReportLog.shouldUpload(timer.appContext) || timer.needUpload) {
                ReportSender.upload();
            }
        }catch(OutOfMemoryError e ){
            e.printStackTrace();
        } catch (Exception e) {

        }
        // Runs after both catches, so after the first pass only ReportLog.shouldUpload decides
        // whether to send.
        timer.needUpload = false;
    }
}

package com.qihoo.sdk.report;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.Application;

import com.bratalia.TestServer;
import com.bratalia.net.PageStatistics;
import com.qihoo.sdk.report.common.PrefsUtils;
import com.qihoo.sdk.report.common.ReportConfig;
import com.qihoo.sdk.report.common.ReportLog;
import com.qihoo.sdk.report.control.ControlConfig;
import com.qihoo.sdk.report.storage.EventSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Page statistics queued by the app, the control file and the upload to the analytics host. */
@RunWith(RobolectricTestRunner.class)
public class ReportUploadTest {

    @Test
    public void pageEventsAreQueuedControlledAndUploaded() throws Exception {
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        String reportUrl = ReportConfig.reportUrl;
        ReportConfig.reportUrl = "";
        try {
            // no upload address: the page event waits in the queue
            PageStatistics.onResume(screen);
            PageStatistics.onPause(screen);
            PageStatistics.onEvent(screen, "huanyuan002");
            assertTrue(EventSender.hasPendingEvents(app));
            assertEquals(2, EventSender.loadEvents(app, 10).size());
        } finally {
            ReportConfig.reportUrl = reportUrl;
        }
        // the control file of this app (fetched once a day)
        PrefsUtils.putLong(app, "update_ControlUpdateTime", 0L);
        ControlConfig.fetchControlConfig(app);
        assertEquals(50L, ReportConfig.getMaxEvents(app));
        assertEquals(10L, ReportConfig.getTimeout(app));
        // the upload: events leave the queue only on the host's 2xx answer
        ReportLog.postEventContent(app, false);
        assertFalse(EventSender.hasPendingEvents(app));
        // a bad address keeps them
        PageStatistics.onEvent(screen, "huanyuan003");
        ReportConfig.reportUrl = "http://stat.report.example/no-such-endpoint";
        try {
            ReportLog.postEventContent(app, false);
            assertTrue(EventSender.hasPendingEvents(app));
        } finally {
            ReportConfig.reportUrl = reportUrl;
        }
    }
}

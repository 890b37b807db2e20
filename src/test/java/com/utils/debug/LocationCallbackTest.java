package com.utils.debug;

import static com.norbelix.mobile.lbs.location.LocationServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bratalia.TestServer;
import com.utils.config.ReaderSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileFilter;

/**
 * The start-up hook ReaderApplication installs: a crash recorder (init) whose saved reports are
 * sent to EXCEPTION_URL and removed at the next start when crash reporting is on.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationCallbackTest {

    @Test
    public void recordsCrashesAndSendsThemAtTheNextStart() throws Exception {
        TestServer.start();
        LocationCallback hook = LocationCallback.getInstance(RuntimeEnvironment.getApplication());
        // a crash on any thread reaches the hook through the handler chain set up at start
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("worker"), new IllegalStateException("boom"));
        // the hook is one per process: in this JVM it may belong to an earlier test's application
        File dir = ReflectionHelpers.getField(hook, "crashDir");
        FileFilter own = f -> f.getName().matches("\\d+-\\d+\\.txt");
        assertEquals(1, dir.listFiles(own).length);

        // reporting off: the report stays
        hook.start();
        Thread.sleep(500);
        assertEquals(1, dir.listFiles(own).length);

        ReaderSettings.crashReportEnabled = true;
        try {
            hook.start();
            assertTrue("sent and removed", waitFor(() -> dir.listFiles().length == 0, 10000));
        } finally {
            ReaderSettings.crashReportEnabled = false;
        }
    }
}

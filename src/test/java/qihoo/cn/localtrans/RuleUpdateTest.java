/*
 * Runs ReaderApplication's rule update check against TestServer and watches five rule engines
 * through their private version fields. A first run finds every engine already at version 1 from
 * the assets, so nothing is saved under files/rule/. Forcing the versions to 0 makes the next run
 * download all five files, save them without leftover backups and load them, after which each
 * engine answers from the new rules.
 */
package qihoo.cn.localtrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bratalia.ReaderApplication;
import com.bratalia.TestServer;
import com.utils.storage.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import qihoo.cn.catalogtrans.CatalogTransManager;
import qihoo.cn.http.WapRuleManager;
import qihoo.cn.searchtrans.SearchResultParser;
import qihoo.cn.transrule.TransRuleManager;

/** Rule updates from the rule service: saved under files/rule/, loaded, and read on the next start. */
@RunWith(RobolectricTestRunner.class)
public class RuleUpdateTest {
    /**
     * One file per engine, looked up in the rule folder after each run.
     */
    private static final String[] FILES = {"trans_rule.json", "wap_rule.json", "search_rule.json",
            "list_rule.json", "catalog_rule.json"};

    /**
     * The version is a private int field whose name differs per engine, so it is set and read by
     * reflection.
     */
    private static void setVersion(Object manager, String field, int v) throws Exception {
        Field f = manager.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.setInt(manager, v);
    }

    private static int version(Object manager, String field) throws Exception {
        Field f = manager.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return f.getInt(manager);
    }

    /** Runs the app's update check and waits for its thread (and the one started with the app). */
    private static void runUpdates() throws Exception {
        ReaderApplication.checkRuleUpdates();
        long deadline = System.currentTimeMillis() + 30000;
        // The check works on a thread named "rule update"; the loop waits until no such thread is
        // alive, failing after 30 seconds and running main-looper tasks meanwhile.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().equals("rule update"))) {
            assertTrue("rule update still running", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    @Test
    public void olderRulesAreReplacedAndUpToDateOnesLeftAlone() throws Exception {
        TestServer.start();
        runUpdates();
        Object[][] managers = {{RuleManager.getInstance(), "version"}, {WapRuleManager.getInstance(), "version"},
                {SearchResultParser.getInstance(), "ruleVersion"}, {CatalogTransManager.getInstance(), "version"},
                {TransRuleManager.getInstance(), "version"}};
        // loaded from the assets: the version is recorded, so the service has nothing newer
        for (Object[] m : managers) {
            // The simple class name in the message tells which engine failed.
            assertEquals(m[0].getClass().getSimpleName(), 1, version(m[0], (String) m[1]));
        }
        for (String name : FILES) {
            assertFalse(name, FileUtils.exists(name, "rule"));
        }

        // engines holding older rules get the service's files, saved and loaded
        for (Object[] m : managers) {
            setVersion(m[0], (String) m[1], 0);
        }
        // Lowering the field alone leaves the loaded hosts in place; the empty reload clears them
        // so the later hasHost check proves the downloaded rules were loaded.
        RuleManager.getInstance().reload(new org.json.JSONObject("{\"version\":0,\"hosts\":[]}"));
        assertFalse(RuleManager.getInstance().hasHost("http://www.novel-site.example/1/1/1.html"));
        runUpdates();
        for (Object[] m : managers) {
            assertEquals(m[0].getClass().getSimpleName(), 1, version(m[0], (String) m[1]));
        }
        for (String name : FILES) {
            assertTrue(name, FileUtils.exists(name, "rule"));
            // No backup copy may remain beside any saved file once the update has finished.
            assertFalse(new File(FileUtils.getPath(name, "rule") + "_bak").exists());
        }
        assertTrue(RuleManager.getInstance().hasHost("http://www.novel-site.example/1/1/1.html"));
        assertTrue(TransRuleManager.getInstance().transformUrl("http://book.novel-site.example/book/1001.html").success);
        assertTrue(CatalogTransManager.getInstance().hasSite("www.novel-site.example"));
        assertEquals("www.novel-site.example", WapRuleManager.getInstance().hostForPrefix("m.novel-site.example"));
    }
}

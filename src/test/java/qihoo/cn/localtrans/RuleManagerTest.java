/*
 * Loads a one-host rule set into the RuleManager singleton and checks that translate cuts a
 * chapter page down to plain text, while isKnownSite and hasHost judge hosts differently.
 */
package qihoo.cn.localtrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RuleManagerTest {

    /**
     * The include rule keeps what lies between the content div's opening tag and the first
     * following </div>; the exclude rule removes the given text.
     */
    private static final String RULES = "{\"hosts\":[{\"host\":\"www.novel-site.example\",\"rules\":["
            + "{\"name\":\"include between\",\"params\":[\"<div id=\\\"content\\\">\",\"</div>\",\"1\"]},"
            + "{\"name\":\"exclude match\",\"params\":[\"本站广告\"]}]}]}";

    @Test
    public void translatesChapterPageIntoPlainTextByTheSiteRules() throws Exception {
        RuleManager manager = RuleManager.getInstance();
        manager.reload(new JSONObject()); // the singleton may hold the app's rules from earlier tests
        assertTrue(manager.loadRules(new JSONObject(RULES)));
        String page = "<html><div class=\"nav\">目录</div><div id=\"content\">&nbsp;&nbsp;第一段<!-- ad -->本站广告<br/>"
                + "<p>第二段</p>&#12345;</div><div>footer</div></html>";
        TransResult result = manager.translate("http://www.novel-site.example/book/1/2.html", page);
        assertTrue(result.success);
        // Traced: each &nbsp; becomes a space, the HTML comment, excluded text and numeric entity
        // vanish, and <br/> and </p> each end a line; the text is read from the url field.
        assertEquals("  第一段\n第二段\n", result.url);
        // A sibling subdomain counts as a known site, but hasHost needs the exact host.
        assertTrue(manager.isKnownSite("m.novel-site.example"));
        assertTrue(manager.hasHost("http://www.novel-site.example/x"));
        assertFalse(manager.hasHost("http://m.novel-site.example/x"));

        // a page without the markers, or a host without rules, fails
        assertFalse(manager.translate("http://www.novel-site.example/1.html", "<html>nothing</html>").success);
        assertFalse(manager.translate("http://other.example/1.html", "<div id=\"content\">x</div>").success);
    }
}

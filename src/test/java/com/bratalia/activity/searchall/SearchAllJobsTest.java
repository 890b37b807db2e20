/*
 * Drives the whole-web search screens through Robolectric against a server started before each
 * test. The in-app flow runs from a SearchAllActivity result row to SearchAllWebViewActivity and
 * then to WapContentActivity. Each next activity is built from the Intent the previous one
 * started, so the id, url, host and sid extras carry along the chain. Other tests check the back
 * key, the V2 screen's stored setting, and the BookSearcher360 and BookSearcher2 singletons called
 * directly.
 */
package com.bratalia.activity.searchall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.TestServer;
import com.bratalia.activity.BookIntroPageV3;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Whole-web search (SearchAllActivity, SearchAllWebViewActivity) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SearchAllJobsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // The application is kept because activities started here are recorded on its shadow,
        // where getNextStartedActivity reads them.
        app = RuntimeEnvironment.getApplication();
    }

    static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        // Allows 20 seconds; each pass idles the main looper for 50 ms of fake time, then sleeps
        // 20 ms of real time so background threads can post their results.
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    static String text(android.app.Activity a, int id) {
        // Casts without a check, so the id must name a TextView in that activity.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static Object get(java.lang.reflect.Field f, Object o) {
        try {
            return f.get(o);
        } catch (IllegalAccessException e) {
            // Wraps the checked exception, so the lambda given to waitFor can call this.
            throw new AssertionError(e);
        }
    }

    private SearchAllActivity open() {
        return Robolectric.buildActivity(SearchAllActivity.class, new Intent(app, SearchAllActivity.class)).setup().get();
    }

    @Test
    public void inAppSearchOpensSitePageThatAddsAndReads() throws Exception {
        SearchAllActivity act = open();
        // One click on the engine switch sets its label to "切换360"; after it, submit fills a list
        // of site rows.
        act.findViewById(R.id.search_all_change).performClick();
        assertEquals("切换360", text(act, R.id.search_all_change));
        ((EditText) act.findViewById(R.id.searchView)).setText("海上灯塔");
        act.findViewById(R.id.button_submit).performClick();
        ListView list = act.getSupportFragmentManager().findFragmentByTag("search").getView().findViewById(R.id.listView_book);
        waitFor("site rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("海上灯塔", ((TextView) row.findViewById(R.id.textview_book_name)).getText().toString());
        // item_desc_1 shows the host of the row's site.
        assertEquals("www.novel-site.example", ((TextView) row.findViewById(R.id.item_desc_1)).getText().toString());
        // Clicking item_ll_1 starts the web page activity with the id, url and host extras checked
        // below.
        row.findViewById(R.id.item_ll_1).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SearchAllWebViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("1003", next.getStringExtra("id"));
        assertEquals("http://www.novel-site.example/1/1003/", next.getStringExtra("url"));
        assertEquals("www.novel-site.example", next.getStringExtra("host"));
        // the page asks the server for the book's sources; the first on the page's site shows "add and read"
        SearchAllWebViewActivity web = Robolectric.buildActivity(SearchAllWebViewActivity.class, next).setup().get();
        View add = web.findViewById(R.id.tv_add);
        // The add button stays hidden until the sources reply arrives with one on the page's host.
        waitFor("add button", () -> add.getVisibility() == View.VISIBLE);
        add.performClick();
        // The click both puts book 1003 on the shelf and starts the reader with that source's sid.
        assertTrue(com.bratalia.control.BookshelfController.getInstance().isOnShelf("1003"));
        Intent reader = shadowOf(app).getNextStartedActivity();
        assertEquals(com.bratalia.activity.WapContentActivity.class.getName(), reader.getComponent().getClassName());
        assertEquals("1003", reader.getStringExtra("id"));
        assertEquals("100301", reader.getStringExtra("sid"));
        // the reader opens the book from that site: its catalogue and its first chapter's text
        com.bratalia.activity.WapContentActivity r = Robolectric.buildActivity(com.bratalia.activity.WapContentActivity.class, reader).setup().get();
        // pageView is declared on BaseReadViewActivity, so the field is looked up there and made
        // accessible.
        java.lang.reflect.Field pv = com.bratalia.activity.readview.BaseReadViewActivity.class.getDeclaredField("pageView");
        pv.setAccessible(true);
        // Passes once the current chapter's text contains the keyword, which needs both the
        // catalogue and the first chapter to have been fetched.
        waitFor("chapter text", () -> {
            com.bratalia.view.ReadPage page = (com.bratalia.view.ReadPage) get(pv, r);
            return page != null && page.getCurChapter() != null && page.getCurChapter().content.toString().contains("守塔人");
        });
        // The reader keeps the loaded catalogue on AppGlobals.userInfo, carrying the sid and site
        // of the chosen source.
        com.bratalia.modal.Book.ChapterList chapters = com.bratalia.AppGlobals.userInfo.getChapterList();
        assertEquals("100301", chapters.getSid());
        assertEquals("www.novel-site.example", chapters.getSite());
    }

    @Test
    public void backFromResultsReturnsToTheEmptyOutline() throws Exception {
        SearchAllActivity act = open();
        act.findViewById(R.id.search_all_change).performClick();
        ((EditText) act.findViewById(R.id.searchView)).setText("城南旧巷");
        act.findViewById(R.id.button_submit).performClick();
        // idle runs the posted work, so the switch to the "search" fragment has finished before
        // isVisible is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(act.getSupportFragmentManager().findFragmentByTag("search").isVisible());
        // Calls onKeyDown directly with a back key-down event.
        act.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        // the outline page, with an empty field and no clear button; the screen stays open
        assertTrue(act.getSupportFragmentManager().findFragmentByTag("outline").isVisible());
        assertEquals("", text(act, R.id.searchView));
        assertEquals(View.GONE, act.findViewById(R.id.img_button_clear).getVisibility());
        // Back from the results returns to the outline page instead of finishing the activity.
        assertFalse(act.isFinishing());
    }

    @Test
    public void secondVersionSearchesInAppOrOnTheWebBySetting() throws Exception {
        // the second version shows no engine switch: the stored setting picks in-app results (1) or the web page (0)
        com.bratalia.control.ConfigManager.setSearchAllTypeV2(1);
        com.bratalia.control.ConfigManager.applyEdits(); // MainService's disk flush
        SearchAllActivityV2 act = Robolectric.buildActivity(SearchAllActivityV2.class, new Intent(app, SearchAllActivityV2.class)).setup().get();
        ((EditText) act.findViewById(R.id.searchView)).setText("海上灯塔");
        act.findViewById(R.id.button_submit).performClick();
        ListView list = act.getSupportFragmentManager().findFragmentByTag("search").getView().findViewById(R.id.listView_book);
        waitFor("site rows", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals("海上灯塔", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textview_book_name)).getText().toString());
        // The new value affects only a newly built activity, so a second one is built below.
        com.bratalia.control.ConfigManager.setSearchAllTypeV2(0);
        com.bratalia.control.ConfigManager.applyEdits(); // MainService's disk flush
        SearchAllActivityV2 web = Robolectric.buildActivity(SearchAllActivityV2.class, new Intent(app, SearchAllActivityV2.class)).setup().get();
        ((EditText) web.findViewById(R.id.searchView)).setText("海上灯塔");
        web.findViewById(R.id.button_submit).performClick();
        // With type 0, submit starts SearchAllWebViewActivity with the keyword in "search_key"
        // instead of filling a list.
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals(SearchAllWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("海上灯塔", page.getStringExtra("search_key"));
    }

    @Test
    public void bookCardAndSourcesFromSiteConfig() throws Exception {
        com.bratalia.control.BookSearcher360.PageResult[] card = new com.bratalia.control.BookSearcher360.PageResult[1];
        // Fetches book 1004's card by id; the callback stores it in a one-element array that the
        // wait polls.
        com.bratalia.control.BookSearcher360.getInstance().search("1004", new com.bratalia.control.BookSearcher360.PageCallback() {
            public void onResult(com.bratalia.control.BookSearcher360.PageResult result, String msg) { card[0] = result; }
            public void onError(String err) { throw new AssertionError(err); }
        });
        waitFor("card", () -> card[0] != null);
        assertEquals("大河漕运录", card[0].book.name);
        assertEquals("周既明", card[0].book.author);
        assertEquals(1, card[0].book.status);
        // The cover is a full address on the reader server, and firstChapter below points at
        // chapter 1 on the novel site.
        assertEquals("http://sys.reader-server.example/cover/1004.png", card[0].book.cover);
        assertEquals("http://www.novel-site.example/1/1004/1.html", card[0].firstChapter);

        com.bratalia.control.BookSearcher2.SearchResult[] sources = new com.bratalia.control.BookSearcher2.SearchResult[1];
        // BookSearcher2 returns the book's sources as maps; the first source's "listurl", "sid"
        // and "maxName" keys are checked.
        com.bratalia.control.BookSearcher2.getInstance().search("1004", new com.bratalia.control.BookSearcher2.SearchCallback() {
            public void onResults(com.bratalia.control.BookSearcher2.SearchResult ret, String msg) { sources[0] = ret; }
            public void onError(String err) { throw new AssertionError(err); }
        });
        waitFor("sources", () -> sources[0] != null);
        assertEquals("www.novel-site.example", sources[0].books.get(0).get("listurl"));
        assertEquals("100401", sources[0].books.get(0).get("sid"));
        assertEquals("第四章 停运", sources[0].books.get(0).get("maxName"));
    }
}

/*
 * Opens the book intro pages against the server and checks what they show and where their buttons
 * lead. It covers shelf labels, source lists, suggestions, author search, report and share, likes
 * on filtered books, error states, the offline copy of a shelved book, and the V3 page built from
 * attributes. Each test builds pages with Robolectric, waits for their network loads through
 * ShelfUi.waitFor and reads started activities one at a time through next(). Offline mode is a
 * static setting, so it is switched back after every test.
 */
package com.bratalia.activity;

import static com.bratalia.activity.ShelfUi.find;
import static com.bratalia.activity.ShelfUi.text;
import static com.bratalia.activity.ShelfUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.support.v7.widget.RecyclerView;

import com.bratalia.R;
import com.bratalia.TestServer;
import com.bratalia.control.BookshelfController;
import com.bratalia.control.ConfigManager;
import com.bratalia.modal.Book;
import com.bratalia.net.HttpUtils;
import com.utils.config.UrlConfigManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BookIntroJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Only the first call in the JVM starts the server, so every test can call it.
        TestServer.start();
    }

    @After
    public void online() {
        ConfigManager.setOfflineMode(false);
    }

    /** Opens the intro page the way the screens do (extras "id" and "from") and waits for its end. */
    private BookIntroPage open(String bid) throws Exception {
        Intent intent = new Intent(app, BookIntroPage.class).putExtra("id", bid).putExtra("from", "search");
        BookIntroPage page = Robolectric.buildActivity(BookIntroPage.class, intent).setup().get();
        // The page ends in one of three states: content shown, the text for a book that cannot be
        // read, or the network error text; callers check which one.
        waitFor("intro page of " + bid, () -> page.findViewById(R.id.content).getVisibility() == View.VISIBLE
                || find(page.getWindow().getDecorView(), "该书暂时无法阅读") != null
                || find(page.getWindow().getDecorView(), "网络错误，点击重试") != null);
        return page;
    }

    /**
     * Pops the next started activity intent; each call consumes one, so calls must follow the
     * order of the clicks.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void introAddSuggestAuthorReportShareRead() throws Exception {
        // Removing the book first lets the add button start in its add state, whatever earlier
        // tests did.
        BookshelfController.getInstance().removeBooks(java.util.Arrays.asList("1001"));
        BookIntroPage page = open("1001");
        assertEquals("青石山下", text(page, R.id.textview_book_name));
        assertEquals("林远舟", text(page, R.id.textview_book_author));

        // the source list (both sites), read from the first one
        View pager = page.findViewById(R.id.viewPager);
        // The rows fill in after the source request; two children means both sites arrived.
        waitFor("source list", () -> pager.findViewById(R.id.expandable_text) != null
                && ((ViewGroup) pager.findViewById(R.id.expandable_text)).getChildCount() == 2);
        View row = ((ViewGroup) pager.findViewById(R.id.expandable_text)).getChildAt(0);
        assertEquals("小说站", text(row, R.id.textview_name));
        row.findViewById(R.id.layout_btn).performClick();
        Intent read = next();
        assertEquals(WapContentActivity.class.getName(), read.getComponent().getClassName());
        // The first row's read button opens the site reader on source 100101.
        assertEquals("100101", read.getStringExtra("sid"));

        // suggestions: same author and audience first, opening another intro page
        waitFor("suggestions", () -> page.findViewById(R.id.pannel_suggest).getVisibility() == View.VISIBLE);
        AdapterView<?> grid = page.findViewById(R.id.suggest_list_grid_view);
        // Clicks position 0 of the suggestion grid; the server's first suggestion is book 1003.
        grid.performItemClick(null, 0, 0);
        assertEquals("1003", next().getStringExtra("id"));

        page.findViewById(R.id.btn_add_bookshelf).performClick();
        assertEquals("已加入书架", ShadowToast.getTextOfLatestToast());
        assertTrue(BookshelfController.getInstance().isOnShelf("1001"));
        // A book added from this page lands in shelf area 0.
        assertEquals(0, BookshelfController.getInstance().getReadRecord("1001").getBookshelfArea());
        // Once the book is on the shelf, the button switches to its remove label.
        assertEquals("移出书架", text(page, R.id.btn_add_bookshelf));

        page.findViewById(R.id.textview_book_author).performClick();
        Intent search = next();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("林远舟", search.getStringExtra("search_word"));
        page.findViewById(R.id.tv_report).performClick();
        assertEquals("1001", next().getStringExtra("bid"));
        page.share();
        // share wraps its intent in a chooser, so only the action within the intent's text is
        // checked.
        assertTrue(next().toString().contains("android.intent.action.CHOOSER"));
    }

    @Test
    public void likeFilteredBookAndErrors() throws Exception {
        // a published book is filtered by the server: no shelf button, the like button instead
        BookIntroPage page = open("1004");
        // For a filtered book, the row holding the shelf button is hidden.
        assertEquals(View.GONE, ((View) page.findViewById(R.id.btn_add_bookshelf).getParent()).getVisibility());
        String before = text(page, R.id.textview_book_info);
        page.findViewById(R.id.btn_like).performClick();
        // After one click the like button is disabled.
        assertFalse(page.findViewById(R.id.btn_like).isEnabled());
        // Strips every non-digit to get the count: text holding 12 before the suffix gives 12, and
        // after one like it must read 13 followed by the same suffix.
        int likes = Integer.parseInt(before.replaceAll("\\D", ""));
        assertEquals((likes + 1) + "人喜欢", text(page, R.id.textview_book_info));

        // a book the server does not know (errno 2), then no network and no local copy
        assertNotNull(find(open("9999").getWindow().getDecorView(), "该书暂时无法阅读"));
        ConfigManager.setOfflineMode(true);
        // Offline, with no stored copy of 9998, the page shows the network error.
        assertNotNull(find(open("9998").getWindow().getDecorView(), "网络错误，点击重试"));
    }

    @Test
    public void localFallbackAndContinueReading() throws Exception {
        BookshelfController.getInstance().removeBooks(java.util.Arrays.asList("1003"));
        // Adding through the page gives the book a shelf record in site mode.
        open("1003").findViewById(R.id.btn_add_bookshelf).performClick();
        // on the shelf in site mode: continue reading opens the site reader
        BookIntroPage page = open("1003");
        page.findViewById(R.id.btn_read_continue).performClick();
        assertEquals(WapContentActivity.class.getName(), next().getComponent().getClassName());

        // offline: the page comes from the stored meta; server mode opens the server reader
        ConfigManager.setOfflineMode(true);
        // Mode 0 puts the record into server mode, which leads to the server reader below.
        BookshelfController.getInstance().getReadRecord("1003").updateReadMode(0);
        page = open("1003");
        // The title shows without network, so it came from the meta stored when the book was
        // added.
        assertEquals("海上灯塔", text(page, R.id.textview_book_name));
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_continue_read).getVisibility());
        page.findViewById(R.id.btn_read_continue).performClick();
        Intent read = next();
        assertEquals(ContentActivity.class.getName(), read.getComponent().getClassName());
        assertEquals("1003", read.getStringExtra("id"));
    }

    @Test
    public void introV3SourcesReadAndUpload() throws Exception {
        Book.BookAttribute attr = new Book.BookAttribute();
        attr.name = "城南旧巷";
        attr.author = "苏晚";
        attr.description = "十年之后";
        attr.status = 0;
        attr.mark_score = 8.5;
        // The host is only constructed, not set up, which is enough to start an intent from.
        Activity host = Robolectric.buildActivity(MainActivity.class).get();
        BookIntroPageV3.startWithAttribute(host, attr, 1);
        Intent intent = next();
        BookIntroPageV3 page = Robolectric.buildActivity(BookIntroPageV3.class, intent).setup().get();
        assertEquals("8.5分", text(page, R.id.textView_score));
        assertEquals("城南旧巷", text(page, R.id.textview_book_name));

        // sources by name and author from the server, read from the first
        RecyclerView list = page.findViewById(R.id.recycler_view);
        // Two children: the server found two sources matching the name and author.
        waitFor("sources", () -> list.getChildCount() == 2);
        assertEquals("小说站", text(list.getChildAt(0), R.id.textview_name));
        list.getChildAt(0).performClick();
        Intent read = next();
        assertEquals(WapContentActivity.class.getName(), read.getComponent().getClassName());
        // The read intent carries the matched book id 1002 and the first source's sid.
        assertEquals("1002", read.getStringExtra("id"));
        assertEquals("100201", read.getStringExtra("sid"));

        // the missing status went to the server in the background
        String url = UrlConfigManager.getInstance().formatUrl("CHANGE_SOURCE_URL", "", "城南旧巷", "苏晚", 1);
        // Asks the server with the same name and author; the upload has arrived once the reply
        // holds msg edited.
        waitFor("upload", () -> String.valueOf(HttpUtils.fetchTextQuietly(url)).contains("\"msg\":\"edited\""));
    }
}

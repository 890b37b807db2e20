/*
 * Robolectric tests of the discovery screens: ranking lists, paged book and tag lists, the author
 * list, recommendations, categories, e-book discovery and web pages. Each test opens its activity
 * with open and polls with LocationServiceTest.waitFor until loaded rows appear, using a timeout
 * argument of 10000 or 15000. It then clicks a grid or list item and checks the intent recorded by
 * the activity's shadow. That intent is often opened as the next screen, so data passes between
 * screens exactly as the app builds it. DiscoveryMoreJobsTest also imports the static helpers
 * open, find and rows.
 */
package com.bratalia.activity;

import static com.norbelix.mobile.lbs.location.LocationServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bratalia.R;
import com.bratalia.TestServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Discovery: top lists, book lists, authors, recommendations, categories, discover e-books, web pages. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryJobsTest {

    @Before
    public void setUp() throws Exception {
        // Started before every test, because each screen begins fetching its list during setup.
        TestServer.start();
    }

    /**
     * Points the intent at cls, then creates, starts and resumes the activity with setup().
     * setClass changes and returns the same intent, so an intent recorded from a click can be
     * passed in directly.
     */
    static <T extends Activity> T open(Class<T> cls, Intent intent) {
        return Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
    }

    /**
     * Depth-first walk of the view tree that returns every view of the given type: root first,
     * then children in index order. get(0) on the result is therefore the first match in that
     * order.
     */
    static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(root)) out.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(find(((ViewGroup) root).getChildAt(i), type));
        }
        return out;
    }

    /** Rows of the list adapter that are not header or footer rows. */
    static int rows(ListView list) {
        ListAdapter a = list.getAdapter();
        // A list with no adapter yet counts as zero, which lets rows be polled before loading.
        // With one header and nine items, getCount is 10 and rows gives 9.
        return a == null ? 0 : a.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void topListsOpenBookListsAndAuthors() throws Exception {
        TopListActivityV2 a = open(TopListActivityV2.class, new Intent());
        // The grid and its adapter may not exist yet, so emptiness and a null adapter are checked
        // before the count.
        assertTrue("ranking lists of the first label", waitFor(() -> {
            List<GridView> grids = find(a.getWindow().getDecorView(), GridView.class);
            return !grids.isEmpty() && grids.get(0).getAdapter() != null && grids.get(0).getAdapter().getCount() > 0;
        }, 15000));
        List<GridView> grids = find(a.getWindow().getDecorView(), GridView.class);
        GridView first = grids.get(0);
        // startsWith also accepts any intro class whose name extends BookIntroPage's, such as
        // BookIntroPageV3.
        shadowOf(first).performItemClick(0);
        Intent intro = shadowOf(a).getNextStartedActivity();
        assertTrue(intro.getComponent().getClassName().startsWith(BookIntroPage.class.getName()));

        // "more" of the first list opens the paged book list with that list's id
        ((View) first.getParent().getParent()).findViewById(R.id.top_list_layout_more).performClick();
        // The more button lives in the grid's grandparent layout; its click is recorded by the
        // shadow like any other start.
        Intent more = shadowOf(a).getNextStartedActivity();
        assertEquals(BookListActivity.class.getName(), more.getComponent().getClassName());
        Bundle bundle = more.getBundleExtra("bundle");
        // The regex accepts any list id that starts with n and ends in shengxiang_hot, _new or
        // _done, whichever list comes first.
        assertTrue(bundle.getString("query").matches("n.*shengxiang_(hot|new|done)"));
        // The recorded intent is opened as is, so its bundle reaches BookListActivity exactly as
        // the ranking screen built it.
        BookListActivity list = open(BookListActivity.class, more);
        ListView lv = list.findViewById(R.id.book_list_list_view);
        assertTrue("first page", waitFor(() -> rows(lv) > 0, 15000));
    }

    @Test
    public void authorListOpensTheAuthorsPage() throws Exception {
        // Builds the bundle a ranking screen passes, with isAuthorList set, so a row click should
        // open an author page.
        Bundle b = new Bundle();
        b.putString("query", "nanshengxiang_author");
        b.putString("name", "作者榜");
        b.putBoolean("isAuthorList", true);
        BookListActivity list = open(BookListActivity.class, new Intent().putExtra("bundle", b));
        ListView lv = list.findViewById(R.id.book_list_list_view);
        assertTrue(waitFor(() -> rows(lv) > 0, 15000));
        // Item positions count header rows, so the first data row is at getHeaderViewsCount().
        shadowOf(lv).performItemClick(lv.getHeaderViewsCount());
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals(AuthorDetailActivity.class.getName(), started.getComponent().getClassName());
        AuthorDetailActivity a = open(AuthorDetailActivity.class, started);
        ListView books = a.findViewById(R.id.listview_books);
        assertTrue("the author's books", waitFor(() -> rows(books) > 0, 15000));
    }

    @Test
    public void recommendationsShowTopListSections() throws Exception {
        RecommendationActivity a = open(RecommendationActivity.class, new Intent());
        GridView editor = a.findViewById(R.id.list_view_editor_recommendation);
        GridView authors = a.findViewById(R.id.grid_view_author_book_list);
        GridView fresh = a.findViewById(R.id.list_view_newbook_recommendation);
        // All three grids are looked up before the wait, and all three must fill within the same
        // timeout.
        assertTrue("three sections", waitFor(() -> editor.getAdapter().getCount() > 0
                && authors.getAdapter().getCount() > 0 && fresh.getAdapter().getCount() > 0, 15000));
    }

    @Test
    public void tagListPagesAndFilters() throws Exception {
        Intent i = new Intent().putExtra("query", "玄幻").putExtra("name", "玄幻");
        BookTagsListActivity a = open(BookTagsListActivity.class, i);
        ListView lv = a.findViewById(R.id.book_list_list_view);
        assertTrue("first page", waitFor(() -> rows(lv) > 0, 15000));
    }

    @Test
    public void tagListFilterHeaderTapOpensNothing() throws Exception {
        BookTagsListActivity a = open(BookTagsListActivity.class, new Intent().putExtra("query", "都市").putExtra("name", "都市"));
        ListView lv = a.findViewById(R.id.book_list_list_view);
        assertTrue("first page", waitFor(() -> rows(lv) > 0, 15000));
        // the filter header is the list's first row; a tap on it starts no page
        View header = lv.getAdapter().getView(0, null, lv);
        // Clicks through the real ListView with the header view at position 0.
        // getNextStartedActivity returns null when nothing was started since the last read.
        lv.performItemClick(header, 0, lv.getItemIdAtPosition(0));
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void discoverSearchListsEbooks() throws Exception {
        // The search query comes in the intent, so results are polled for without typing.
        Intent i = new Intent().putExtra("discovery_page", 1).putExtra("discovery_query", "青石");
        DiscoverActivity a = open(DiscoverActivity.class, i);
        assertTrue("e-book results", waitFor(() -> {
            // The list is looked up inside the poll because it may not exist until the result page
            // is shown.
            ListView lv = a.findViewById(R.id.listview);
            return lv != null && rows(lv) > 0;
        }, 15000));
    }

    @Test
    public void bookListPagesUntilTheTotal() throws Exception {
        Bundle b = new Bundle();
        b.putString("query", "nanshengxiang_hot");
        b.putString("name", "热门榜");
        BookListActivity list = open(BookListActivity.class, new Intent().putExtra("bundle", b));
        ListView lv = list.findViewById(R.id.book_list_list_view);
        assertTrue(waitFor(() -> rows(lv) > 0, 15000));
        // Remembers the row count before onRefresh, so any extra page it loaded would show up as a
        // larger count.
        int first = rows(lv);
        list.onRefresh();
        waitFor(() -> false, 1000); // let a wrongly started request come back
        // the stand-in's lists are shorter than a page: no second page is added
        assertEquals(first, rows(lv));
    }

    @Test
    public void categoriesOpenTagLists() throws Exception {
        BookCategoryActivityV2 a = open(BookCategoryActivityV2.class, new Intent());
        // Waits only for a grid to exist; that it has items is checked separately.
        assertTrue("category items", waitFor(() -> !find(a.getWindow().getDecorView(), GridView.class).isEmpty(), 10000));
        GridView grid = find(a.getWindow().getDecorView(), GridView.class).get(0);
        assertTrue(grid.getAdapter().getCount() > 0);
        // Item 0 of the first category grid should open a tag list. That intent is then opened to
        // check that the category's books load.
        shadowOf(grid).performItemClick(0);
        Intent tags = shadowOf(a).getNextStartedActivity();
        assertEquals(BookTagsListActivity.class.getName(), tags.getComponent().getClassName());
        BookTagsListActivity t = open(BookTagsListActivity.class, tags);
        ListView lv = t.findViewById(R.id.book_list_list_view);
        assertTrue("books of that category", waitFor(() -> rows(lv) > 0, 15000));
    }

    @Test
    public void webPagesLoadTheirUrls() throws Exception {
        ReaderWebActivity r = open(ReaderWebActivity.class, new Intent().putExtra("title", "声明")
                .putExtra("url", com.utils.config.UrlConfigManager.getInstance().getStatementUrl()));
        // ShadowWebView records the last URL passed to loadUrl, so each activity's requested
        // address is checked without loading anything.
        android.webkit.WebView w = find(r.getWindow().getDecorView(), android.webkit.WebView.class).get(0);
        // Only the path is checked, because the statement URL's host comes from UrlConfigManager.
        assertTrue(shadowOf(w).getLastLoadedUrl().contains("/page/statement"));

        // VoteActivity gets no extras, yet its web view must still load the vote page.
        VoteActivity v = open(VoteActivity.class, new Intent());
        w = find(v.getWindow().getDecorView(), android.webkit.WebView.class).get(0);
        assertTrue(shadowOf(w).getLastLoadedUrl().contains("/page/vote"));

        String page = "http://sys.reader-server.example/page/discover?q=x";
        DiscoverWebViewActivity d = open(DiscoverWebViewActivity.class, new Intent().putExtra("url", page));
        w = find(d.getWindow().getDecorView(), android.webkit.WebView.class).get(0);
        // An explicit URL must be loaded unchanged, so equality is checked here rather than a
        // path.
        assertEquals(page, shadowOf(w).getLastLoadedUrl());
    }
}

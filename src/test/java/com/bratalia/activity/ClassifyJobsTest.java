/*
 * Robolectric tests for the classify screen, the channel tabs and the bookshelf search results.
 * Each test builds its activity from an intent and polls with ShelfUi.waitFor until the rows
 * loaded in the background appear. It then checks book names, started activities or paging. Names
 * are read through the adapter returned by the UpdateListView's getWrappedAdapter.
 */
package com.bratalia.activity;

import static com.bratalia.activity.ShelfUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bratalia.R;
import com.bratalia.TestServer;
import com.bratalia.control.BookshelfController;
import com.bratalia.modal.Book;
import com.bratalia.widget.UpdateListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Classify, channel and bookshelf search screens. */
@RunWith(RobolectricTestRunner.class)
public class ClassifyJobsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Started before any activity is built, because each screen begins loading as soon as
        // Robolectric sets it up.
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Collects the name of every Book.BookAttribute row under root's listView_book. A null root, a
     * missing list or a missing adapter gives an empty list instead of an exception, so this can
     * be polled before the page exists.
     */
    static List<String> names(View root) {
        List<String> out = new ArrayList<>();
        UpdateListView list = root == null ? null : (UpdateListView) root.findViewById(R.id.listView_book);
        ListAdapter a = list == null ? null : list.getWrappedAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            out.add(((Book.BookAttribute) a.getItem(i)).name);
        }
        return out;
    }

    @Test
    public void classifyListFromTopListAndSearchPage() throws Exception {
        Intent intent = new Intent(app, ClassifyActivity.class);
        intent.putExtra("query", "玄幻");
        intent.putExtra("type", 2);
        ClassifyActivity act = Robolectric.buildActivity(ClassifyActivity.class, intent).setup().get();
        // The list fills in the background, so the test waits for at least one name before
        // comparing the whole list.
        waitFor("classify list", () -> names(act.getWindow().getDecorView()).size() > 0);
        assertEquals(List.of("青石山下"), names(act.getWindow().getDecorView()));
        ListView list = act.findViewById(R.id.listView_book);
        // The row view is built by the adapter and its own click listener runs; the resulting
        // start is read from the application's shadow, not launched.
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals(BookIntroPageV3.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        act.findViewById(R.id.text_view_classify_search).performClick();
        // The search page is a fragment found by the tag SearchClassify after the click, then
        // waited on until it is visible.
        Fragment search = act.getSupportFragmentManager().findFragmentByTag("SearchClassify");
        waitFor("search page", () -> search.isVisible());
        ((EditText) search.getView().findViewById(R.id.searchView)).setText("都市");
        search.getView().findViewById(R.id.button_submit).performClick();
        // Only checks that the searched title appears, not the exact contents of the list.
        waitFor("search list", () -> names(act.getWindow().getDecorView()).contains("海上灯塔"));
    }

    @Test
    public void channelTabs() throws Exception {
        Intent intent = new Intent(app, ChannelActivity.class);
        intent.putExtra("tabPosition", 0);
        ChannelActivity act = Robolectric.buildActivity(ChannelActivity.class, intent).setup().get();
        ViewPager pager = act.findViewById(R.id.viewPager);
        // pageView gives null until the pager has created that page, and names(null) is empty, so
        // the poll tolerates a page that does not exist yet.
        waitFor("first tab", () -> names(pageView(act, 0)).size() > 0);
        assertEquals(List.of("青石山下"), names(pageView(act, 0)));
        // With the default offscreen limit of one page, page 2 is not created while page 0 is
        // current; moving there creates it, and it then loads its own list.
        pager.setCurrentItem(2);
        waitFor("third tab", () -> names(pageView(act, 2)).size() > 0);
        assertEquals(List.of("城南旧巷", "海上灯塔"), names(pageView(act, 2)));
    }

    /**
     * Matches fragments whose tag ends in ":" plus the position, the form FragmentPagerAdapter
     * gives its pages. Returns null when no fragment matches or its view is not created yet.
     */
    static View pageView(ChannelActivity act, int i) {
        for (Fragment f : act.getSupportFragmentManager().getFragments()) {
            if (f != null && f.getTag() != null && f.getTag().endsWith(":" + i)) return f.getView();
        }
        return null;
    }

    @Test
    public void bookshelfSearchPages() throws Exception {
        // Adds twelve books with ids 9001 to 9012, whose names all start with the query used
        // below.
        for (int i = 1; i <= 12; i++) {
            BookshelfController.getInstance().addBook(String.valueOf(9000 + i), "青石卷" + i, "", 1);
        }
        Intent intent = new Intent(app, BookshelfSearchResultActivity.class);
        intent.putExtra("query", "青石卷");
        BookshelfSearchResultActivity act = Robolectric.buildActivity(BookshelfSearchResultActivity.class, intent).setup().get();
        UpdateListView list = act.findViewById(R.id.listview);
        // Twelve books match, but the first page holds only ten rows.
        assertEquals(10, list.getWrappedAdapter().getCount());
        // The footer tagged MoreView loads the next page: 10 plus the remaining 2 gives 12. The
        // footer then shows the no-more text.
        list.findViewWithTag("MoreView").performClick();
        assertEquals(12, list.getWrappedAdapter().getCount());
        assertEquals(act.getString(R.string.list_no_more), ((android.widget.TextView) list.findViewWithTag("MoreView")).getText().toString());
    }
}

/*
 * Drives the catalogue search screen through Robolectric against a server started before each
 * test, and also calls the search helpers and the history store directly. Each screen test builds
 * a SearchActivity, types a query or picks a history or tag row, submits, then polls with waitFor
 * until a tab of the result pager holds book rows. names and resultList read those rows by going
 * through the "search" fragment's child pages. The other tests call the BookSearcher and
 * SearchHistory singletons with callbacks that set flags the wait loop reads. Shelf and history
 * entries are seeded before the activity is built.
 */
package com.bratalia.activity;

import static com.bratalia.activity.ShelfUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.TestServer;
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

/** Catalogue search (SearchActivity and its fragments) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test so that every search below has a server to answer it.
        TestServer.start();
    }


    /** Names of the rows the list adapter holds (book rows only). */
    static List<String> names(ListView list) {
        // An absent list or a missing adapter yields an empty list, not null, so waitFor
        // conditions such as names(...).size() > 0 stay false until the pager has made the page.
        List<String> out = new ArrayList<>();
        if (list == null) return out;
        // UpdateListView wraps an inner adapter, so that adapter is read to index book rows from
        // zero, with no header offset; a plain ListView's own adapter is used as it is.
        ListAdapter a = list instanceof UpdateListView ? ((UpdateListView) list).getWrappedAdapter() : list.getAdapter();
        for (int i = 0; a != null && i < a.getCount(); i++) {
            Object o = a.getItem(i);
            // Entries that are not Book.BookMeta are skipped, so only book names are collected.
            if (o instanceof Book.BookMeta) out.add(((Book.BookMeta) o).name);
        }
        return out;
    }

    /** The result list of a tab (0 name, 1 author), once the pager has made it. */
    static UpdateListView resultList(FragmentActivity a, int tab) {
        // The tab pages are child fragments of the one tagged "search"; a page is matched by the
        // tag suffix ":" + tab, for example ":2" for the tag tab the tests use.
        Fragment result = a.getSupportFragmentManager().findFragmentByTag("search");
        List<Fragment> pages = result.getChildFragmentManager().getFragments();
        for (int i = 0; pages != null && i < pages.size(); i++) {
            Fragment f = pages.get(i);
            // A page whose view is not created yet is passed over, so a tab the pager has not
            // inflated returns null and the caller keeps polling.
            if (f != null && f.getView() != null && f.getTag().endsWith(":" + tab)) {
                return (UpdateListView) f.getView().findViewById(R.id.listView_book);
            }
        }
        // null here becomes an empty list through names, which keeps the wait going.
        return null;
    }

    @Test
    public void catalogueSearchByNameWithSuggestions() throws Exception {
        // setup() takes the activity through create, start and resume, so the "suggest" and
        // "outline" fragments can be looked up right after.
        SearchActivity act = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
        EditText edit = act.findViewById(R.id.searchView);
        // The suggestion list is expected to fill after the text changes; the wait below polls its
        // adapter until a row appears.
        edit.setText("青石");
        ListView suggest = act.getSupportFragmentManager().findFragmentByTag("suggest").getView().findViewById(R.id.listview_suggest);
        waitFor("suggestions", () -> suggest.getAdapter().getCount() > 0);
        // Submit runs a name search, so its results land in tab 0, where exactly one book is
        // expected.
        act.findViewById(R.id.button_submit).performClick();
        waitFor("results", () -> names(resultList(act, 0)).size() > 0);
        assertEquals(List.of("青石山下"), names(resultList(act, 0)));
    }

    @Test
    public void tagSearchFromHistoryAndAuthorSearchFromIntro() throws Exception {
        // Seeds one entry of type 2 before the activity exists, so the outline page's history list
        // shows it on creation.
        com.bratalia.control.SearchHistory.getInstance().addHistory("修炼", 2, true);
        SearchActivity act = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
        ListView history = act.getSupportFragmentManager().findFragmentByTag("outline").getView().findViewById(R.id.listview_history);
        waitFor("history", () -> history.getAdapter().getCount() > 0);
        // getView builds the first row, so its label can be checked and the same view passed to
        // performItemClick.
        View row = history.getAdapter().getView(0, null, history);
        assertEquals("修炼", ((TextView) row.findViewById(R.id.textview_history)).getText().toString());
        // Clicking the entry reruns its search with the stored type 2, so the results appear in
        // tab 2, not in the name tab.
        history.performItemClick(row, 0, 0);
        waitFor("tag results", () -> names(resultList(act, 2)).size() > 0);
        assertEquals(List.of("青石山下"), names(resultList(act, 2)));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class);
        // The extras "search_word" and "search_type" start a search on launch; type 1 sends it to
        // the author tab.
        intent.putExtra("search_word", "林远舟");
        intent.putExtra("search_type", 1);
        SearchActivity byAuthor = Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
        // The author has two books, so the wait asks for more than one row; a wait for one row
        // could let the assert run before the list is complete.
        waitFor("author results", () -> names(resultList(byAuthor, 1)).size() > 1);
        assertEquals(List.of("青石山下", "海上灯塔"), names(resultList(byAuthor, 1)));
    }

    @Test
    public void queryRulesClearHistoryShelfMatchAndIntro() throws Exception {
        // Puts book 1001 on the shelf first, so that a later name search can head its results with
        // the shelf's copy.
        com.bratalia.control.BookshelfController.getInstance().addBook("1001", "青石山下", "", 0);
        // A type-0 entry makes the history layout visible, and the wait below uses that as its
        // ready signal.
        com.bratalia.control.SearchHistory.getInstance().addHistory("旧巷", 0);
        SearchActivity act = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
        View outline = act.getSupportFragmentManager().findFragmentByTag("outline").getView();
        waitFor("history", () -> outline.findViewById(R.id.layout_history).getVisibility() == View.VISIBLE);
        outline.findViewById(R.id.button_clear).performClick();
        // The clear button opens a confirmation dialog; clicking its R.id.recharge_finish view
        // confirms, after which the layout is gone and the store holds zero entries.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();
        assertEquals(View.GONE, outline.findViewById(R.id.layout_history).getVisibility());
        assertEquals(0, com.bratalia.control.SearchHistory.getInstance().getHistory().length);
        // an empty query and one over 15 characters are refused
        EditText edit = act.findViewById(R.id.searchView);
        // Submit with the field still empty shows err_content_empty.
        act.findViewById(R.id.button_submit).performClick();
        assertEquals(act.getString(R.string.err_content_empty), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // This keyword has 16 characters, one more than 15, so submit shows search_err_too_long.
        edit.setText("一二三四五六七八九十一二三四五六");
        act.findViewById(R.id.button_submit).performClick();
        assertEquals(act.getString(R.string.search_err_too_long), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // the shelf's own copy heads the results and opens on the shelf; a result row opens its intro page
        waitFor("shelf book's details", () -> com.bratalia.control.BookshelfController.getInstance().searchBooks("青石", 0, 1, false).size() > 0);
        edit.setText("青石");
        act.findViewById(R.id.button_submit).performClick();
        waitFor("results", () -> names(resultList(act, 0)).size() > 0);
        UpdateListView list = resultList(act, 0);
        // Position 0 of the inner adapter is the shelf's copy, placed ahead of the server's rows.
        View head = list.getWrappedAdapter().getView(0, null, list);
        assertEquals("青石山下", ((TextView) head.findViewById(R.id.textView_bookname)).getText().toString());
        // This row's button opens MainActivity with the extra "bookid", not the intro page.
        head.findViewById(R.id.layout_btn).performClick();
        Intent shelf = shadowOf(act).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), shelf.getComponent().getClassName());
        assertEquals("1001", shelf.getStringExtra("bookid"));
        // performItemClick positions count header views, so the header count is added to reach
        // inner row 1, the first server row; getItemId takes the same outer position.
        int row = list.getHeaderViewsCount() + 1;
        list.performItemClick(null, row, list.getAdapter().getItemId(row));
        Intent intro = shadowOf(act).getNextStartedActivity();
        // startsWith accepts any class whose name begins with BookIntroPage's, so a versioned
        // intro page also passes.
        assertTrue(intro.getComponent().getClassName().startsWith(BookIntroPage.class.getName()));
        assertEquals("1001", intro.getStringExtra("id"));
    }

    @Test
    public void hotTagsFromCategoryConfigSearchByTag() throws Exception {
        SearchActivity act = Robolectric.buildActivity(SearchActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class)).setup().get();
        View outline = act.getSupportFragmentManager().findFragmentByTag("outline").getView();
        android.widget.GridView tags = outline.findViewById(R.id.grid_view_search_tag);
        // each filter tag of bc.config once, in config order
        waitFor("hot tags", () -> tags.getAdapter() != null && tags.getAdapter().getCount() > 0);
        assertEquals(View.VISIBLE, outline.findViewById(R.id.layout_hot_query).getVisibility());
        // Eleven filter tags are expected, each shown once.
        assertEquals(11, tags.getAdapter().getCount());
        int canal = -1;
        for (int i = 0; i < tags.getAdapter().getCount(); i++) {
            // Each grid item is a Map whose "tag" key holds the label; the loop keeps the last
            // matching index.
            if ("运河".equals(((java.util.Map<?, ?>) tags.getAdapter().getItem(i)).get("tag"))) canal = i;
        }
        // Index 8 is the tag's place in config order.
        assertEquals(8, canal);
        // The index is passed as both the position and the id.
        tags.performItemClick(tags.getAdapter().getView(canal, null, tags), canal, canal);
        waitFor("tag results", () -> names(resultList(act, 2)).size() > 0);
        assertEquals(List.of("大河漕运录"), names(resultList(act, 2)));
        // A tag click stores the keyword at the head of history with type 2.
        assertEquals(2, com.bratalia.control.SearchHistory.getInstance().getHistory()[0].type);
        // one page held every match: the list asks for no more
        SearchResultListViewFragment tagPage = null;
        // Finds the tag page by its ":2" suffix, as resultList does, to read its paging state
        // directly.
        for (Fragment f : act.getSupportFragmentManager().findFragmentByTag("search").getChildFragmentManager().getFragments()) {
            if (f != null && f.getTag().endsWith(":2")) tagPage = (SearchResultListViewFragment) f;
        }
        // One page held every match, so the page reports that there are no more results.
        assertFalse(tagPage.hasMoreResults());
    }

    @Test
    public void searcherPagesByTheRequestedSize() throws Exception {
        // the search screen asks 10 a page, more than the stand-in's hits; the searcher sends any size
        List<List<String>> pages = new ArrayList<>();
        // One-element arrays let the anonymous callback write values that the loop reads after
        // waiting, since captured locals must be effectively final.
        int[] total = {-1};
        for (int page = 0; page < 3; page++) {
            List<String> names = new ArrayList<>();
            boolean[] done = {false};
            // Pages 0, 1 and 2 are asked for in turn with the trailing arguments 1, 1; with two
            // matches this gives one book, then the other, then none.
            com.bratalia.control.BookSearcher.searchNovel("林远", new com.bratalia.control.BookSearcher.NovelSearchCallback() {
                public void onResult(com.bratalia.control.BookshelfController.BookshelfItem head, boolean hasChannel, List<Book.BookMeta> books,
                        int count, com.bratalia.control.BookSearcher.NovelSearchResult.YuewenInfo info, String err) {
                    for (Book.BookMeta b : books) names.add(b.name);
                    total[0] = count;
                    // done is set last, after names and total are recorded, so waitFor never sees
                    // half-filled data.
                    done[0] = true;
                }
                // Any error fails the test from inside the callback.
                public void onError(String err) { throw new AssertionError(err); }
            }, page, 1, 1);
            waitFor("page " + page, () -> done[0]);
            pages.add(names);
        }
        assertEquals(List.of(List.of("青石山下"), List.of("海上灯塔"), List.of()), pages);
        // count is the total number of matches, 2, not the size of the last page, which was 0.
        assertEquals(2, total[0]);
    }

    @Test
    public void channelSearchSendsAKeywordWithASpace() throws Exception {
        // a trailing space, as typed; the channel API trims the keyword it receives
        List<String> names = new ArrayList<>();
        boolean[] done = {false};
        // The keyword keeps its trailing space as typed, and the single expected match shows the
        // space does not stop the hit.
        com.bratalia.control.BookSearcher.searchChannel("灯塔 ", new com.bratalia.control.BookSearcher.ChannelSearchCallback() {
            public void onResult(List<Book.BookAttribute> books, int total, String err) {
                for (Book.BookAttribute b : books) names.add(b.name);
                done[0] = true;
            }
            public void onError(String err) { throw new AssertionError(err); }
        }, 1, 10, 0);
        waitFor("channel results", () -> done[0]);
        assertEquals(List.of("海上灯塔"), names);
    }

    @Test
    public void historyKeepsTenNewestFirstAndFrozenTypes() {
        com.bratalia.control.SearchHistory h = com.bratalia.control.SearchHistory.getInstance();
        // Clears the singleton first, so the counts below start from zero whatever entries already
        // exist.
        h.clearHistory();
        // The true argument fixes this entry's type: adding the same keyword again with type 1
        // moves it forward but keeps type 2.
        h.addHistory("修炼", 2, true);
        for (int i = 1; i <= 9; i++) h.addHistory("kw" + i, 0);
        // Adding a keyword that exists moves it to the front rather than adding a duplicate, so 11
        // distinct keywords have now been added.
        h.addHistory("修炼", 1);
        h.addHistory("kw10", 1);
        com.bratalia.control.SearchHistory.HistoryItem[] items = h.getHistory();
        // The cap of 10 drops the oldest, kw1, leaving kw10, the fixed-type keyword, then kw9 down
        // to kw2.
        assertEquals(10, items.length);
        assertEquals("kw10", items[0].keyword);
        assertEquals("修炼", items[1].keyword);
        assertEquals(2, items[1].type);
        assertEquals("kw2", items[9].keyword);
        // getAllInstance is a separate store that the calls above leave empty.
        assertEquals(0, com.bratalia.control.SearchHistory.getAllInstance().getHistory().length);
    }
}

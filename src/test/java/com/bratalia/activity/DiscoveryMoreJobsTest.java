/*
 * Robolectric tests for the discovery tab inside MainActivity, the discover input and result
 * fragments, and discover bookmarks and web downloads. They also cover guess-you-like
 * recommendations, the community page and shared text posted to it. Downloads go through the
 * LegacyDownloads shadows of the download manager and its requests. Tests take the last queued
 * request, change its size, bytes or status, and redraw rows to see the screen react. Dialogs are
 * answered with confirm, and started activities are read from the application shadow with next;
 * open, find and rows come from DiscoveryJobsTest.
 */
package com.bratalia.activity;

import static com.bratalia.activity.DiscoveryJobsTest.find;
import static com.bratalia.activity.DiscoveryJobsTest.open;
import static com.bratalia.activity.DiscoveryJobsTest.rows;
import static com.norbelix.mobile.lbs.location.LocationServiceTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratalia.LegacyDownloads;
import com.bratalia.R;
import com.bratalia.TestServer;
import com.bratalia.activity.searchall.SearchAllActivity;
import com.bratalia.control.SearchFavorStore;
import com.bratalia.localreader.LocalBookReaderActivity;
import com.utils.config.UrlConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/** Discovery tab, discover input/result actions, discover bookmarks and downloads, guess-you-like, web pages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LegacyDownloads.Manager.class, LegacyDownloads.Request.class})
public class DiscoveryMoreJobsTest {

    @Before
    public void setUp() throws Exception {
        // Started before each test, because the screens fetch their lists as soon as they are set
        // up.
        TestServer.start();
    }

    // Reads from the application's shadow, which records starts from any activity. Each call
    // removes the entry it returns, so two clicks need two calls.
    static Intent next(Activity a) {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Clicks the positive button of the dialog shown last. */
    static void confirm() {
        // Throws if no dialog has been shown yet. Every confirmation in these tests uses the
        // recharge_finish button, whatever the dialog.
        Dialog d = ShadowDialog.getLatestDialog();
        d.findViewById(R.id.recharge_finish).performClick();
    }

    /** The ranking list of the discovery tab's page i. */
    static ListView topList(MainActivity main, int i) {
        // Walks the activity's fragments to the DiscoveryFragmentV2, then its child fragments. It
        // matches the TopListFragmentV2 whose label argument equals entry i of
        // toplist_title_label. Gives null until both the tab and that page exist, so it can be
        // polled.
        for (android.support.v4.app.Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof DiscoveryFragmentV2)) continue;
            for (android.support.v4.app.Fragment page : f.getChildFragmentManager().getFragments()) {
                if (page instanceof TopListFragmentV2 && page.getArguments().getString("label")
                        .equals(f.getResources().getStringArray(R.array.toplist_title_label)[i])) {
                    return ((TopListFragmentV2) page).listView;
                }
            }
        }
        return null;
    }

    @Test
    public void discoveryTabOpensCategoriesAndSearch() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The pages of tab 1 are created after the tab opens, hence the wait for both page 0 and
        // page 1.
        MainActivity.openTab(main, 1);
        assertTrue("top-list pages", waitFor(() -> topList(main, 0) != null && topList(main, 1) != null, 10000));
        ListView list = topList(main, 0);
        // rows leaves out the header, so 9 is the number of ranking rows on the first page.
        assertEquals(9, rows(list));
        // header → category search page; row → that category's ranking
        list.getAdapter().getView(0, null, list).performClick();
        Intent header = next(main);
        assertEquals(ClassifyActivity.class.getName(), header.getComponent().getClassName());
        assertEquals(1, header.getIntExtra("type", 0));
        // The first data row comes right after the headers. Its intent carries the row's category
        // as query with type 2, the same pair ClassifyJobsTest passes.
        list.getAdapter().getView(list.getHeaderViewsCount(), null, list).performClick();
        Intent row = next(main);
        assertEquals("玄幻", row.getStringExtra("query"));
        assertEquals(2, row.getIntExtra("type", 0));
        // The recorded intent is opened to check that the category's books arrive.
        ClassifyActivity c = open(ClassifyActivity.class, row);
        assertTrue("books of the category", waitFor(() -> rows(c.findViewById(R.id.listView_book)) > 0, 15000));
        // the second page lists the female rankings
        ListView female = topList(main, 1);
        // The header count plus 1 picks the second data row of the second page.
        female.getAdapter().getView(female.getHeaderViewsCount() + 1, null, female).performClick();
        assertEquals("仙侠情缘", next(main).getStringExtra("query"));
        main.findViewById(R.id.actionbar_image_button_search).performClick();
        assertEquals(SearchAllActivity.class.getName(), next(main).getComponent().getClassName());
    }
    @Test
    public void discoverInputHistorySuggestionsAndTypes() throws Exception {
        // the intro page opens discover in txt mode (type 3) with no query
        DiscoverActivity a = open(DiscoverActivity.class, new Intent().putExtra("discovery_page", 1));
        // Both fragments are looked up before any search, so both exist from the start. Which one
        // is visible tells the test which page is shown.
        DiscoverInputFragment in = (DiscoverInputFragment) a.getSupportFragmentManager().findFragmentByTag("input");
        DiscoverResultFragment res = (DiscoverResultFragment) a.getSupportFragmentManager().findFragmentByTag("result");
        EditText input = in.getView().findViewById(R.id.searchView);
        ListView sug = in.getView().findViewById(R.id.listview_suggest);
        // Typing fetches suggestions; clicking item 0 runs a search on it.
        input.setText("青石");
        assertTrue("suggestions", waitFor(() -> rows(sug) > 0, 10000));
        shadowOf(sug).performItemClick(0);
        assertTrue(waitFor(() -> res.isVisible(), 5000));
        // the type tag is shown as its own keyword but searched without it
        assertEquals("青石山下", res.mKeyword);
        // The type tag is taken as the last TextView found depth-first inside the result's search
        // field.
        List<TextView> tags = find(res.getView().findViewById(R.id.searchView), TextView.class);
        assertEquals("txt", tags.get(tags.size() - 1).getText().toString());
        ListView lv = res.getView().findViewById(R.id.listview);
        assertTrue("results", waitFor(() -> rows(lv) > 0, 15000));
        // The e-book count text only has to mention 1 for this query.
        assertTrue(((TextView) res.getView().findViewById(R.id.textview_ebook_count)).getText().toString().contains("1"));
        // back reopens the input with the keyword; history lists it
        a.onBackPressed();
        assertTrue(waitFor(() -> in.isVisible(), 5000));
        assertEquals("青石山下", input.getText().toString());
        // With the input cleared, the history view must be visible and list the earlier keyword as
        // item 0.
        input.setText("");
        ListView history = in.getView().findViewById(R.id.listview_history);
        assertTrue("history", waitFor(() -> rows(history) > 0, 5000));
        assertEquals(View.VISIBLE, in.getView().findViewById(R.id.view_histroy).getVisibility());
        assertEquals("青石山下", ((com.bratalia.control.SearchHistory.HistoryItem) history.getAdapter().getItem(0)).keyword);
        // A history click runs that keyword again and shows the result fragment.
        shadowOf(history).performItemClick(0);
        assertTrue(waitFor(() -> res.isVisible(), 5000));
        // an empty input is refused
        a.onBackPressed();
        input.setText("");
        in.getView().findViewById(R.id.button_submit).performClick();
        assertEquals(a.getString(R.string.err_input_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void discoverResultSourceDownloadCancelImportRead() throws Exception {
        DiscoverActivity a = open(DiscoverActivity.class, new Intent().putExtra("discovery_page", 1)
                .putExtra("discovery_query", "青石山下 txt"));
        DiscoverResultFragment res = (DiscoverResultFragment) a.getSupportFragmentManager().findFragmentByTag("result");
        ListView lv = res.getView().findViewById(R.id.listview);
        assertTrue(waitFor(() -> rows(lv) > 0, 15000));
        int pos = lv.getHeaderViewsCount();
        // The expected destination is mDownloadDir plus the first book's file name. The file must
        // be absent for the row to start in its download state.
        File file = new File(res.mDownloadDir + res.mBooks.get(0).getName());
        file.delete(); // the download folder outlives a test run
        View row = lv.getAdapter().getView(pos, null, lv);
        TextView btn = row.findViewById(R.id.textview_btn);
        assertEquals(a.getString(R.string.discover_txt_download), btn.getText().toString());
        // source → the book's page in the discover browser
        row.findViewById(R.id.textview_src).performClick();
        Intent src = next(a);
        assertEquals(DiscoverWebViewActivity.class.getName(), src.getComponent().getClassName());
        assertEquals(res.mBooks.get(0).mIntroUrl, src.getStringExtra("url"));

        // download: queued into the public download folder with the intro page as referer; the row shows its progress
        btn.performClick();
        // LegacyDownloads.last gives the most recently queued request. Its first header's value
        // must be the book's intro URL.
        org.robolectric.shadows.ShadowDownloadManager.ShadowRequest req = LegacyDownloads.last();
        assertEquals(file.getPath(), req.getDestination().getPath());
        assertEquals(res.mBooks.get(0).mDownUrl1, req.getUri().toString());
        assertEquals(res.mBooks.get(0).mIntroUrl, req.getRequestHeaders().get(0).second);
        // 70 of 200 bytes, then a redraw of the same row through getView(pos, row), should make
        // the progress button hold 70 * 100 / 200 = 35.
        req.setTotalSize(200);
        req.setBytesSoFar(70);
        lv.getAdapter().getView(pos, row, lv);
        assertEquals(View.VISIBLE, row.findViewById(R.id.pb_btn).getVisibility());
        // progress is a private field of ProgressButton, so it is read by reflection.
        java.lang.reflect.Field progress = com.bratalia.widget.ProgressButton.class.getDeclaredField("progress");
        progress.setAccessible(true);
        assertEquals(35, progress.getInt(row.findViewById(R.id.pb_btn)));
        // a failed download offers a new one, queued again
        req.setStatus(android.app.DownloadManager.STATUS_FAILED);
        lv.getAdapter().getView(pos, row, lv);
        assertEquals(a.getString(R.string.discover_txt_redownload), btn.getText().toString());
        btn.performClick();
        long again = LegacyDownloads.last().getId();
        assertTrue(again != req.getId());
        // cancel (confirmed) removes that task and brings the download button back
        row.findViewById(R.id.pb_btn).performClick();
        confirm();
        assertEquals(a.getString(R.string.discover_txt_download), btn.getText().toString());
        // After the confirmed cancel, the manager's shadow no longer holds the second request.
        assertNull(shadowOf(a.getSystemService(android.app.DownloadManager.class)).getRequest(again));

        // the first task finishes after all: its file → import to the shelf → the reader opens; then the row offers read
        req.setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
        // The public download folder may not exist yet in a fresh environment.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("第一章 山下\n青石板路一直通到山下。\n".getBytes("UTF-8"));
        }
        lv.getAdapter().getView(pos, row, lv);
        assertEquals(a.getString(R.string.discover_txt_import_bookshelf), btn.getText().toString());
        btn.performClick();
        // The import runs in the background. Each poll takes one recorded start until the reader's
        // appears.
        assertTrue("reader opens", waitFor(() -> {
            Intent i = next(a);
            return i != null && LocalBookReaderActivity.class.getName().equals(i.getComponent().getClassName());
        }, 15000));
        // After the import, the same button reads read and opens the reader directly.
        assertEquals(a.getString(R.string.discover_txt_read), btn.getText().toString());
        btn.performClick();
        assertEquals(LocalBookReaderActivity.class.getName(), next(a).getComponent().getClassName());
        // Removed so the next run starts again from the download state.
        file.delete();
    }

    @Test
    public void discoverPageBookmarksAndDownloads() throws Exception {
        // nanoTime makes the address unique, so a bookmark left by an earlier run cannot make
        // contains true.
        String page = "http://sys.reader-server.example/page/discover?q=bm" + System.nanoTime();
        DiscoverWebViewActivity d = open(DiscoverWebViewActivity.class, new Intent().putExtra("url", page));
        WebView w = find(d.getWindow().getDecorView(), WebView.class).get(0);
        shadowOf(w).getWebViewClient().onPageStarted(w, page, null); // as the platform reports the load
        d.findViewById(R.id.button_more).performClick();
        // The first child of the more dialog's item layout is the bookmark toggle. The clicks
        // below add the page, remove it and add it again.
        View toggle = ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_items)).getChildAt(0);
        toggle.performClick();
        assertTrue(SearchFavorStore.getInstance().contains(page));
        toggle.performClick();
        assertFalse(SearchFavorStore.getInstance().contains(page));
        toggle.performClick();
        // The title arrives after the page was bookmarked, and the bookmark list below must still
        // show it.
        shadowOf(w).getWebChromeClient().onReceivedTitle(w, "发现页");
        assertEquals(d.getString(R.string.discover_collected), ((TextView) toggle).getText().toString());
        // the bookmark list shows the title, opens and deletes by the page's address
        DiscoverCollectActivity c = open(DiscoverCollectActivity.class, new Intent());
        ListView lv = c.findViewById(R.id.listview);
        // Stays -1 if no row's subtitle equals the address. Rows are built fresh with getView just
        // to read their subtitles.
        int pos = -1;
        for (int i = 0; i < rows(lv); i++) {
            if (page.equals(((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.subtitle)).getText().toString())) pos = i;
        }
        View row = lv.getAdapter().getView(pos, null, lv);
        assertEquals("发现页", ((TextView) row.findViewById(R.id.title)).getText().toString());
        // A row click starts the discover browser on the stored address. Deleting with confirm
        // removes it from SearchFavorStore.
        shadowOf(lv).performItemClick(pos);
        assertEquals(page, next(c).getStringExtra("url"));
        row.findViewById(R.id.delete).performClick();
        confirm();
        assertFalse(SearchFavorStore.getInstance().contains(page));
        // a download asks first, then goes to the system download manager; a taken name gets "(1)"
        android.webkit.DownloadListener dl = shadowOf(w).getDownloadListener();
        String name = "book" + System.nanoTime() + ".txt";
        // The file name comes from the content-disposition header. 2048 bytes appear as 2.00KB in
        // the confirm message, since 2048 / 1024 = 2.
        dl.onDownloadStart("http://download.example/txt/1.txt", "", "attachment; filename=\"" + name + "\"", "text/plain", 2048);
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString().contains("2.00KB"));
        confirm();
        assertEquals(d.getString(R.string.discover_download_toast), ShadowToast.getTextOfLatestToast());
        // An existing file with that name in hsreader-download makes the next download find the
        // name taken.
        File taken = new File(android.os.Environment.getExternalStoragePublicDirectory("/hsreader-download"), name);
        taken.createNewFile();
        dl.onDownloadStart("http://download.example/txt/1.txt", "", "attachment; filename=\"" + name + "\"", "text/plain", 0);
        // The first confirm accepts the download. A second dialog then names the renamed file, and
        // confirming it queues the request at that path.
        confirm();
        String again = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
        assertTrue(again, again.contains(name.replace(".txt", "(1).txt")));
        confirm();
        assertEquals(new File(taken.getParentFile(), name.replace(".txt", "(1).txt")).getPath(), LegacyDownloads.last().getDestination().getPath());
        taken.delete();
    }

    @Test
    public void guessYouLikeRotatesAndOpensIntro() throws Exception {
        RecommendationActivity a = open(RecommendationActivity.class, new Intent());
        GridView guess = a.findViewById(R.id.grid_view_guess_you_like);
        assertTrue("guesses from the last read books", waitFor(() -> guess.getAdapter().getCount() > 0, 15000));
        assertEquals(View.VISIBLE, a.findViewById(R.id.suggest_layout).getVisibility());
        // The first item is kept by reference, and == after the change button is an identity
        // check, so only a different object passes.
        Object first = guess.getAdapter().getItem(0);
        a.findViewById(R.id.button_change_recommendation).performClick();
        assertTrue(guess.getAdapter().getCount() > 0);
        assertFalse(first == guess.getAdapter().getItem(0));
        shadowOf(guess).performItemClick(0);
        Intent intro = next(a);
        assertTrue(intro.getComponent().getClassName().startsWith(BookIntroPage.class.getName()));
    }

    @Test
    public void communityPageLoadsAndDownloads() throws Exception {
        CommunityWebViewActivity a = open(CommunityWebViewActivity.class, new Intent()
                .putExtra("url", "sys.reader-server.example/page/community").putExtra("code", "8421"));
        WebView w = find(a.getWindow().getDecorView(), WebView.class).get(0);
        assertEquals("http://sys.reader-server.example/page/community", shadowOf(w).getLastLoadedUrl());
        assertTrue(((TextView) a.findViewById(R.id.tv_title)).getText().toString().contains("8421"));
        // The browser button hands the same address to an ACTION_VIEW intent.
        a.findViewById(R.id.button_browser).performClick();
        Intent view = next(a);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://sys.reader-server.example/page/community", view.getDataString());
        String name = "c" + System.nanoTime() + ".txt";
        // Unlike the bookmark test, the filename here is unquoted in the header.
        shadowOf(w).getDownloadListener().onDownloadStart("http://download.example/txt/1.txt", "",
                "attachment; filename=" + name, "text/plain", 100);
        confirm();
        assertEquals(a.getString(R.string.discover_download_toast), ShadowToast.getTextOfLatestToast());
        // once the download finishes, the app offers to open it among the downloaded books
        LegacyDownloads.last().setStatus(android.app.DownloadManager.STATUS_SUCCESSFUL);
        // The completion broadcast carries the last request's id. Idling the main looper lets the
        // receiver run and show its dialog before the check.
        a.sendBroadcast(new Intent(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, LegacyDownloads.last().getId()));
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        // The dialog message starts with the file name. Confirming it opens CacheManagerActivity
        // with select set to 1.
        assertTrue(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString().startsWith(name));
        confirm();
        Intent downloads = next(a);
        assertEquals(CacheManagerActivity.class.getName(), downloads.getComponent().getClassName());
        assertEquals(1, downloads.getIntExtra("select", 0));
    }

    /** Records what a WebView is asked to post. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Static, so the test can read what the activity's web view posted after setup has
         * finished.
         */
        static String url;
        static byte[] data;

        @Implementation
        protected void postUrl(String u, byte[] d) {
            url = u;
            data = d;
        }
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void shareIsPostedToTheCommunityPage() throws Exception {
        // A text/plain ACTION_SEND with the text carried in ClipData, as a share sheet sends it.
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");
        send.setClipData(ClipData.newPlainText("share", "青石山下 第一章"));
        // another app's share sheet finds the reader's community page by the manifest's filter
        android.content.pm.ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0);
        assertEquals(WebViewActivity.class.getName(), target.activityInfo.name);
        assertTrue(target.activityInfo.exported);
        // The resolved package and class are set on the intent so the activity starts exactly as
        // the share would start it. Setup must post to the COMMUNITY_SHARE_URL address.
        Robolectric.buildActivity(WebViewActivity.class, send.setClassName(target.activityInfo.packageName, target.activityInfo.name)).setup();
        assertEquals(UrlConfigManager.getInstance().getRawUrl("COMMUNITY_SHARE_URL"), PostingWebView.url);
        // the body is the shared text
        assertEquals("青石山下 第一章", new String(PostingWebView.data, "UTF-8"));
        // a plain intent loads its url
        WebViewActivity plain = open(WebViewActivity.class, new Intent().putExtra("url", "http://sys.reader-server.example/page/vote"));
        WebView w = find(plain.getWindow().getDecorView(), WebView.class).get(0);
        assertEquals("http://sys.reader-server.example/page/vote", shadowOf(w).getLastLoadedUrl());
    }
}

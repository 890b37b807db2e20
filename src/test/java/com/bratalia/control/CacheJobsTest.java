/*
 * Exercises offline chapter caching end to end: setUp starts TestServer and MainService, whose
 * loop runs the cache jobs, then reports a connected mobile network through a broadcast so the app
 * learns of it. The reader test puts book 1001 on the shelf, opens ContentActivity through its
 * launch helper, starts "download all" from the reader menu, accepts the mobile-data prompt, waits
 * until the record turns local and then rereads chapter 1 with no network. The cache-screen test
 * steps a job through waiting, paused, running, done and deleted by tapping its row icons. The
 * last test checks job rules and ChapterDownloader's batch sizing without any screen.
 */
package com.bratalia.control;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bratalia.R;
import com.bratalia.TestServer;
import com.bratalia.activity.CacheManagerActivity;
import com.bratalia.activity.CacheNovelManagerFragment;
import com.bratalia.activity.ContentActivity;
import com.bratalia.modal.CacheBookJob;
import com.bratalia.modal.CacheJob;
import com.bratalia.modal.DBReadRecord;
import com.bratalia.net.ChapterPaginator;
import com.bratalia.service.MainService;
import com.bratalia.view.ReadPage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Offline chapter cache: jobs run by the loop MainService starts, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CacheJobsTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        app = RuntimeEnvironment.getApplication();
        // create() runs onCreate and startCommand(0, 1) runs onStartCommand with flags 0 and start
        // id 1; this comes before any job is added so the job loop is already there to pick jobs
        // up.
        Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        // Every test starts on mobile data, which makes downloads ask for a yes; tests that cut
        // the network put mobile back afterwards.
        setNetwork(mobile());
    }

    /**
     * Polls cond until it holds: each round runs main-looper work due within the next 50 ms of
     * shadow time, then sleeps 20 ms of real time so the server and job threads can move on; it
     * fails after 20 s of wall clock, and returns at once if cond already holds. CachePathTest
     * reuses it.
     */
    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    /** Switches the (shadow) network and tells the app, as the system does. */
    private void setNetwork(NetworkInfo info) {
        // Setting the shadow's active network alone notifies nobody; the CONNECTIVITY_ACTION
        // broadcast makes receivers re-read it, and the idle() that follows delivers that
        // broadcast before returning. A null info means no active network.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static NetworkInfo mobile() {
        // Arguments in order: detailed state CONNECTED, type mobile, subtype 0, available true,
        // state CONNECTED.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
    }

    private ContentActivity openReader(String bid) throws Exception {
        // ContentActivity.launch needs an Activity to start from, so a bare one is built; the
        // intent it recorded is then used to build the reader, which therefore gets exactly the
        // extras launch puts in.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ContentActivity.launch(host, bid);
        return Robolectric.buildActivity(ContentActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
    }

    /**
     * Takes child 0 of view_reader as the ReadPage and returns the text of its current parsed
     * chapter, or null while none is parsed yet, which the wait conditions treat as not ready.
     */
    static String text(Activity a) {
        ReadPage p = (ReadPage) ((ViewGroup) a.findViewById(R.id.view_reader)).getChildAt(0);
        ChapterPaginator.ParsedChapter c = p.getCurChapter();
        return c == null ? null : c.content.toString();
    }

    private static void confirm() {
        // The idle comes first so the dialog opened by the preceding click is shown before the
        // latest dialog is looked up and its recharge_finish button clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();
    }

    @Test
    public void cacheBookFromReaderThenReadOffline() throws Exception {
        BookshelfController.getInstance().addToShelf("1001");
        DBReadRecord record = BookshelfController.getInstance().getReadRecord("1001");
        // Read mode 0, chapter index 0 with chapter id "1" and page 0 make the reader open on
        // chapter 1, whose text the wait below looks for.
        record.updateReadMode(0);
        record.updateChapter(0, "1", "第一章 会说话的石头", record.getSite());
        record.updatePage(0);
        ContentActivity a = openReader("1001");
        waitFor("chapter 1", () -> text(a) != null && text(a).contains("会说话的石头"));
        a.onMenuAction(ReadPage.MenuRequestListener.MenuAction.Menu);
        // Each idle lets the menu dialog update its content before the next button on it is found
        // and clicked.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog menu = ShadowDialog.getLatestDialog();
        menu.findViewById(R.id.btn_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        menu.findViewById(R.id.button_download_all).performClick();
        confirm(); // on mobile data the app asks first
        // The record turning local is the sign the job has ended; cache status 2 and no job left
        // for 1001 then show it finished and was dropped from the manager.
        waitFor("cached", () -> BookshelfController.getInstance().getReadRecord("1001").isLocalMode());
        assertEquals(2, BookshelfController.getInstance().getReadRecord("1001").getCacheStatus());
        assertFalse(CacheJobManager.getInstance().hasJob("1001"));
        for (int cid = 1; cid <= 4; cid++) {
            assertTrue(BookGetter.getInstance().hasChapterContent("1001", "" + cid));
        }
        a.finish();

        // With the network gone the reader can only show chapter 1 from the cache; the finally
        // restores mobile even when the wait fails.
        setNetwork(null);
        try {
            ContentActivity offline = openReader("1001");
            waitFor("chapter 1 offline", () -> text(offline) != null && text(offline).contains("会说话的石头"));
        } finally {
            setNetwork(mobile());
        }
    }

    @Test
    public void pauseResumeAndDeleteOnCacheScreen() throws Exception {
        BookshelfController.getInstance().addToShelf("1003");
        // Without a network the job cannot start, so it is still waiting when the first tap pauses
        // it and no download races the taps.
        setNetwork(null); // jobs wait while there is no network
        CacheJobManager.getInstance().addOrUpdateBookJob("1003", 0, 3, 0, false, 0);
        // the bookshelf menu opens this host; its novel tab casts its activity
        CacheManagerActivity screen = Robolectric.buildActivity(CacheManagerActivity.class).setup().get();
        // The novel tab is found by its fragment type; list is reassigned in the loop, so it is
        // copied into rows for use inside lambdas.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = null;
        for (android.support.v4.app.Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof CacheNovelManagerFragment) list = f.getView().findViewById(R.id.listview_cache_jobs);
        }
        ListView rows = list;
        // The job's row is read at child index 1, so the wait needs more than one child.
        waitFor("job row", () -> rows.getChildCount() > 1);
        View op = list.getChildAt(1).findViewById(R.id.image_view_cache_op);
        // The same op icon toggles the state; the job's status is checked on CacheJobManager, not
        // on the row.
        op.performClick(); // waiting -> paused
        assertEquals(CacheJob.Status.PAUSE, CacheJobManager.getInstance().getJob("1003").getStatus());

        setNetwork(mobile());
        op.performClick(); // paused -> start; mobile data needs a yes
        confirm();
        waitFor("job done", () -> !CacheJobManager.getInstance().hasJob("1003")
                && BookshelfController.getInstance().getReadRecord("1003").getCacheStatus() == 2);
        assertTrue(BookGetter.getInstance().hasChapterContent("1003", "3"));
        // Position 1 reports view type 3 once the list shows the finished cache for the book.
        waitFor("cached row", () -> rows.getChildCount() > 1 && rows.getAdapter().getItemViewType(1) == 3);

        list.getChildAt(1).findViewById(R.id.image_view_cache_delete).performClick();
        confirm();
        // After the delete icon and the yes, chapter 3 of 1003 has no stored content left.
        waitFor("cache deleted", () -> !BookGetter.getInstance().hasChapterContent("1003", "3"));
    }

    @Test
    public void batchesNetworkRulesAndStates() {
        // a job never run: type 1 fetches the list itself; over mobile data only if allowed
        CacheBookJob job = CacheBookJob.createCacheDownloadJob("1002", 0, false, 1);
        // A job of type 1 that never ran and does not ignore the network is refused with no
        // network and on mobile, accepted on wifi; once ignore-net is set mobile is accepted and
        // the status stays WAITING.
        assertFalse(job.checkValidAndSetNetType(CacheJob.NetType.NONE));
        assertFalse(job.checkValidAndSetNetType(CacheJob.NetType.MOBILE));
        assertTrue(job.checkValidAndSetNetType(CacheJob.NetType.WIFI));
        job.setIsIgnoreNet(true);
        assertTrue(job.checkValidAndSetNetType(CacheJob.NetType.MOBILE));
        assertEquals(CacheJob.Status.WAITING, job.getStatus());
        job.setTotal(200);
        job.setDownloaded(50);
        assertEquals(32, job.getProgress());
        // Every NetType and Status constant must round-trip through getValue and valueOf, so each
        // value maps back to its own constant.
        for (CacheJob.NetType t : CacheJob.NetType.values()) {
            assertEquals(t, CacheJob.NetType.valueOf(t.getValue()));
        }
        for (CacheJob.Status s : CacheJob.Status.values()) {
            assertEquals(s, CacheJob.Status.valueOf(s.getValue()));
        }

        ChapterDownloader d = new ChapterDownloader();
        // FetchResult is an inner class, so it is made from the downloader d. Traced pairs of
        // elapsed ms and resulting batchSize: 9000 gives 8, 9000 again halves to 4, 5000 keeps 4,
        // 2000 doubles to 8, then 100 doubles to 16 and 32, and a further 100 stays at 32.
        ChapterDownloader.FetchResult r = d.new FetchResult();
        int[][] steps = {{9000, 8}, {9000, 4}, {5000, 4}, {2000, 8}, {100, 16}, {100, 32}, {100, 32}};
        for (int[] step : steps) {
            r.elapsedMs = step[0];
            d.adjustBatchSize(r);
            assertEquals(step[1], d.batchSize);
        }
    }
}

/*
 * Checks the downloaded e-book lists, which join files in the public download folder with
 * DownloadManager rows, on CacheManagerActivity's e-book tab and on
 * DiscoverDownloadManagerActivity. DownloadRows swaps DownloadManager's query and remove for a
 * static row table and a log of removed ids, so each test decides what the provider returns. The
 * folder is emptied before each test; the tests then write a text file, a two-entry archive and a
 * failed partial download, open a screen and run one shared script: the text opens
 * LocalBookReaderActivity, choosing both archive entries imports two LocalBooks and opens the
 * first, and the failed row is retried by removing its old row. Each test ends with its own delete
 * path.
 */
package com.bratalia.localreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.bratalia.R;
import com.bratalia.activity.CacheEbookManagerFragment;
import com.bratalia.activity.CacheManagerActivity;
import com.bratalia.activity.DiscoverDownloadManagerActivity;
import com.bratalia.localreader.modal.LocalBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Downloaded e-books (the download folder joined with DownloadManager rows), on the cache
 * manager's second tab and on the standalone downloads screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadedBooksTest.DownloadRows.class)
public class DownloadedBooksTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * All tests write into and list this folder under the public external storage directory.
     */
    private final File downloads = Environment.getExternalStoragePublicDirectory("/hsreader-download");

    @org.junit.Before
    public void emptyFolder() {
        // Only the folder's direct entries are deleted; listFiles gives null while the folder does
        // not exist, and the loop then does nothing.
        File[] old = downloads.listFiles();
        for (int i = 0; old != null && i < old.length; i++) {
            old[i].delete();
        }
    }

    private File file(String name, byte[] data) throws Exception {
        // Created on every call, since the folder may not exist yet when a test writes its first
        // file.
        downloads.mkdirs();
        File f = new File(downloads, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    private File zipOfTwo(String name) throws Exception {
        // An empty file is made first through file(), then overwritten with a zip holding two text
        // entries of the same content; closing the stream finishes the archive.
        File f = file(name, new byte[0]);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            for (String entry : new String[] {"上卷.txt", "下卷.txt"}) {
                zip.putNextEntry(new ZipEntry(entry));
                zip.write("第一章\n正文\n".getBytes("UTF-8"));
            }
        }
        return f;
    }

    /** DownloadManager rows as the download provider gives them (the shadow has no file names). */
    @Implements(DownloadManager.class)
    public static class DownloadRows extends ShadowDownloadManager {
        /**
         * Static, so they outlive each test; failedDownload clears both before adding its row.
         */
        static final List<Object[]> rows = new ArrayList<>();
        static final List<Long> removed = new ArrayList<>();

        @Implementation
        protected Cursor query(DownloadManager.Query query) {
            // The query's private status flags are read by reflection; with no filter (null) every
            // row is returned, otherwise a row is kept when its status at index 2 shares a bit
            // with the flags, e.g. flags STATUS_FAILED keep the failed row. Row arrays must follow
            // this column order.
            Integer flags = ReflectionHelpers.getField(query, "mStatusFlags");
            MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID,
                    DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_URI,
                    DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR});
            for (Object[] row : rows) {
                if (flags == null || (flags & (Integer) row[2]) != 0) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Implementation
        protected int remove(long... ids) {
            removed.add(ids[0]);
            return 1;
        }
    }

    /** A failed download whose partial file is still in the folder. */
    private void failedDownload(String name) throws Exception {
        // The partial file holds 4 bytes to match 4 of 100 bytes downloaded in the row; id 7 is
        // the one the retry must remove.
        File part = file(name, "part".getBytes());
        DownloadRows.rows.clear();
        DownloadRows.removed.clear();
        DownloadRows.rows.add(new Object[] {7L, part.getAbsolutePath(), DownloadManager.STATUS_FAILED,
                "http://books.example/" + name, 100L, 4L});
    }

    /**
     * Polls done until true, running main-looper work due in the next 20 ms of shadow time and
     * sleeping 10 ms between checks; fails after 20 s of wall clock.
     */
    private static void await(String what, Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            assertTrue("timed out: " + what, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
    }

    /**
     * Builds each row view afresh from the adapter and compares its title text; rows without a
     * title view are skipped, and no match throws AssertionError.
     */
    private static int rowOf(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            View title = row.findViewById(R.id.title);
            if (title != null && label.equals(((android.widget.TextView) title).getText().toString())) {
                return i;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static void tap(ListView list, String label) {
        int row = rowOf(list, label);
        // performItemClick with the row view, its position and id 0 calls the list's item-click
        // listener as a tap would; the idle runs what it posts.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void confirm() {
        // Clicks first and idles afterwards, so whatever the yes starts has run before the caller
        // checks results.
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void opensTxtImportsArchiveAndRetries(ListView list, String zipName, String zipLabel) throws Exception {
        // a finished txt opens in the local reader
        tap(list, "story.txt");
        // The reader is started with ACTION_VIEW and data whose last segment is the file name.
        Intent read = shadowOf(app).getNextStartedActivity();
        assertEquals(LocalBookReaderActivity.class.getName(), read.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, read.getAction());
        assertEquals("story.txt", read.getData().getLastPathSegment());

        // an archive with two texts: choose both, import, and the first opens
        tap(list, zipLabel);
        // The entry choice may show later than the tap, so the wait is for a dialog that has the
        // confirm button.
        await("choice", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.textview_confirm) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.textview_select_all).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.textview_confirm).performClick();
        // Imported books are looked up by the archive's file name as their source; exactly two
        // must exist, and the next started activity carries the first one's id as "bookid".
        List<LocalBook> books = LocalBookDao.getInstance().findBooksBySource(zipName);
        assertEquals(2, books.size());
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(books.get(0).getId(), open.getIntExtra("bookid", -1));

        // a failed download is offered again: its row goes and a new one is asked for (which
        // SDK 29 and later refuse for a folder that is not a standard one; the app says so)
        tap(list, "lost.txt");
        confirm();
        // Exactly one removal, of id 7, may be logged, followed by the failure toast.
        assertEquals(List.of(7L), DownloadRows.removed);
        assertEquals(app.getString(R.string.discover_download_status_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheManagerEbookTab() throws Exception {
        file("story.txt", "第一章\n正文\n".getBytes("UTF-8"));
        zipOfTwo("pair.zip");
        failedDownload("lost.txt");
        file("old.txt", "x".getBytes());
        // The "select" extra of 1 opens the e-book tab.
        CacheManagerActivity screen = Robolectric.buildActivity(CacheManagerActivity.class,
                new Intent(app, CacheManagerActivity.class).putExtra("select", 1)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View tab = null;
        for (android.support.v4.app.Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof CacheEbookManagerFragment) {
                tab = f.getView();
            }
        }
        // Three finished files are story.txt, pair.zip and old.txt; lost.txt has a download row
        // and is shown as the download instead, so together with two headers the count is 6.
        ListView list = tab.findViewById(R.id.listview_cache_jobs);
        // one download row (with its header) and three finished files (with theirs)
        assertEquals(6, list.getAdapter().getCount());
        opensTxtImportsArchiveAndRetries(list, "pair.zip", "pair.zip");

        // clearing removes the files without a download row
        list.getAdapter().getView(2, null, list).findViewById(R.id.textview_cache_manager_cache_all).performClick();
        // Clearing waits for old.txt to go; story.txt, which also has no download row, must be
        // gone too.
        confirm();
        await("cleared", () -> !new File(downloads, "old.txt").exists());
        assertFalse(new File(downloads, "story.txt").exists());
    }

    @Test
    public void downloadsScreen() throws Exception {
        file("story.txt", "第一章\n正文\n".getBytes("UTF-8"));
        zipOfTwo("pair12345678901234567.ebook");
        failedDownload("lost.txt");
        DiscoverDownloadManagerActivity screen = Robolectric.buildActivity(DiscoverDownloadManagerActivity.class,
                new Intent(app, DiscoverDownloadManagerActivity.class)).setup().get();
        ListView list = screen.findViewById(R.id.listview);
        // Three rows for the three files written.
        assertEquals(3, list.getAdapter().getCount());
        // The row label here is "pair" while the import source is still looked up by the full file
        // name.
        opensTxtImportsArchiveAndRetries(list, "pair12345678901234567.ebook", "pair");

        // delete one file from its row
        list.getAdapter().getView(rowOf(list, "story.txt"), null, list).findViewById(R.id.delete).performClick();
        // After the yes the file is gone and the list has shrunk from 3 rows to 2.
        confirm();
        assertFalse(new File(downloads, "story.txt").exists());
        assertEquals(2, list.getAdapter().getCount());
    }
}

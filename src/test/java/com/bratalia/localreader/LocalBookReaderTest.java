/*
 * Drives the local book screens end to end under Robolectric, with native graphics and a fixed
 * xhdpi screen. The browse and scan activities import files, the reader activity opens books from
 * intents, and LocalBookDao is queried to check what was stored. idle advances the main looper in
 * 25 ms steps and draws the current activity's decor view onto a bitmap at each step. await
 * repeats idle until a condition holds or 20 seconds of real time pass. Private fields such as the
 * page view, toolbar dialog and chapter popup are read by reflection through field.
 */
package com.bratalia.localreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bratalia.R;
import com.bratalia.localreader.modal.LocalBook;
import com.bratalia.localreader.modal.LocalBookMark;
import com.bratalia.settings.ReadSettings;
import com.bratalia.view.ReadPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Local books as a user meets them: browse and import, scan and import, read (chapters, pages,
 * bookmarks, chapter list), reopen at the saved place, and a .txt opened from another app.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LocalBookReaderTest {
    /**
     * This is the activity that idle draws. It is set to null before the reader is destroyed, so
     * the destroyed window is not drawn.
     */
    private Activity onScreen;
    /**
     * Kept so a test can pause, stop and destroy the reader, which makes it save the reading
     * place.
     */
    private ActivityController<LocalBookReaderActivity> controller;

    /** A book of chapters "第N章 标题N", each followed by lines of text. */
    static File writeBook(File dir, String name, String charset, int chapters, int lines) throws Exception {
        // Each chapter is one title line followed by the given number of body lines, all ending in
        // CRLF and encoded in the given charset. Every body line contains its chapter number, so
        // the shown content tells which chapter is on screen.
        StringBuilder sb = new StringBuilder();
        for (int c = 1; c <= chapters; c++) {
            sb.append("第").append(c).append("章 标题").append(c).append("\r\n");
            for (int l = 0; l < lines; l++) {
                sb.append("　　第").append(c).append("章正文第").append(l).append("行，天色已晚，山路难行。\r\n");
            }
        }
        // dir may be a nested folder that does not exist yet.
        dir.mkdirs();
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(sb.toString().getBytes(charset));
        }
        return f;
    }

    /** Runs the main looper for ms of real time, drawing the screen as a device would. */
    private void idle(long ms) throws InterruptedException {
        // The looper runs in 25 ms steps, so idle(400) runs 16 steps. The real sleep after each
        // step lets background threads post their results.
        for (long t = 0; t < ms; t += 25) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
            if (onScreen != null) {
                View decor = onScreen.getWindow().getDecorView();
                // Math.max keeps both sizes at least 1 before the first layout, since createBitmap
                // rejects a zero width or height.
                decor.draw(new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()),
                        Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888)));
            }
            Thread.sleep(5);
        }
    }

    private void await(String what, Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            // Fails with the named step once the deadline passes, instead of hanging.
            assertTrue("timed out: " + what, System.currentTimeMillis() < deadline);
            idle(50);
        }
    }

    static <T> T field(Object o, String name) {
        return ReflectionHelpers.getField(o, name);
    }

    private LocalBookReaderActivity openReader(Intent intent) throws Exception {
        // setup takes the activity through create, start and resume and makes it visible.
        controller = Robolectric.buildActivity(LocalBookReaderActivity.class, intent).setup();
        final LocalBookReaderActivity reader = controller.get();
        onScreen = reader;
        // The reader loads its chapter in the background, so this waits for a current chapter and
        // then idles 300 ms more before the test reads pages.
        await("chapter shown", () -> page(reader).getCurChapter() != null);
        idle(300);
        return reader;
    }

    private static ReadPage page(LocalBookReaderActivity reader) {
        return field(reader, "pageView");
    }

    private void toolbarClick(LocalBookReaderActivity reader, int id) throws Exception {
        // The toolbar is a dialog. The idles before and after the click let it appear and let the
        // clicked action run.
        reader.showReaderToolbar();
        idle(400);
        ((ReaderToolbarDialog) field(reader, "toolbarDialog")).findViewById(id).performClick();
        idle(400);
    }

    /** Taps an imported file in the browser and picks "read" in its menu. */
    private static Intent readFromMenu(ListView list, File file) {
        // The row is found by File equality in the adapter's list. The first item of the menu
        // dialog is the read action, and the activity intent it starts is returned for openReader.
        clickRow(list, ((LocalFileAdapter) list.getAdapter()).getFiles().indexOf(file));
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_items)).getChildAt(0).performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void clickRow(ListView list, int position) {
        // Builds the row view through the adapter itself and passes it to performItemClick, as a
        // tap on a list row would.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
    }

    @Test
    public void browseImportReadBookmarkAndReopen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(Environment.getExternalStorageDirectory(), "novels");
        // Two text books in different charsets plus a jpg file; once the folder is open, only the
        // two text files are listed.
        writeBook(dir, "gbk.txt", "GBK", 5, 60);
        writeBook(dir, "utf8.txt", "UTF-8", 3, 10);
        new File(dir, "cover.jpg").createNewFile();

        // browse: open the folder, select all, import
        LocalBookBrowseActivity browse = Robolectric.buildActivity(LocalBookBrowseActivity.class,
                new Intent(app, LocalBookBrowseActivity.class)).setup().get();
        ListView list = browse.findViewById(R.id.dir);
        LocalFileAdapter files = (LocalFileAdapter) list.getAdapter();
        // Tapping the folder row opens that folder in the same list.
        clickRow(list, files.getFiles().indexOf(dir));
        assertEquals(2, files.getCount());
        browse.findViewById(R.id.select_all_view).performClick();
        browse.findViewById(R.id.import_view).performClick();
        // The selection bar is still visible right after import is clicked. The import runs in the
        // background and the bar turns GONE when it ends, which await uses as the sign of
        // completion.
        View selectionBar = browse.findViewById(R.id.bottom_tool_view);
        assertEquals(View.VISIBLE, selectionBar.getVisibility());
        await("imported", () -> selectionBar.getVisibility() == View.GONE);
        assertNotNull(LocalBookDao.getInstance().findBookByPath(new File(dir, "utf8.txt")));
        LocalBook gbk = LocalBookDao.getInstance().findBookByPath(new File(dir, "gbk.txt"));
        // The book name is the file name without .txt. After import, before any reader open, the
        // parse state is 2.
        assertEquals("gbk", gbk.getName());
        assertEquals(2, gbk.getParseState());

        // the imported file now opens the read menu, which starts the reader
        Intent start = readFromMenu(list, new File(dir, "gbk.txt"));
        // The read intent carries the book's id as the bookid extra.
        assertEquals(gbk.getId(), start.getIntExtra("bookid", -1));

        LocalBookReaderActivity reader = openReader(start);
        ReadPage page = page(reader);
        // Opening the book parses it. The first chapter is shown with its text on more than one
        // page, and the book record now holds GB18030 and five chapters.
        assertEquals("第1章 标题1", page.getCurChapter().title.toString());
        assertTrue(page.getCurChapter().content.toString().contains("第1章正文第5行，天色已晚"));
        assertTrue(page.getTotalPageNum() > 1);
        gbk = LocalBookDao.getInstance().findBookById(gbk.getId());
        assertEquals("GB18030", gbk.getCharset());
        assertEquals(5, gbk.getChapterCount());

        // next chapter from the toolbar, then one page on, then a bookmark there
        toolbarClick(reader, R.id.button_next_chapter);
        await("chapter 2", () -> page.getCurChapter().title.toString().equals("第2章 标题2"));
        // Page turns also run asynchronously, so the test waits for page index 1.
        reader.nextPage2();
        await("page 2", () -> page.getCurPageIdx() == 1);
        toolbarClick(reader, R.id.btn_bookmark);
        // The first bookmark ever gets the longer message; a later bookmark in this test gets the
        // short one.
        assertEquals(reader.getString(R.string.message_bookmark_added_first_time), ShadowToast.getTextOfLatestToast());
        List<LocalBookMark> marks = LocalBookDao.getInstance().queryBookmarks(gbk.getId());
        assertEquals(1, marks.size());
        // Chapter index is zero-based, so 1 is the second chapter. The bookmark content must be a
        // non-empty piece of that chapter's text.
        assertEquals(1, marks.get(0).getChapterIndex());
        assertTrue(marks.get(0).getContent().length() > 0
                && page.getCurChapter().content.toString().contains(marks.get(0).getContent()));
        assertNotNull(reader.findCurrentBookmark());

        // the settings panel: a bigger font
        int font = ReadSettings.getInstance().getFontSizeLevel();
        toolbarClick(reader, R.id.button_setting);
        ReaderToolbarDialog toolbar = field(reader, "toolbarDialog");
        // After the settings button, the toolbar dialog stays open with its content panel visible.
        assertEquals(View.VISIBLE, toolbar.findViewById(R.id.layout_content_toolbar).getVisibility());
        toolbar.findViewById(R.id.button_dec_font).performClick();
        assertEquals(font - 1, ReadSettings.getInstance().getFontSizeLevel());

        // the chapter list: five chapters, reversed on request; the bookmark tab deletes
        toolbarClick(reader, R.id.button_chapter_list);
        ChapterBookmarkPopup popup = field(reader, "bookmarkPopup");
        assertTrue(popup.isShowing());
        ListView chapters = field(popup, "chapterListView");
        // The list has five rows. After the sort button, row 0 has item id 4, the last chapter's
        // zero-based index, so item ids follow chapters while the rows are reversed.
        assertEquals(5, chapters.getAdapter().getCount());
        popup.getContentView().findViewById(R.id.layout_button_sort).performClick();
        assertEquals(4L, chapters.getAdapter().getItemId(0));
        ListView bookmarks = field(popup, "bookmarkListView");
        assertEquals(1, bookmarks.getAdapter().getCount());
        // The listener is called directly without a row view. The first item of the menu it opens
        // deletes the only bookmark.
        bookmarks.getOnItemLongClickListener().onItemLongClick(bookmarks, null, 0, 0);
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_items)).getChildAt(0).performClick();
        assertEquals(0, LocalBookDao.getInstance().queryBookmarks(gbk.getId()).size());
        // In the reversed order, row 0 is the fifth chapter.
        clickRow(chapters, 0);
        await("last chapter", () -> page.getCurChapter().title.toString().equals("第5章 标题5"));
        toolbarClick(reader, R.id.btn_bookmark); // later bookmarks get the short message
        assertEquals(reader.getString(R.string.message_bookmark_added), ShadowToast.getTextOfLatestToast());
        // From the first page of chapter 5, prevPage moves to chapter 4 on its last page. The
        // extra check that the index is above 0 makes sure that page is not also the first.
        reader.prevPage();
        await("chapter 4, last page", () -> page.getCurChapter().title.toString().equals("第4章 标题4")
                && page.getCurPageIdx() == page.getTotalPageNum() - 1 && page.getCurPageIdx() > 0);
        int savedPage = page.getCurPageIdx();

        // reopened, the book is back at chapter 4 on the same page
        onScreen = null;
        // Destroying the reader saves its place. Chapter index 3 is chapter 4, and the read
        // position equals the page index.
        controller.pause().stop().destroy();
        LocalBook saved = LocalBookDao.getInstance().findBookById(gbk.getId());
        assertEquals(3, saved.getChapterIndex());
        assertEquals(savedPage, saved.getReadPosition());
        // The book is reopened from the same browse list, which still lists the file.
        LocalBookReaderActivity again = openReader(readFromMenu(list, new File(dir, "gbk.txt")));
        assertEquals("第4章 标题4", page(again).getCurChapter().title.toString());
        assertEquals(savedPage, page(again).getCurPageIdx());
    }

    @Test
    public void scanFindsBigTextFilesAndImports() throws Exception {
        File root = new File(Environment.getExternalStorageDirectory(), "scan");
        // Of the four files, the scan should list only the one in nested folders. It should leave
        // out the small file, the file named catalog and the file in a dot-named folder.
        File big = writeBook(new File(root, "a/b"), "big.txt", "UTF-8", 3, 60);
        writeBook(root, "small.txt", "UTF-8", 1, 2);
        writeBook(root, "catalog.txt", "UTF-8", 3, 60);
        writeBook(new File(root, ".hidden"), "secret.txt", "UTF-8", 3, 60);
        // The scanPath extra makes the scan start from root.
        LocalBookScanActivity scan = Robolectric.buildActivity(LocalBookScanActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LocalBookScanActivity.class)
                        .putExtra("scanPath", root.getAbsolutePath())).setup().get();
        View refresh = scan.findViewById(R.id.scan_refesh);
        idle(300);
        // The refresh view turns visible when the scan has ended.
        await("scan end", () -> refresh.getVisibility() == View.VISIBLE);
        LocalFileAdapter files = (LocalFileAdapter) ((ListView) scan.findViewById(R.id.dir)).getAdapter();
        assertEquals(1, files.getCount());
        assertEquals(big, files.getFile(0));
        scan.findViewById(R.id.select_all_view).performClick();
        scan.findViewById(R.id.import_view).performClick();
        await("imported", () -> LocalBookDao.getInstance().findBookByPath(big) != null);
        // The small file was never listed, so it has no book record.
        assertEquals(null, LocalBookDao.getInstance().findBookByPath(new File(root, "small.txt")));
    }

    @Test
    public void textFileFromAnotherAppOpens() throws Exception {
        File f = writeBook(new File(Environment.getExternalStorageDirectory(), "Download"), "story.txt", "UTF-8", 4, 8);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "text/plain");
        // The text/plain request for a file URI must resolve to at least one activity, as a view
        // request from another app would.
        assertFalse(RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(view, 0).isEmpty());
        LocalBookReaderActivity reader = openReader(view);
        assertEquals("第1章 标题1", page(reader).getCurChapter().title.toString());
        // Opening from a URI creates the book record itself. The record is named from the file,
        // read as UTF-8 and split into four chapters.
        LocalBook book = LocalBookDao.getInstance().findBookByPath(f);
        assertEquals("UTF-8", book.getCharset());
        assertEquals(4, book.getChapterCount());
        assertEquals("story", book.getName());
    }
}

/*
 * Tests online reading in two reader activities: ContentActivity for server mode and
 * WapContentActivity for site mode. Each is built from the intent its launcher records on a host
 * activity. The static helpers here are shared by the other reader tests: polling with frame
 * drawing, reflective access to the page view, taps at fractional positions, a settings reset,
 * intro-page opening and a typed view search. Chapter text is read from the page view's current
 * parsed chapter, chapter lists from AppGlobals.userInfo, and settings from the read_setting
 * preferences.
 */
package com.bratalia.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;

import com.bratalia.R;
import com.bratalia.TestServer;
import com.bratalia.control.BookshelfController;
import com.bratalia.modal.DBReadRecord;
import com.bratalia.net.ChapterPaginator;
import com.bratalia.view.ReadPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Online reading: server mode (ContentActivity) and site mode (WapContentActivity) against the
 * stand-in server and its novel site, opened with the intents the app builds.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderJobsTest {

    /** Polls with a deadline; each round idles the main looper and draws a frame of the screen (Robolectric draws none by itself). */
    static void waitFor(android.app.Activity a, String what, BooleanSupplier cond) throws InterruptedException {
        // The deadline is 20 seconds from the call. It is checked only after the condition fails,
        // so a condition that is already true returns at once, without idling.
        long deadline = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            // Advances the main looper's clock by 50 ms and runs the tasks that fall due in that
            // span.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            android.view.View decor = a.getWindow().getDecorView();
            // Before layout the decor view has zero width, and a zero-sized bitmap cannot be
            // created, so no frame is drawn until the window is laid out.
            if (decor.getWidth() > 0) {
                decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
            }
            // A real sleep gives work on other threads wall-clock time between rounds, which
            // idling the looper alone does not.
            Thread.sleep(20);
        }
    }

    /** The page view the reader shows (BaseReadViewActivity.pageView). */
    static ReadPage page(android.app.Activity a) {
        try {
            // The field is declared on BaseReadViewActivity, so the lookup is on that class and
            // works for both reader activities. If the field is renamed, the lookup fails with an
            // AssertionError.
            java.lang.reflect.Field f = com.bratalia.activity.readview.BaseReadViewActivity.class.getDeclaredField("pageView");
            f.setAccessible(true);
            return (ReadPage) f.get(a);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Returns null while no chapter has been parsed. Callers treat null as "not loaded yet" inside
     * their wait conditions.
     */
    static String text(ReadPage p) {
        ChapterPaginator.ParsedChapter c = p.getCurChapter();
        return c == null ? null : c.content.toString();
    }

    static void tap(android.view.View v, float fx, float fy) {
        long t = android.os.SystemClock.uptimeMillis();
        // The position is a fraction of the view's size. For example, 0.9 on a 320-pixel-wide view
        // gives x = 288, on the right side of the page.
        float x = v.getWidth() * fx, y = v.getHeight() * fy;
        // Down and up at the same point, 50 ms apart, with no move in between, so the view sees a
        // tap rather than a drag.
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x, y, 0));
    }

    @org.junit.Before
    public void setUp() throws Exception {
        TestServer.start();
        freshReaderSettings();
    }

    /** Robolectric makes a new application per test but keeps statics: the settings singletons are
     *  dropped so they bind to this test's preferences, as at a process start. */
    static void freshReaderSettings() throws ReflectiveOperationException {
        // Sets each class's static field named instance to null, so the next getInstance call
        // builds a fresh object. Both classes must keep a static field with that exact name.
        for (Class<?> c : new Class<?>[] {com.bratalia.settings.ReadSettings.class, ChapterPaginator.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** The intro page of a book, opened as the screens open it, once it has loaded. */
    static BookIntroPage intro(String bid) throws InterruptedException {
        // The extras are the book id and the origin "search".
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), BookIntroPage.class).putExtra("id", bid).putExtra("from", "search");
        BookIntroPage p = Robolectric.buildActivity(BookIntroPage.class, intent).setup().get();
        // The content view becoming visible is the signal that the intro page has finished
        // loading.
        waitFor(p, "intro page", () -> p.findViewById(R.id.content).getVisibility() == android.view.View.VISIBLE);
        return p;
    }

    @Test
    public void serverModeReadsFirstTwoChapters() throws Exception {
        // added from the intro page, no chapter list stored; read mode 0 as an upgraded install leaves it
        intro("1001").findViewById(R.id.btn_add_bookshelf).performClick();
        // The read mode is changed on the shelf record after the add, so the reader opens in mode
        // 0.
        BookshelfController.getInstance().getReadRecord("1001").updateReadMode(0);
        // A second intro page is opened after the shelf change, and its continue button starts the
        // reader.
        BookIntroPage p = intro("1001");
        p.findViewById(R.id.btn_read_continue).performClick();
        Intent intent = shadowOf(p).getNextStartedActivity();
        ContentActivity a = Robolectric.buildActivity(ContentActivity.class, intent).setup().get();
        waitFor(a, "chapter 1", () -> text(page(a)) != null && text(page(a)).contains("会说话的石头"));
        // Once chapter 1 shows, the chapter list held in AppGlobals.userInfo must have all four
        // chapters.
        assertEquals(4, com.bratalia.AppGlobals.userInfo.getChapterList().size());
        // a tap on the right side turns the page; on the last page it opens the next chapter
        tap((android.view.View) page(a), 0.9f, 0.5f);
        // Chapter 1 fits on one page at this size, so one tap on the right already reaches chapter
        // 2.
        waitFor(a, "chapter 2", () -> text(page(a)) != null && text(page(a)).contains("山门"));
        // a tap on the left side of a chapter's first page goes back to the previous chapter's last page
        tap((android.view.View) page(a), 0.1f, 0.5f);
        waitFor(a, "chapter 1 again", () -> text(page(a)) != null && text(page(a)).contains("会说话的石头"));
        // Going back lands on the previous chapter's last page, which is index total - 1.
        assertEquals(page(a).getTotalPageNum() - 1, page(a).getCurPageIdx());
    }

    @Test
    public void serverModeFallsBackToServerListWhenOfflineListIsLost() throws Exception {
        BookshelfController.getInstance().addBook("1004", "大河漕运录", "", 1); // a stored meta, no chapter list
        DBReadRecord rec = BookshelfController.getInstance().getReadRecord("1004");
        rec.updateReadMode(0);
        rec.updateLocalMode(true); // marked cached, but no offline list is stored
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ContentActivity.launch(host, "1004");
        ContentActivity a = Robolectric.buildActivity(ContentActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        waitFor(a, "chapter 1 from the server's list", () -> text(page(a)) != null && text(page(a)).contains("一张船票"));
        // After falling back to the server's list, the record must no longer be marked as read
        // locally.
        assertFalse(BookshelfController.getInstance().getReadRecord("1004").isLocalMode());
    }

    @Test
    public void siteModeReadsFirstTwoChapters() throws Exception {
        // what the intro page caches and sends when a source row of book 1002 is tapped
        com.bratalia.modal.Book.BookAttribute attr = new com.bratalia.modal.Book.BookAttribute();
        attr.name = "城南旧巷";
        attr.author = "苏晚";
        // The attribute is stored as JSON under this key before launch, as the intro page leaves
        // it for the reader.
        com.utils.CacheStore.getInstance().put("BookAttributeTemp", attr.toJsonDate());
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        // The arguments are the book id, the source id, a flag, and the source's catalog address.
        WapContentActivity.startReaderWithSource(host, "1002", "100201", true, "http://www.novel-site.example/1/1002/");
        Intent intent = shadowOf(host).getNextStartedActivity();
        WapContentActivity a = Robolectric.buildActivity(WapContentActivity.class, intent).setup().get();
        waitFor(a, "chapter 1", () -> text(page(a)) != null && text(page(a)).contains("面馆"));
        // In web mode the page view is a WebReadView, whose current chapter text is the site's
        // page.
        assertTrue("web mode shows the site's page", page(a) instanceof com.bratalia.view.WebReadView);
        android.view.View wap = a.findViewById(R.id.view_wap);
        wap.findViewById(R.id.button_next_chapter).performClick();
        waitFor(a, "chapter 2", () -> text(page(a)) != null && text(page(a)).contains("旧信"));
        // the transcode button, confirmed, turns the page into text by the site's rules
        wap.findViewById(R.id.btn_back_actionbar).performClick();
        // The dialog is shown on the main looper, so idling is needed before it can be fetched.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        d.findViewById(R.id.recharge_finish).performClick();
        // No "<div" in the text means the markup was stripped, while the chapter's words are still
        // present.
        waitFor(a, "text of chapter 2", () -> text(page(a)) != null && !text(page(a)).contains("<div") && text(page(a)).contains("旧信"));
        assertTrue("transcoded text is paged", page(a) instanceof com.bratalia.view.PageView);
    }

    @Test
    public void siteModeFindsCatalogFromServerList() throws Exception {
        // the intro page's source row (here the mobile site) sends only the book and source ids, no catalog URL
        com.utils.CacheStore.getInstance().remove("BookAttributeTemp");
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        WapContentActivity.startReader(host, "1002", "100202", true);
        WapContentActivity a = Robolectric.buildActivity(WapContentActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // "nr1" is part of the mobile site's markup, so this waits for the mobile page and not the
        // desktop page.
        waitFor(a, "chapter 1", () -> text(page(a)) != null && text(page(a)).contains("面馆") && text(page(a)).contains("nr1"));
        com.bratalia.modal.Book.ChapterList list = com.bratalia.AppGlobals.userInfo.getChapterList();
        assertEquals("100202", list.getSid());
        // The URL itself is the failure message, so a wrong host is visible in the report.
        assertTrue(list.getChapter(0).getUrl(), list.getChapter(0).getUrl().startsWith("http://m.novel-site.example/"));
        assertEquals("城南旧巷", com.bratalia.control.BookGetter.getInstance().getBookMeta("1002").getName());
    }

    @Test
    @org.robolectric.annotation.Config(qualifiers = "w320dp-h480dp")
    public void readerSettingsReflowPagesAndPersist() throws Exception {
        BookshelfController.getInstance().addToShelf("1004");
        BookshelfController.getInstance().getReadRecord("1004").updateReadMode(0);
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ContentActivity.launch(host, "1004");
        ContentActivity a = Robolectric.buildActivity(ContentActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        waitFor(a, "chapter 1", () -> text(page(a)) != null && text(page(a)).contains("船票"));
        int pages = page(a).getTotalPageNum();
        com.bratalia.settings.ReadSettings settings = com.bratalia.settings.ReadSettings.getInstance();
        // The levels are recorded before any change, so the expected values below can be derived
        // from them.
        int font = settings.getFontSizeLevel(), spacing = settings.getFontPaddingLevel();
        // a tap in the middle of the page opens the menu; its settings button shows the toolbar
        tap((android.view.View) page(a), 0.5f, 0.5f);
        android.app.Dialog menu = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        waitFor(a, "menu", () -> menu.findViewById(R.id.layout_bottom_actionbar).getVisibility() == android.view.View.VISIBLE);
        menu.findViewById(R.id.button_setting).performClick();
        menu.findViewById(R.id.button_inc_font).performClick();
        // Clicks from the current spacing up to 4. For example, starting at 2 it clicks twice, and
        // the preference must then hold 4.
        for (int i = spacing; i < 4; i++) menu.findViewById(R.id.button_inc_padding).performClick();
        // Both changes enlarge the text area per line, so repagination must give more pages than
        // the baseline.
        waitFor(a, "reflow", () -> page(a).getTotalPageNum() > pages);
        // This icon switches the night theme, which is checked in both the preferences and the
        // settings object below.
        menu.findViewById(R.id.float_mode_icon).performClick();
        android.content.SharedPreferences prefs = a.getSharedPreferences("read_setting", 0);
        // One click raises the level by one, capped at 11. For example, 7 becomes 8, while 11
        // stays 11.
        assertEquals(Math.min(font + 1, 11), prefs.getInt("font_size_level", -1));
        assertEquals(4, prefs.getInt("font_padding_level", -1));
        assertTrue(prefs.getBoolean("night_theme", false));
        assertTrue(settings.isNightTheme());
    }

    @Test
    public void siteModeSwitchesSource() throws Exception {
        com.bratalia.modal.Book.BookAttribute attr = new com.bratalia.modal.Book.BookAttribute();
        attr.name = "海上灯塔";
        com.utils.CacheStore.getInstance().put("BookAttributeTemp", attr.toJsonDate());
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        WapContentActivity.startReaderWithSource(host, "1003", "100301", true, "http://www.novel-site.example/1/1003/");
        WapContentActivity a = Robolectric.buildActivity(WapContentActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        waitFor(a, "chapter 1", () -> text(page(a)) != null && text(page(a)).contains("守塔人"));
        a.findViewById(R.id.view_wap).findViewById(R.id.button_change_source).performClick();
        waitFor(a, "source list", () -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.bratalia.view.SourceListDialog
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Typed depth-first search (the find at the end of this class) for the first list view in
        // the dialog's view tree.
        android.widget.ListView list = find(d.getWindow().getDecorView(), android.widget.ListView.class);
        assertEquals(4, com.bratalia.AppGlobals.userInfo.getChapterList().size());
        int other = -1;
        // Keeps the last row whose source id differs from the one being read. Null items are
        // skipped.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object src = list.getAdapter().getItem(i);
            if (src != null && !"100301".equals(((com.bratalia.view.SourceListDialog.BookSource) src).getSid())) other = i;
        }
        // The index must be above 0, so the other source is not the first row.
        assertTrue("a second source is offered", other > 0);
        // No row view is passed; the listener gets only the position and the id.
        list.performItemClick(null, other, list.getAdapter().getItemId(other));
        // Switching source asks for confirmation, and this confirms it.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();
        // the mobile site lags one chapter behind on an unfinished book
        waitFor(a, "the other source's list", () -> com.bratalia.AppGlobals.userInfo.getChapterList().size() == 3
                && text(page(a)) != null && text(page(a)).contains("nr1") && text(page(a)).contains("守塔人"));
        // The chapter list now belongs to the other source id.
        assertEquals("100302", com.bratalia.AppGlobals.userInfo.getChapterList().getSid());
    }

    @Test
    public void siteModePageFailingItsRuleOffersOriginalPage() throws Exception {
        // book 1003 is read with transcoding on
        com.bratalia.modal.Book.BookAttribute attr = new com.bratalia.modal.Book.BookAttribute();
        attr.name = "海上灯塔";
        com.utils.CacheStore.getInstance().put("BookAttributeTemp", attr.toJsonDate());
        // Resets the book to chapter 1 with transcoding off; the next line then turns transcoding
        // on for this test.
        ReaderPanelsTest.rewind("1003");
        BookshelfController.getInstance().getReadRecord("1003").updateIsAutoTrans(true);
        android.app.Activity host = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        WapContentActivity.startReaderWithSource(host, "1003", "100301", true, "http://www.novel-site.example/1/1003/");
        WapContentActivity a = Robolectric.buildActivity(WapContentActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // Text with no "<div" shows that chapter 1 opened transcoded.
        waitFor(a, "chapter 1", () -> text(page(a)) != null && text(page(a)).contains("守塔人") && !text(page(a)).contains("<div"));
        // The bottomBar field holds the error page view. Its action buttons are the children of
        // child 1 of its first child.
        com.bratalia.widget.ErrorPageView error = (com.bratalia.widget.ErrorPageView) ReaderPanelsTest.field(a, WapContentActivity.class, "bottomBar");
        ViewGroup actions = (ViewGroup) ((ViewGroup) error.getChildAt(0)).getChildAt(1);
        // the short leave note is under the site rule's minimum length: change source or the original page
        tap((android.view.View) page(a), 0.5f, 0.5f);
        // In transcoded reading, the toolbar is the dialog held in transReaderView, not the
        // view_wap bar.
        android.app.Dialog bar = (android.app.Dialog) ReaderPanelsTest.field(a, WapContentActivity.class, "transReaderView");
        waitFor(a, "toolbar", bar::isShowing);
        bar.findViewById(R.id.button_chapter_list).performClick();
        WapChapterListPopupWindow popup = (WapChapterListPopupWindow) ReaderPanelsTest.field(a, WapContentActivity.class, "chapterListPopup");
        ReaderPanelsTest.clickRow(a, popup.getContentView().findViewById(R.id.listView_chapter), "第四章 请假");
        waitFor(a, "error page", () -> error.getVisibility() == android.view.View.VISIBLE);
        assertEquals(2, actions.getChildCount());
        // The second action is tagged 4, and a click on it opens the site's original page.
        assertEquals(4, actions.getChildAt(1).getTag());
        actions.getChildAt(1).performClick();
        waitFor(a, "original page", () -> text(page(a)) != null && text(page(a)).contains("今天停更") && error.getVisibility() != android.view.View.VISIBLE);
        assertTrue(page(a) instanceof com.bratalia.view.WebReadView);
        // The site's raw markup is shown, not the text extracted by the rule.
        assertTrue("the site's own page", text(page(a)).contains("<div id=\"nr1\">"));
    }

    /**
     * Depth-first, in pre-order, starting with the root itself. Returns the first view of the
     * type, or null if there is none.
     */
    static <T> T find(android.view.View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }
}

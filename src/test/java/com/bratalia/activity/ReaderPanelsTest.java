/*
 * Tests the reader's panels, reached from its menu or bar: the chapter lists, the end page with
 * its sources, the source switch, the error page, the brightness and rotation controls, custom
 * colours, and the page-animation choice. The helpers open a book in server or site mode from
 * chapter 1 and open the menu with a centre tap. Private fields of the activities are read by
 * reflection. Shelf records persist between tests, so each opener calls rewind before launching.
 */
package com.bratalia.activity;

import static com.bratalia.activity.ReaderJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bratalia.AppGlobals;
import com.bratalia.R;
import com.bratalia.TestServer;
import com.bratalia.activity.readview.EndPage;
import com.bratalia.control.BookshelfController;
import com.bratalia.modal.Book;
import com.bratalia.modal.DBReadRecord;
import com.bratalia.settings.ReadSettings;
import com.bratalia.view.SourceListDialog;
import com.bratalia.view.SourceListDialog.BookSource;
import com.utils.config.UrlConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The reader's panels, reached from its menu: chapter lists, the end page, the error page,
 * custom colours and the page-animation setting.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderPanelsTest {

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        freshReaderSettings();
    }

    /**
     * c must be the class that declares the field, since getDeclaredField does not search
     * superclasses. Any reflection failure becomes an AssertionError.
     */
    static Object field(Object o, Class<?> c, String name) {
        try {
            java.lang.reflect.Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Robolectric keeps the shelf store between tests: each test starts its book at chapter 1. */
    static void rewind(String bookId) {
        DBReadRecord r = BookshelfController.getInstance().getReadRecord(bookId);
        // Sets the chapter to index 0 with empty strings for the other two values, and keeps the
        // record's site.
        r.updateChapter(0, "", "", r.getSite());
        r.updatePage(0);
        // Transcoding is turned off, so a test that wants it must turn it on after the rewind.
        r.updateIsAutoTrans(false);
    }

    /**
     * Returns the controller rather than the activity, so callers such as chooseAnimation can
     * pause and resume the reader.
     */
    static ActivityController<ContentActivity> launchServerMode(String bookId, String firstText) throws Exception {
        BookshelfController.getInstance().addToShelf(bookId);
        rewind(bookId);
        BookshelfController.getInstance().getReadRecord(bookId).updateReadMode(0);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ContentActivity.launch(host, bookId);
        // setup() runs the activity through create, start and resume.
        ActivityController<ContentActivity> c = Robolectric.buildActivity(ContentActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        waitFor(c.get(), "first chapter", () -> text(page(c.get())) != null && text(page(c.get())).contains(firstText));
        return c;
    }

    static ContentActivity openServerMode(String bookId, String firstText) throws Exception {
        return launchServerMode(bookId, firstText).get();
    }

    /** Site mode from the intro page's source row for the desktop site. */
    static WapContentActivity openSiteMode(String bookId, String name, String firstText) throws Exception {
        Book.BookAttribute attr = new Book.BookAttribute();
        attr.name = name;
        com.utils.CacheStore.getInstance().put("BookAttributeTemp", attr.toJsonDate());
        rewind(bookId);
        // last read on the site (a book last read in server mode opens transcoded)
        BookshelfController.getInstance().getReadRecord(bookId).updateReadMode(1);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The source id is the book id with "01" appended. For example, "1002" gives "100201".
        WapContentActivity.startReaderWithSource(host, bookId, bookId + "01", true, "http://www.novel-site.example/1/" + bookId + "/");
        WapContentActivity a = Robolectric.buildActivity(WapContentActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        waitFor(a, "chapter 1", () -> text(page(a)) != null && text(page(a)).contains(firstText));
        return a;
    }

    /** A tap in the middle of the page opens the menu. */
    static Dialog menu(ContentActivity a) throws Exception {
        tap((View) page(a), 0.5f, 0.5f);
        // The menu is read from the readerMenu field rather than as the latest dialog, so another
        // dialog shown later does not get in the way.
        Dialog menu = (Dialog) field(a, ContentActivity.class, "readerMenu");
        waitFor(a, "menu", () -> menu.findViewById(R.id.layout_bottom_actionbar).getVisibility() == View.VISIBLE);
        return menu;
    }

    /**
     * Compares the title of the chapter at the record's current index with the shown text. Returns
     * false when either is missing.
     */
    static boolean showsReadingChapter(Activity a) {
        Book.ChapterMeta c = AppGlobals.userInfo.getChapterList()
                .getChapter(AppGlobals.userInfo.getReadRecord().getCidx());
        return c != null && text(page(a)) != null && text(page(a)).contains(c.title);
    }

    static void clickRow(Activity a, ListView list, String title) throws Exception {
        // The adapter fills asynchronously, so the row is waited for before its index is used.
        waitFor(a, "row " + title, () -> row(list, title) >= 0);
        int i = row(list, title);
        list.performItemClick(null, i, list.getAdapter().getItemId(i));
    }

    static int row(ListView list, String title) {
        // Returns -1 with no adapter. Only ChapterMeta items are compared, so any other rows never
        // match.
        if (list.getAdapter() == null) return -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object o = list.getAdapter().getItem(i);
            if (o instanceof Book.ChapterMeta && title.equals(((Book.ChapterMeta) o).title)) return i;
        }
        return -1;
    }

    @Test
    public void serverModeChapterListJumpsAndEndPageOffersSources() throws Exception {
        ContentActivity a = openServerMode("1001", "会说话的石头");
        menu(a).findViewById(R.id.button_chapter_list).performClick();
        ChapterListPopupWindow popup = (ChapterListPopupWindow) field(a, ContentActivity.class, "chapterListPopup");
        assertTrue(popup.isShowing());
        ListView list = popup.getContentView().findViewById(R.id.listView_chapter);
        clickRow(a, list, "第四章 藏经楼");
        // Choosing a row closes the popup before the chapter loads.
        assertFalse(popup.isShowing());
        waitFor(a, "chapter 4", () -> text(page(a)) != null && text(page(a)).contains("藏经楼"));
        // past the last page of the last chapter the end page opens with the book's other sources
        menu(a).findViewById(R.id.button_next_chapter).performClick();
        EndPage end = a.findViewById(R.id.end_page);
        DrawerLayout drawer = a.findViewById(R.id.layout_parent);
        // Both must hold: the drawer is open and the end page's source list has been filled.
        waitFor(a, "end page sources", () -> drawer.isDrawerOpen(Gravity.RIGHT)
                && field(end, EndPage.class, "sourceList") != null);
        // a tap on another source, confirmed, reloads the book from it and closes the end page
        java.util.List<?> sources = (java.util.List<?>) field(end, EndPage.class, "sourceList");
        String sid = AppGlobals.userInfo.getBookMeta().getSiteBookId();
        int other = -1;
        // Keeps the last source whose id differs from the current site book id.
        for (int i = 0; i < sources.size(); i++) {
            if (!sid.equals(((BookSource) sources.get(i)).getSid())) other = i;
        }
        assertTrue("another source is offered", other >= 0);
        String otherSid = ((BookSource) sources.get(other)).getSid();
        ((ViewGroup) end.findViewById(R.id.expandable_text)).getChildAt(other).performClick();
        // Idling shows the confirmation dialog before it is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();
        // the new source's list, at the reading chapter (the mobile site lags a chapter behind)
        waitFor(a, "other source", () -> otherSid.equals(AppGlobals.userInfo.getBookMeta().getSiteBookId())
                && showsReadingChapter(a));
        // After the switch, the drawer with the end page must close.
        waitFor(a, "end page closed", () -> !drawer.isDrawerOpen(Gravity.RIGHT));
        // the bookshelf button opens the shelf and leaves the reader
        // the community button opens the book's reviews
        end.findViewById(R.id.btn_community).performClick();
        Intent reviews = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), reviews.getComponent().getClassName());
        // The reviews address must equal the configured template formatted with the book id.
        assertEquals(UrlConfigManager.getInstance().formatUrl("BOOKREVIEW_SORTTOP_URL", "1001"), reviews.getStringExtra("url"));
        end.findViewById(R.id.btn_bookshelf).performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // Leaving for the shelf also finishes the reader.
        assertTrue(a.isFinishing());
    }

    @Test
    public void topBarMenuShareOpensTheChooser() throws Exception {
        ContentActivity a = openServerMode("1002", "面馆");
        menu(a).findViewById(R.id.btn_menu_actionbar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the third entry (index 4: items alternate with dividers) shares the app
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.layout_items)).getChildAt(4).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The chooser is started from the application context, so it is read from the
        // application's shadow, not the activity's.
        Intent chooser = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull("share reached the system chooser", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    }

    @Test
    public void serverModeSwitchesSourceFromMenu() throws Exception {
        ContentActivity a = openServerMode("1003", "守塔人");
        String sid = AppGlobals.userInfo.getBookMeta().getSiteBookId();
        // The source id and chapter count before the switch are kept for the checks at the end.
        int count = AppGlobals.userInfo.getChapterList().size();
        menu(a).findViewById(R.id.button_change_source).performClick();
        waitFor(a, "source list", () -> ShadowDialog.getLatestDialog() instanceof SourceListDialog
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = find(d.getWindow().getDecorView(), ListView.class);
        int other = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object src = list.getAdapter().getItem(i);
            if (src != null && !sid.equals(((BookSource) src).getSid())) other = i;
        }
        // Here index 0 is allowed, unlike the similar test in ReaderJobsTest.
        assertTrue("a second source is offered", other >= 0);
        String otherSid = ((BookSource) list.getAdapter().getItem(other)).getSid();
        list.performItemClick(null, other, list.getAdapter().getItemId(other));
        shadowOf(Looper.getMainLooper()).idle();
        // A confirmation is clicked only if a new dialog replaced the source list as the latest
        // dialog.
        if (ShadowDialog.getLatestDialog() != d) ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();
        waitFor(a, "the other source's list", () -> otherSid.equals(AppGlobals.userInfo.getBookMeta().getSiteBookId())
                && text(page(a)) != null && text(page(a)).contains("守塔人"));
        // The two sources' lists differ in length, so an unchanged count would mean the switch did
        // not happen.
        assertNotEquals(count, AppGlobals.userInfo.getChapterList().size());
    }

    /**
     * Sets a connected mobile network or clears the active network, then broadcasts the
     * connectivity change. Idling lets the receivers run before the caller goes on.
     */
    private static void setNetwork(boolean on) {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(on
                ? org.robolectric.shadows.ShadowNetworkInfo.newInstance(android.net.NetworkInfo.DetailedState.CONNECTED,
                        android.net.ConnectivityManager.TYPE_MOBILE, 0, true, android.net.NetworkInfo.State.CONNECTED) : null);
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void siteModeErrorPageRefreshesAndChangesSource() throws Exception {
        WapContentActivity a = openSiteMode("1001", "青石山下", "会说话的石头");
        View wap = a.findViewById(R.id.view_wap);
        com.bratalia.widget.ErrorPageView error = (com.bratalia.widget.ErrorPageView) field(a, WapContentActivity.class, "bottomBar");
        ViewGroup actions = (ViewGroup) ((ViewGroup) error.getChildAt(0)).getChildAt(1);
        // The finally block turns the network back on even when an assertion fails mid-test.
        try {
            // the next two chapters are prefetched: chapter 4, chosen off-line from the list, fails
            setNetwork(false);
            wap.findViewById(R.id.button_chapter_list).performClick();
            WapChapterListPopupWindow popup = (WapChapterListPopupWindow) field(a, WapContentActivity.class, "chapterListPopup");
            clickRow(a, popup.getContentView().findViewById(R.id.listView_chapter), "第四章 藏经楼");
            waitFor(a, "error page", () -> error.getVisibility() == View.VISIBLE);
            // The error page offers two actions: child 0 refreshes and child 1 changes the source.
            assertEquals(2, actions.getChildCount());
            setNetwork(true);
            actions.getChildAt(1).performClick(); // change source
            waitFor(a, "source list", () -> ShadowDialog.getLatestDialog() instanceof SourceListDialog
                    && ShadowDialog.getLatestDialog().isShowing());
            // The source list is dismissed without a choice, so the refresh below reloads the same
            // source.
            ShadowDialog.getLatestDialog().dismiss();
            actions.getChildAt(0).performClick(); // refresh
            // With the network back on, the refresh must load chapter 4 and hide the error page.
            waitFor(a, "chapter 4", () -> text(page(a)) != null && text(page(a)).contains("藏经楼") && error.getVisibility() != View.VISIBLE);
        } finally {
            setNetwork(true);
        }
    }

    @Test
    public void offlineCopyEndsWithUpdateModeDialog() throws Exception {
        // The main service is created and given a start command before the reader opens, so it
        // exists when the download is requested.
        Robolectric.buildService(com.bratalia.service.MainService.class).create().startCommand(0, 1);
        // A mobile network is set; that is why the download asks for confirmation below.
        setNetwork(true);
        ContentActivity first = openServerMode("1004", "船票");
        Dialog m = menu(first);
        m.findViewById(R.id.btn_download).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        m.findViewById(R.id.button_download_all).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick(); // on mobile data the app asks first
        // The copy is done once the shelf record turns to local mode.
        waitFor(first, "offline copy", () -> BookshelfController.getInstance().getReadRecord("1004").isLocalMode());
        // The first reader is finished before the book is opened again from the shelf.
        first.finish();
        // opened again, the book reads from its offline copy
        ContentActivity a = openServerMode("1004", "船票");
        menu(a).findViewById(R.id.button_chapter_list).performClick();
        ChapterListPopupWindow popup = (ChapterListPopupWindow) field(a, ContentActivity.class, "chapterListPopup");
        clickRow(a, popup.getContentView().findViewById(R.id.listView_chapter), "第四章 停运");
        waitFor(a, "chapter 4", () -> text(page(a)) != null && text(page(a)).contains("停运"));
        // Chapter 4 is the last, so "next chapter" opens the dialog that offers to leave the
        // offline copy.
        menu(a).findViewById(R.id.button_next_chapter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertTrue(((android.widget.TextView) ask.findViewById(R.id.message)).getText().toString().contains("追新模式"));
        ask.findViewById(R.id.recharge_finish).performClick();
        // Confirming clears local mode straight away, before the chapter reloads online.
        assertFalse(BookshelfController.getInstance().getReadRecord("1004").isLocalMode());
        waitFor(a, "reading online", () -> text(page(a)) != null && text(page(a)).contains("停运"));
    }

    @Test
    public void brightnessAndOrientationFromTheMenu() throws Exception {
        ContentActivity a = openServerMode("1002", "面馆");
        Dialog m = menu(a);
        m.findViewById(R.id.button_setting).performClick();
        // a drag sets the reader's own brightness (0..255 onto 0.05..1.0) and leaves the system's
        android.widget.SeekBar bright = m.findViewById(R.id.seek_bar_brightness);
        // The listener is called directly, with fromUser set to true, as a drag would call it.
        shadowOf(bright).getOnSeekBarChangeListener().onProgressChanged(bright, 128, true);
        // Worked example: 0.05 + 128 / 255 × 0.95 ≈ 0.527.
        assertEquals(0.05f + 128 / 255f * 0.95f, a.getWindow().getAttributes().screenBrightness, 0.001f);
        assertFalse(m.findViewById(R.id.button_system_brightness).isSelected());
        assertEquals(128, a.getSharedPreferences("read_setting", 0).getInt("brightness", -1));
        m.findViewById(R.id.button_system_brightness).performClick();
        // -1 tells the window to follow the system brightness.
        assertEquals(-1f, a.getWindow().getAttributes().screenBrightness, 0f);
        assertTrue(a.getSharedPreferences("read_setting", 0).getBoolean("system_brightness", false));
        // with the system's auto-rotate off, the button turns the reader to landscape and back
        m.findViewById(R.id.button_rotation).performClick();
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.getRequestedOrientation());
        assertFalse(a.getSharedPreferences("read_setting", 0).getBoolean("key_is_portrait", true));
        m.findViewById(R.id.button_rotation).performClick();
        assertEquals(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.getRequestedOrientation());
    }

    @Test
    public void customBackgroundIsSavedAndApplied() throws Exception {
        ContentActivity a = openServerMode("1001", "会说话的石头");
        Dialog m = menu(a);
        m.findViewById(R.id.button_setting).performClick();
        m.findViewById(R.id.read_mode_theme).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // no custom colours yet: the app asks to set them up first
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();
        // The custom-colour screen is started for a result, which the reader applies when it
        // returns.
        Intent intent = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(CustomReaderBgActivity.class.getName(), intent.getComponent().getClassName());
        CustomReaderBgActivity bg = Robolectric.buildActivity(CustomReaderBgActivity.class, intent).setup().get();
        bg.findViewById(R.id.ll_step_2).performClick();
        ((android.widget.SeekBar) bg.findViewById(R.id.sb_color)).setProgress(30);
        bg.findViewById(R.id.ll_step_3).performClick();
        ((android.widget.SeekBar) bg.findViewById(R.id.sb_saturation)).setProgress(90);
        bg.findViewById(R.id.tv_save).performClick();
        waitFor(bg, "saved", bg::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(bg).getResultCode());
        // The saved string's first and last fields are the two progress values set above, 30 and
        // 90.
        assertEquals("30,190,76,180,90", a.getSharedPreferences("read_setting", 0).getString("key_custom_progress", ""));
        // Robolectric does not deliver results by itself, so the OK result is handed to the reader
        // here.
        shadowOf(a).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(ReadSettings.ReadMode.CUSTOM, ReadSettings.getInstance().getReadMode());
        assertEquals(ReadSettings.ReadMode.CUSTOM.ordinal(), a.getSharedPreferences("read_setting", 0).getInt("read_mode", -1));
    }

    /** The reader's settings screen, its page-animation row, the option at index, then back to the reader. */
    static void chooseAnimation(ActivityController<ContentActivity> c, Dialog m, int index) throws Exception {
        m.findViewById(R.id.button_setting).performClick();
        m.findViewById(R.id.button_read_setting).performClick();
        Intent intent = shadowOf(c.get()).getNextStartedActivity();
        // The reader is paused while the settings screen is open. Resuming it afterwards applies
        // the new animation.
        c.pause();
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        s.findViewById(R.id.layout_page_animation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog choice = ShadowDialog.getLatestDialog();
        ((ViewGroup) choice.findViewById(R.id.layout_items)).getChildAt(index).performClick();
        s.finish();
        c.resume();
        // The chosen animation replaces the page view, so the wait is for the new view to be laid
        // out before it is tapped.
        waitFor(c.get(), "new page view laid out", () -> ((View) page(c.get())).getWidth() > 0);
    }

    @Test
    public void pageAnimationSettingChoosesPageView() throws Exception {
        ActivityController<ContentActivity> c = launchServerMode("1001", "会说话的石头");
        ContentActivity a = c.get();
        chooseAnimation(c, menu(a), 3); // none
        // Index 3, "none", gives ReadPageView2.
        assertTrue(page(a) instanceof com.bratalia.view.ReadPageView2);
        tap((View) page(a), 0.9f, 0.5f);
        waitFor(a, "chapter 2", () -> text(page(a)) != null && text(page(a)).contains("山门"));
        chooseAnimation(c, menu(a), 2); // up and down
        assertTrue(page(a) instanceof com.bratalia.view.VerticalReadView);
        // After the switch the vertical view must show the same chapter 2 again.
        waitFor(a, "chapter 2 scrolled", () -> text(page(a)) != null && text(page(a)).contains("山门"));
        chooseAnimation(c, menu(a), 1); // curl
        assertTrue(page(a) instanceof com.bratalia.view.PageView);
        tap((View) page(a), 0.9f, 0.5f);
        waitFor(a, "chapter 3", () -> text(page(a)) != null && text(page(a)).contains("一炷香"));
        // Only the last choice, index 1, remains in the preferences.
        assertEquals(1, a.getSharedPreferences("read_setting", 0).getInt("key_animation_type", -1));
    }

    @Test
    public void siteModeChapterListJumps() throws Exception {
        WapContentActivity a = openSiteMode("1002", "城南旧巷", "面馆");
        a.findViewById(R.id.view_wap).findViewById(R.id.button_chapter_list).performClick();
        WapChapterListPopupWindow popup = (WapChapterListPopupWindow) field(a, WapContentActivity.class, "chapterListPopup");
        assertTrue(popup.isShowing());
        ListView list = popup.getContentView().findViewById(R.id.listView_chapter);
        clickRow(a, list, "第三章 巷口");
        // The chapter is found by a word from its text, not by its title.
        waitFor(a, "chapter 3", () -> text(page(a)) != null && text(page(a)).contains("路灯"));
        // past the last chapter the end page slides in
        a.findViewById(R.id.view_wap).findViewById(R.id.button_next_chapter).performClick();
        DrawerLayout drawer = a.findViewById(R.id.layout_parent);
        // The end page is the drawer on the END side.
        waitFor(a, "end page", () -> drawer.isDrawerOpen(Gravity.END));
    }

    @Test
    public void siteWithoutPageRuleReadsAsWebPage() throws Exception {
        // read.novel-site.example carries the www pages, but trans_rule.json has no rule for it
        Book.BookAttribute attr = new Book.BookAttribute();
        attr.name = "海上灯塔";
        com.utils.CacheStore.getInstance().put("BookAttributeTemp", attr.toJsonDate());
        rewind("1003");
        BookshelfController.getInstance().getReadRecord("1003").updateReadMode(0); // would open transcoded
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WapContentActivity.startReaderWithSource(host, "1003", "100309", true, "http://read.novel-site.example/1/1003/");
        WapContentActivity a = Robolectric.buildActivity(WapContentActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        // the chapter opens as the site's own page, not as the error page
        waitFor(a, "chapter 1", () -> text(page(a)) != null && text(page(a)).contains("守了四十年"));
        assertTrue(page(a) instanceof com.bratalia.view.WebReadView);
        assertTrue(text(page(a)).contains("<div id=\"content\">"));
        // The catalog's chapter addresses stay on the same host as the one passed at launch.
        assertTrue(AppGlobals.userInfo.getChapterList().getChapter(1).url.startsWith("http://read.novel-site.example/1/1003/"));
        // The error page (bottomBar) must stay hidden.
        assertNotEquals(View.VISIBLE, ((View) field(a, WapContentActivity.class, "bottomBar")).getVisibility());
        // the transcode button only says the site is not supported
        a.findViewById(R.id.btn_back_actionbar).performClick();
        // The transcode button shows only the "not supported" toast and leaves the page view
        // unchanged.
        assertEquals(a.getString(R.string.err_no_trans_not_support), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertTrue(page(a) instanceof com.bratalia.view.WebReadView);
    }
}

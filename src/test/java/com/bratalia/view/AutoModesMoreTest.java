/*
 * Drives read-aloud and auto-scroll through the menus of the site-mode reader and the local-file
 * reader, and checks the idle timer's wake lock, all under Robolectric. setUp routes binds of
 * TtsServer to a locally created instance and resets guide flags held in singletons, so no overlay
 * catches the taps. The helpers find the reader's page view by reflection, open a menu and click a
 * button in it, hand back the shadowed speech engine after reporting it ready, and press Back. The
 * current mode is judged by the runtime class of that page view: PageView for normal reading,
 * ReadPageView for auto-scroll, AutoSpeekPageView for read-aloud. Waiting reuses
 * AutoReadTest.waitFor.
 */
package com.bratalia.view;

import static org.junit.Assert.*;
import static com.bratalia.view.AutoReadTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;

import com.bratalia.R;
import com.bratalia.TestServer;
import com.bratalia.activity.WapContentActivity;
import com.bratalia.control.DisposableResStore;
import com.bratalia.localreader.LocalBookReaderActivity;
import com.bratalia.settings.ReadSettings;
import com.bratalia.tts.TtsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

/** Read-aloud and auto-scroll from the site-mode and local readers' menus; idle screen-off timer. */
@RunWith(RobolectricTestRunner.class)
public class AutoModesMoreTest {

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        TtsServer server = Robolectric.buildService(TtsServer.class).create().get();
        // When the reader binds the TtsServer component, it receives the binder of the service
        // built just above, so no real service start is needed.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TtsServer.class), server.onBind(null));
        // These settings live in singletons that outlive a test, so each one is set here whatever
        // an earlier test left behind.
        ReadSettings.getInstance().setShowReadGuide(false);
        DisposableResStore.getInstance().markShown(DisposableResStore.flagBit6); // site-mode guide seen
        // 20 is the speed AutoReadTest reaches after two presses of accelerate from 19, where a
        // page is revealed in about a second and a half, so scrolling through the short book fits
        // inside waitFor's 20 s limit.
        ReadSettings.getInstance().setRefreshSpeed(20);
    }

    private static ReadPage page(Activity a) {
        // Reads the private field pageView, which both reader activities must declare; the mode
        // switches replace the object stored there, so it is read again on every call.
        return ReflectionHelpers.getField(a, "pageView");
    }

    private static String text(Activity a) {
        ReadPage p = page(a);
        // Returns "" when there is no page view or no chapter yet, so a waitFor condition built on
        // contains stays false instead of throwing.
        return p == null || p.getCurChapter() == null ? "" : p.getCurChapter().content.toString();
    }

    private static TextToSpeech engine() throws InterruptedException {
        // The engine is created only after the page view has bound the service, so the test waits
        // for the shadow to record an instance.
        waitFor("engine", () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Reporting SUCCESS to the init listener is what lets the page view start queuing
        // paragraphs.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    private static void back(Activity a) {
        // Only a key-down is sent; the reader acts on Back there, and the idle below runs whatever
        // that posts.
        a.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The site-mode reader's menu: tap in the middle, the top bar slides in after 150 ms. */
    private static void siteMenu(WapContentActivity a, int id) {
        a.onMenuAction(ReadPage.MenuRequestListener.MenuAction.Menu);
        // 300 ms of looper time covers the 150 ms slide-in with margin.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View button = ShadowDialog.getLatestDialog().findViewById(id);
        // The button's parent is the top bar; checking that it is visible makes sure the click
        // lands on a shown bar.
        assertEquals(View.VISIBLE, ((View) button.getParent()).getVisibility());
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void siteModeReaderReadsAloudAndScrolls() throws Exception {
        com.bratalia.modal.Book.BookAttribute attr = new com.bratalia.modal.Book.BookAttribute();
        attr.name = "城南旧巷"; // what the intro page caches for the reader
        // Only the name is set; the JSON goes in under the key the reader reads its book
        // attributes from.
        com.utils.CacheStore.getInstance().put("BookAttributeTemp", attr.toJsonDate());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        WapContentActivity.startReaderWithSource(host, "1002", "100201", true, "http://www.novel-site.example/1/1002/");
        // The host only records the intent built by startReaderWithSource; the reader is then
        // built from that intent so it runs its full lifecycle.
        WapContentActivity a = Robolectric.buildActivity(WapContentActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        waitFor("chapter 1", () -> text(a).contains("面馆"));
        // the auto modes live in the transcoded reader's menu
        a.findViewById(R.id.view_wap).findViewById(R.id.btn_back_actionbar).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming the dialog switches to the transcoded reader that owns the auto modes.
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();
        // Checking for "<div" ensures the chapter holds converted text and not raw page markup.
        waitFor("text of chapter 1", () -> page(a) instanceof PageView && text(a).contains("汤还是原来的味道") && !text(a).contains("<div"));

        siteMenu(a, R.id.btn_auto_refresh);
        assertTrue(page(a) instanceof ReadPageView);
        // chapter 1 is revealed over the prepared chapter 2, then chapter 2 over chapter 3
        waitFor("chapter 3 prepared", () -> text(a).contains("第三章 巷口"));
        // Chapter indices start at 0, so cidx 2 is the third chapter, whose text is now prepared
        // under the scrolling page.
        assertEquals(2, com.bratalia.AppGlobals.userInfo.getReadRecord().getCidx());
        // after the last page of the book the mode ends by itself
        waitFor("auto-scroll ended", () -> page(a) instanceof PageView);

        siteMenu(a, R.id.btn_auto_speak);
        // Read-aloud picks up at chapter 3, where auto-scroll stopped, which is why the first
        // spoken text holds that chapter's title.
        assertTrue(page(a) instanceof AutoSpeekPageView);
        TextToSpeech tts = engine();
        waitFor("chapter 3 spoken", () -> shadowOf(tts).getSpokenTextList().stream().anyMatch(s -> s.contains("路灯")));
        assertTrue(shadowOf(tts).getSpokenTextList().get(0).contains("巷口"));
        back(a);
        assertTrue(page(a) instanceof PageView);
    }

    private static Intent localBook() throws Exception {
        StringBuilder sb = new StringBuilder();
        for (int c = 1; c <= 3; c++) {
            sb.append("第").append(c).append("章 标题").append(c).append("\r\n");
            for (int l = 0; l < 40; l++) sb.append("　　第").append(c).append("章正文第").append(l).append("行，天色已晚，山路难行。\r\n");
        }
        // Always the same file, so each call overwrites the previous book.
        File f = new File(Environment.getExternalStorageDirectory(), "auto.txt");
        java.nio.file.Files.write(f.toPath(), sb.toString().getBytes("UTF-8"));
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(f), "text/plain");
    }

    private static ActivityController<LocalBookReaderActivity> openLocal() throws Exception {
        ActivityController<LocalBookReaderActivity> c = Robolectric.buildActivity(LocalBookReaderActivity.class, localBook()).setup();
        // More than one page is required so auto-scroll has a next page to reveal.
        waitFor("chapter shown", () -> page(c.get()).getCurChapter() != null && page(c.get()).getTotalPageNum() > 1);
        return c;
    }

    private static void localMenu(LocalBookReaderActivity a, int id) {
        a.onMenuAction(ReadPage.MenuRequestListener.MenuAction.Menu);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void localReaderReadsAloudAndScrolls() throws Exception {
        LocalBookReaderActivity a = openLocal().get();
        localMenu(a, R.id.btn_auto_speak);
        assertTrue(page(a) instanceof AutoSpeekPageView);
        TextToSpeech tts = engine();
        waitFor("three paragraphs", () -> shadowOf(tts).getSpokenTextList().size() >= 3);
        assertTrue(shadowOf(tts).getSpokenTextList().get(0).contains("第1章 标题1"));
        assertTrue(shadowOf(tts).getSpokenTextList().get(1).contains("第1章正文第0行"));
        back(a);
        assertFalse(page(a) instanceof AutoSpeekPageView);

        localMenu(a, R.id.btn_auto_refresh);
        assertTrue(page(a) instanceof ReadPageView);
        // The page index reached when scrolling starts; it must grow as the next page is revealed.
        int first = page(a).getCurPageIdx();
        waitFor("next page revealed", () -> page(a).getCurPageIdx() > first);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void idleTimerLetsTheScreenGoOffAfterTheSetMinutes() throws Exception {
        Application app = RuntimeEnvironment.getApplication(); // the wake lock needs its permission
        assertTrue(Arrays.asList(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS)
                .requestedPermissions).contains("android.permission.WAKE_LOCK"));
        ReadSettings.getInstance().setScreenOffMinutes(1);
        ActivityController<LocalBookReaderActivity> c = openLocal();
        LocalBookReaderActivity a = c.get();
        // Reaches into the activity's idleTimer field and then into that object's wakeLock field.
        PowerManager.WakeLock lock = ReflectionHelpers.getField(ReflectionHelpers.getField(a, "idleTimer"), "wakeLock");
        assertTrue(lock.isHeld());
        // Timeline with a one-minute timeout: 50 s held; the key resets the count; 50 s more is
        // still only 50 s since the reset; another 15 s brings it to 65 s, past 60, so the lock is
        // released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertTrue(lock.isHeld());
        // a page turned with the volume key starts the minute again
        assertTrue(a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        assertTrue(lock.isHeld());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertFalse("released a minute after the last activity", lock.isHeld());

        ReadSettings.getInstance().setScreenOffMinutes(0); // always on
        // The key-up counts as activity under the new setting and takes the lock again after the
        // release above, and with 0 minutes nothing releases it, even after 10 minutes.
        a.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertTrue(lock.isHeld());
        // Pausing the activity must release the lock whatever the setting.
        c.pause();
        assertFalse("not kept on in the background", lock.isHeld());
    }
}

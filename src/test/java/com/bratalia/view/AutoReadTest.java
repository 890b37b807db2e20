/*
 * Runs read-aloud and auto-scroll in the server-mode reader. openReader puts book "1004" on the
 * shelf with its read record at the first page of chapter 1, binds TtsServer locally and launches
 * ContentActivity from a plain host, waiting until chapter 1 is shown. The mode is judged by the
 * class of the first child of view_reader. One test checks paragraph order across a chapter turn,
 * one checks pauses for a phone call and for the settings dialog, and one checks scrolling speed
 * and the chapter turn. waitFor is static and is also used by AutoModesMoreTest.
 */
package com.bratalia.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.bratalia.R;
import com.bratalia.TestServer;
import com.bratalia.activity.ContentActivity;
import com.bratalia.control.BookshelfController;
import com.bratalia.modal.DBReadRecord;
import com.bratalia.net.ChapterPaginator;
import com.bratalia.settings.ReadSettings;
import com.bratalia.tts.TtsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Read-aloud and auto-scroll, entered from the server-mode reader's menu. */
@RunWith(RobolectricTestRunner.class)
public class AutoReadTest {
    /**
     * Rebuilt before each test by openReader.
     */
    private ContentActivity reader;

    @Before
    public void openReader() throws Exception {
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // the host runs TtsServer when the page view binds it
        TtsServer server = Robolectric.buildService(TtsServer.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, TtsServer.class), server.onBind(null));
        BookshelfController.getInstance().addToShelf("1004");
        // The saved record is reset to chapter index 0 (id "1") and page 0, so every test starts
        // on the first page of chapter 1 whatever earlier tests saved.
        DBReadRecord record = BookshelfController.getInstance().getReadRecord("1004");
        record.updateReadMode(0);
        record.updateChapter(0, "1", "第一章 一张船票", record.getSite());
        record.updatePage(0);
        // the first-open guide overlay (Back closes it first) was seen before: the settings
        // singleton outlives a test, so its state is set here whatever ran before
        ReadSettings.getInstance().setShowReadGuide(false);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ContentActivity.launch(host, "1004");
        // Built from the intent launch recorded on the host, so the reader runs its full lifecycle
        // with the book id that launch put in.
        reader = Robolectric.buildActivity(ContentActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        waitFor("chapter 1", () -> text().contains("一张船票"));
    }

    /**
     * Each round advances the main looper 50 ms of fake time and sleeps 20 ms of real time, which
     * lets work outside the looper move on; the 20 s limit is on the real clock. For example, a
     * condition met after 30 rounds has used 1.5 s of looper time and about 0.6 s of real time.
     */
    static void waitFor(String what, BooleanSupplier cond) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private ReadPage page() {
        // Assumes the page view is the first child of view_reader; the cast fails if that child is
        // not a ReadPage.
        return (ReadPage) ((ViewGroup) reader.findViewById(R.id.view_reader)).getChildAt(0);
    }

    private String text() {
        ChapterPaginator.ParsedChapter c = page().getCurChapter();
        return c == null ? "" : c.content.toString();
    }

    private static int chapterIndex() {
        // Reads the persisted record rather than the view; the index starts at 0.
        return BookshelfController.getInstance().getReadRecord("1004").getCidx();
    }

    private void menuButton(int id) {
        reader.onMenuAction(ReadPage.MenuRequestListener.MenuAction.Menu);
        // A plain idle is enough here because, unlike in the site-mode reader, no delay is needed
        // before the buttons can be clicked.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapPage() {
        View v = (View) page();
        long t = SystemClock.uptimeMillis();
        // A tap at (100, 200) in the page view's coordinates: down and up with the same down time,
        // the up 50 ms later.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 200, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts read-aloud from the menu; the speech engine (shadowed) reports it is ready. */
    private TextToSpeech startReadAloud() throws Exception {
        menuButton(R.id.btn_auto_speak);
        assertTrue(page() instanceof AutoSpeekPageView);
        waitFor("engine", () -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadowed engine is told it initialised, which is what lets the first paragraph be
        // queued.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    @Test
    public void readAloudSpeaksParagraphsInOrderIntoNextChapter() throws Exception {
        TextToSpeech tts = startReadAloud();
        // chapters read before are cached, so speech can run on through the whole book within one
        // idle: the main looper is stepped a task at a time and the page read as the fifth is queued
        long deadline = System.currentTimeMillis() + 20000;
        // Checking after every single task stops the loop as soon as the fifth text is queued; an
        // idleFor of any length could speak further into the book first.
        while (shadowOf(tts).getSpokenTextList().size() < 5) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for chapter 2 spoken");
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                // When the looper has nothing due, fake time moves 5 ms and real time 5 ms, so
                // delayed tasks and work off the looper can both come in.
                Thread.sleep(5);
                ShadowSystemClock.advanceBy(Duration.ofMillis(5));
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        List<String> spoken = shadowOf(tts).getSpokenTextList();
        // Chapter 1 is spoken as four paragraphs, the title and three body paragraphs, and the
        // fifth text is chapter 2's title.
        assertTrue(spoken.get(0).contains("第一章 一张船票"));
        assertTrue(spoken.get(1).contains("故事从一张发黄的船票开始"));
        assertTrue(spoken.get(2).contains("叫陈五的纤夫"));
        assertTrue(spoken.get(3).contains("河水往北流的时候"));
        assertTrue(spoken.get(4).contains("第二章 闸官"));
        assertTrue(text().contains("第二章 闸官"));
        assertTrue(page() instanceof AutoSpeekPageView);
    }

    @Test
    public void readAloudPausesForCallsAndDialogAndExits() throws Exception {
        TextToSpeech tts = startReadAloud();
        // Right after init only the first paragraph has been queued.
        assertEquals(1, shadowOf(tts).getSpokenTextList().size());
        TelephonyManager tm = (TelephonyManager) reader.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_RINGING);
        // One second of looper time in 100 ms steps while the shadowed phone is ringing.
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("nothing more is spoken during the call", 1, shadowOf(tts).getSpokenTextList().size());
        shadowOf(tm).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // the interrupted paragraph is spoken again, then reading goes on
        waitFor("resumed", () -> shadowOf(tts).getSpokenTextList().size() >= 3);
        List<String> spoken = shadowOf(tts).getSpokenTextList();
        // The paragraph cut off by the call is queued once more, so the first two texts are equal.
        assertEquals(spoken.get(0), spoken.get(1));
        assertTrue(spoken.get(2).contains("故事从一张发黄的船票开始"));

        tapPage(); // the settings dialog pauses speech while it is open
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AutoSpeakDialog);
        // While the dialog is open the reader stays in read-aloud mode and does not go back to a
        // plain PageView.
        assertFalse(ReadPage.class.cast(page()) instanceof PageView);
        dialog.findViewById(R.id.text_view_exit).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page() instanceof PageView);
        // The count right after exit; a further second of looper time must not add to it.
        int spokenAtExit = shadowOf(tts).getSpokenTextList().size();
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("nothing is spoken after exit", spokenAtExit, shadowOf(tts).getSpokenTextList().size());
    }

    @Test
    public void autoScrollTurnsPagesAtTheChosenSpeed() throws Exception {
        // One step below 20, so the accelerate presses below can be checked against it.
        ReadSettings.getInstance().setRefreshSpeed(19);
        menuButton(R.id.btn_auto_refresh);
        assertTrue(page() instanceof ReadPageView);
        // the next page (chapter 2) is revealed line by line over the current one
        waitFor("next page prepared", () -> text().contains("闸官"));
        // volume keys do not page in an auto mode
        ReadSettings.getInstance().setUseVolumeKey(true);
        // Volume-key paging is on, yet the key is not consumed while auto-scroll runs.
        assertFalse(reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));

        tapPage(); // opens the speed dialog and stops scrolling
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AutoRefreshDialog);
        dialog.findViewById(R.id.text_view_accelerate).performClick();
        dialog.findViewById(R.id.text_view_accelerate).performClick();
        // 19 goes to 20 on the first press, and the second press leaves it at 20.
        assertEquals(20, ReadSettings.getInstance().getRefreshSpeed());
        for (int i = 0; i < 5; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Five seconds of looper time pass and the page still shows chapter 2, so scrolling is
        // stopped while the dialog is open.
        assertTrue("no scrolling while the dialog is open", text().contains("闸官"));
        dialog.dismiss();
        // at top speed a page is revealed in about a second and a half: the turn to chapter 3
        // (saved in the read record) comes within 3 s of scrolling time
        for (int i = 0; i < 30 && chapterIndex() < 2; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(2, chapterIndex());
        long deadline = System.currentTimeMillis() + 10000;
        while (!text().contains("第三章 商帮") && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle(); // no more scrolling time, only the chapter load
            Thread.sleep(20);
        }
        assertTrue(text().contains("第三章 商帮"));
        assertTrue(page() instanceof ReadPageView);

        // Back leaves auto-scroll, after which the same volume key is consumed as a page turn
        // again.
        reader.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(page() instanceof ReadPageView);
        assertTrue(reader.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
    }
}

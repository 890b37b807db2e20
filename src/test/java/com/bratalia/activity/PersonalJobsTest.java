/*
 * Covers the personal area's secondary screens: cache lists, settings storage, version update and
 * download, feedback and editor input checks, levels, about and sharing. Each test builds the
 * screens with Robolectric and clicks through them. Started activities and services are pulled
 * from the shadows and built by hand, since Robolectric only records them. Results are checked
 * where the rest of the app reads them: in ReadSettings, ReaderSettings, ConfigManager, shared
 * preferences, the shared personal info or the server's own counters. Tests that need an account
 * log in first through `LoginJobsTest.login`, and the local server starts before each test.
 */
package com.bratalia.activity;

import static com.bratalia.activity.LoginJobsTest.login;
import static com.bratalia.activity.ShelfUi.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.bratalia.R;
import com.bratalia.TestServer;
import com.bratalia.control.ConfigManager;
import com.bratalia.control.UpdateManager;
import com.bratalia.dialog.ShareDialog;
import com.bratalia.net.HttpUtils;
import com.bratalia.service.UpdateService;
import com.bratalia.settings.ReadSettings;
import com.utils.config.ReaderSettings;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

/** Settings, version update, feedback, the editor's checks, levels, about and share. */
@RunWith(RobolectricTestRunner.class)
public class PersonalJobsTest {

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    /**
     * `setChecked` fires the switch's change listener as a user's toggle would, so dialogs and
     * stored values follow from it.
     */
    static void flip(android.app.Activity a, int id, boolean on) {
        ((CompoundButton) a.findViewById(id)).setChecked(on);
    }

    static boolean checked(android.app.Activity a, int id) {
        return ((CompoundButton) a.findViewById(id)).isChecked();
    }

    /** Whether a row that the list's adapter makes shows the text. */
    static boolean lists(android.widget.ListView list, String text) {
        // Each row is built fresh with no convertView, so rows that are not laid out on screen are
        // searched too; an empty adapter yields false.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (ShelfUi.find(list.getAdapter().getView(i, null, list), text) != null) return true;
        }
        return false;
    }

    @Test
    public void cacheScreenFromPersonalTabListsNovelsAndEbooks() throws Exception {
        assertEquals("ok", login("13800000000", "123456"));
        // Puts book 1003 on the logged-in user's shelf from its intro screen, so the novel cache
        // list has an entry.
        ReaderJobsTest.intro("1003").findViewById(R.id.btn_add_bookshelf).performClick();
        com.bratalia.control.BookshelfController.getInstance().getReadRecord("1003").updateCacheStatus(2); // as a finished cache job leaves it
        // A plain text file in the public download folder is what the ebook list is expected to
        // show as "story.txt".
        java.io.File downloads = android.os.Environment.getExternalStoragePublicDirectory("/hsreader-download");
        downloads.mkdirs();
        java.nio.file.Files.write(new java.io.File(downloads, "story.txt").toPath(), "第一章\n正文\n".getBytes("UTF-8"));
        android.support.v4.app.FragmentActivity host = Robolectric.buildActivity(android.support.v4.app.FragmentActivity.class).setup().get();
        PersonalFragmentV2 tab = new PersonalFragmentV2();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commit();
        host.getSupportFragmentManager().executePendingTransactions();
        tab.getView().findViewById(R.id.line_cache).performClick();
        Intent intent = shadowOf(host).getNextStartedActivity();
        assertEquals(CacheManagerActivityV2.class.getName(), intent.getComponent().getClassName());
        CacheManagerActivityV2 screen = Robolectric.buildActivity(CacheManagerActivityV2.class, intent).setup().get();
        // Idling the main looper lets the screen's fragments attach and create their views before
        // the loop below looks for their lists.
        shadowOf(Looper.getMainLooper()).idle();
        android.widget.ListView novels = null, ebooks = null;
        for (android.support.v4.app.Fragment f : screen.getSupportFragmentManager().getFragments()) {
            if (f instanceof CacheNovelManagerFragment) novels = f.getView().findViewById(R.id.listview_cache_jobs);
            if (f instanceof CacheEbookManagerFragment) ebooks = f.getView().findViewById(R.id.listview_cache_jobs);
        }
        // A final copy, because the lambda below cannot capture the reassigned `novels` variable.
        android.widget.ListView shelf = novels;
        waitFor("cached book listed", () -> lists(shelf, "海上灯塔"));
        assertTrue(lists(ebooks, "story.txt"));
    }

    @Test
    public void settingsAreKeptWhereTheAppReadsThem() {
        // Runs logged out, so the logout row checked at the end is hidden.
        com.bratalia.control.UserManager.getInstance().getPersonalInfo().logout();
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        flip(a, R.id.switch_btn_use_volume_key, true);
        flip(a, R.id.switch_is_full_screen, false);
        flip(a, R.id.switch_btn_ad_visiable, true);
        flip(a, R.id.switch_show_pic_only_in_wifi, true);
        // turning push off asks first; cancel keeps it on, confirm turns it off
        flip(a, R.id.switch_btn_notify, false);
        ShadowDialog.getLatestDialog().findViewById(R.id.button2).performClick();
        assertTrue(checked(a, R.id.switch_btn_notify));
        flip(a, R.id.switch_btn_notify, false);
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();
        a.findViewById(R.id.layout_reader_sleep_time).performClick();
        // Dialog items are looked up by the numeric ids the dialog gives them; item 1 should match
        // entry 1 of `toolbar_screen_off_items` shown later and the 5 minutes stored.
        ShadowDialog.getLatestDialog().findViewById(1).performClick();
        a.findViewById(R.id.layout_page_animation).performClick();
        ShadowDialog.getLatestDialog().findViewById(3).performClick();

        // the readers elsewhere in the app
        assertTrue(ReadSettings.getInstance().isUseVolumeKey());
        assertTrue(ReadSettings.getInstance().isFullScreen());
        assertTrue(ReaderSettings.autoLoginEnabled);
        assertTrue(ReaderSettings.pushEnabled);
        // The `true` default would come back if nothing were stored, so `false` shows that the
        // confirmed push-off choice was written.
        assertFalse(ConfigManager.getBoolean2("enable-push", true));
        assertEquals(5, ReadSettings.getInstance().getScreenOffMinutes());
        assertEquals(ReadSettings.AnimationType.None, ReadSettings.getInstance().getAnimationType());

        // a new settings screen shows the stored choices
        SettingActivity b = Robolectric.buildActivity(SettingActivity.class).setup().get();
        assertTrue(checked(b, R.id.switch_btn_use_volume_key));
        assertFalse(checked(b, R.id.switch_is_full_screen));
        assertTrue(checked(b, R.id.switch_btn_ad_visiable));
        assertTrue(checked(b, R.id.switch_show_pic_only_in_wifi));
        assertFalse(checked(b, R.id.switch_btn_notify));
        String[] sleep = b.getResources().getStringArray(R.array.toolbar_screen_off_items);
        assertEquals(sleep[1], ((com.bratalia.widget.LineLayout) b.findViewById(R.id.layout_reader_sleep_time))
                .getEndText().getText().toString());
        // logged out: no logout row
        assertEquals(View.GONE, b.findViewById(R.id.view_logout).getVisibility());
    }

    @Test
    public void updateCheckDownloadAndRefusedInstall() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        a.findViewById(R.id.line_check_update).performClick();
        // The update screen is started from the application context once the check answers, so the
        // test polls the application's shadow and not the activity's.
        waitFor("update screen", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent update = shadowOf(app).getNextStartedActivity();
        assertEquals(VersionUpdateActivity.class.getName(), update.getComponent().getClassName());
        assertEquals(215, update.getIntExtra("versioncode", 0));
        assertEquals("2.1.5", update.getStringExtra("versionname"));
        // a minor update: the settings row gets the badge, the tab does not
        UpdateManager um = UpdateManager.getInstance(app);
        // A minor update sets the badge for the settings row but not for the tab.
        assertTrue(um.shouldShowInUpdate());
        assertFalse(um.shouldShowIntTab());

        // a prompted check right after is throttled; an explicit one is not
        AtomicInteger answers = new AtomicInteger();
        UpdateManager.UpdateListener count = new UpdateManager.UpdateListener() {
            public void onUpToDate() { answers.incrementAndGet(); }
            public void onUpdateAvailable(UpdateManager.NewestVersionInfo info) { answers.incrementAndGet(); }
            public void onUpdateFailed(String reason) { answers.incrementAndGet(); }
        };
        // Exactly one of these two calls should answer; the count stays 1 after the looper has
        // idled 500 ms, which gives a late second answer time to arrive.
        um.checkUpdate(true, count, true);
        um.checkUpdate(false, count, true);
        waitFor("explicit check", () -> answers.get() >= 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, answers.get());
        // Keeps later checks on the same manager from reaching this counter.
        um.removeListener(count);

        // the service the screen binds: its own binder, handed to the screen's connection
        UpdateService service = Robolectric.buildService(UpdateService.class, update).create().get();
        // Makes a `bindService` call for `UpdateService` deliver this service's own binder, so the
        // screen and the service share one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, UpdateService.class), service.onBind(update));
        VersionUpdateActivity screen = Robolectric.buildActivity(VersionUpdateActivity.class, update).setup().get();
        assertEquals("最新版本: 2.1.5", ((android.widget.TextView) screen.findViewById(R.id.text_view_version)).getText().toString());
        screen.findViewById(R.id.layout_update).performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(UpdateService.class.getName(), start.getComponent().getClassName());
        // the service downloads the archive and refuses it: not signed with the app's key
        service.onStartCommand(start, 0, 1);
        android.widget.TextView state = (android.widget.TextView) screen.findViewById(R.id.text_view_update);
        waitFor("download checked", () -> "下载失败".equals(state.getText().toString()));
        // The file must be non-empty, which shows the download finished before it was refused.
        assertTrue(new java.io.File(com.utils.storage.ExternalStorage.getInstance().getDownloadDir(), "new.apk").length() > 0);
        assertEquals(app.getString(R.string.download_fail_apk_file), ShadowToast.getTextOfLatestToast());
        Intent next = shadowOf(app).getNextStartedActivity();
        // Null is allowed because nothing may have been started; any started Intent must not be an
        // ACTION_VIEW install.
        assertTrue(next == null || !Intent.ACTION_VIEW.equals(next.getAction()));
    }

    @Test
    public void updateServedWithoutLengthIsKeptWhole() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        byte[] body = "an archive sent in chunks".getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // a server that sends no Content-Length: the length is only known at the end
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // With the JDK server, a length of 0 selects chunked transfer, so no Content-Length is
        // sent; closing the exchange ends the stream.
        server.createContext("/chunked.apk", x -> { x.sendResponseHeaders(200, 0); x.getResponseBody().write(body); x.close(); });
        server.start();
        try {
            java.io.File apk = new java.io.File(com.utils.storage.ExternalStorage.getInstance().getDownloadDir(), "new.apk");
            // Removes the file a previous download may have left, so the comparison below sees
            // only this download.
            apk.delete();
            Intent start = new Intent(app, UpdateService.class)
                    .putExtra("downloadUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/chunked.apk");
            UpdateService service = Robolectric.buildService(UpdateService.class, start).create().get();
            AtomicInteger answers = new AtomicInteger();
            ((UpdateService.UpdateBinder) service.onBind(start)).setCallback(new UpdateService.UpdateCallback() {
                public void onSuccess() { answers.incrementAndGet(); }
                public void onProgress(int percent) { }
                public void onFailure() { answers.incrementAndGet(); }
            });
            service.onStartCommand(start, 0, 1);
            // Success and failure both count, so the wait ends whichever way the service judges
            // the file.
            waitFor("download checked", () -> answers.get() > 0);
            // the whole body is stored under the archive's name (and then refused: not signed)
            assertArrayEquals(body, java.nio.file.Files.readAllBytes(apk.toPath()));
        } finally {
            // Runs in `finally` so the port is freed even when an assert fails.
            server.stop(0);
        }
    }

    @Test
    public void feedbackAndEditorChecks() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportActivity.class).putExtra("bid", "1001");
        ReportActivity report = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
        ((EditText) report.findViewById(R.id.edit_desc)).setText("第三章 缺字 & 乱码");
        report.findViewById(R.id.tv_submit).performClick();
        // Without a chosen report type, submit only shows the no-type toast, and the screen stays
        // open.
        assertEquals(report.getString(R.string.report_err_no_type), ShadowToast.getTextOfLatestToast());
        assertFalse(report.isFinishing());
        report.findViewById(R.id.tv_type).performClick();
        ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.base)).getChildAt(0).performClick();
        report.findViewById(R.id.tv_submit).performClick();
        assertEquals(report.getString(R.string.report_succ), ShadowToast.getTextOfLatestToast());
        assertTrue(report.isFinishing());
        // the server has it: its notice counter of own posts counts reports
        waitFor("report stored", () -> {
            String notify = HttpUtils.fetchTextQuietly("http://sys.reader-server.example/user/notify?post_ts=0&msg_ts=0&eq=x&et=x");
            try {
                // A null reply or any parse error counts as "not yet", so the wait keeps retrying
                // until the server's `mypost` count is at least 1.
                return notify != null && new JSONObject(notify).getJSONObject("data").getInt("mypost") >= 1;
            } catch (Exception e) {
                return false;
            }
        });

        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class).setup().get();
        int text = InputType.TYPE_CLASS_TEXT;
        // Empty text is refused. With a limit of 14, 14 characters pass and 15 fail; with a limit
        // of 0, the 15 characters pass, so 0 sets no length cap.
        assertFalse(editor.validateInput("", text, 14));
        assertTrue(editor.validateInput("一二三四五六七八九十一二三四", text, 14));
        assertFalse(editor.validateInput("一二三四五六七八九十一二三四五", text, 14));
        assertTrue(editor.validateInput("一二三四五六七八九十一二三四五", text, 0));
        // Phone input refuses letters; email input needs an address form.
        assertFalse(editor.validateInput("12ab", InputType.TYPE_CLASS_PHONE, 0));
        assertTrue(editor.validateInput("13800000000", InputType.TYPE_CLASS_PHONE, 0));
        int mail = text | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
        assertFalse(editor.validateInput("reader", mail, 0));
        assertTrue(editor.validateInput("reader@example.com", mail, 0));
    }

    @Test
    public void levelsAboutAndShare() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertEquals("ok", login("13800000000", "123456"));
        PersonalInfoActivity info = Robolectric.buildActivity(PersonalInfoActivity.class).setup().get();
        info.findViewById(R.id.layout_personal_level).performClick();
        Intent level = shadowOf(info).getNextStartedActivity();
        PersonalLevelActivity levels = Robolectric.buildActivity(PersonalLevelActivity.class, level).setup().get();
        // The level screen should list three task rows, and the description screen below 14 rule
        // rows.
        assertEquals(3, ((ViewGroup) levels.findViewById(R.id.layout_task)).getChildCount());
        levels.findViewById(R.id.text_view_desc).performClick();
        PersonalLevelDescActivity desc = Robolectric.buildActivity(PersonalLevelDescActivity.class,
                shadowOf(levels).getNextStartedActivity()).setup().get();
        assertEquals(14, ((ViewGroup) desc.findViewById(R.id.layout_exp_rule)).getChildCount());

        // the user-experience page keeps its opt-in choice
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        about.findViewById(R.id.linelayout_experience).performClick();
        AboutContentActivity page = Robolectric.buildActivity(AboutContentActivity.class,
                shadowOf(about).getNextStartedActivity()).setup().get();
        CheckBox box = (CheckBox) page.findViewById(R.id.check_box);
        // Flips whatever state the box starts in, so the test holds either way.
        box.setChecked(!box.isChecked());
        assertEquals(box.isChecked(), ConfigManager.isInUea());
        // The default is the opposite of the expected value, so only a stored preference can pass.
        assertEquals(box.isChecked(), app.getSharedPreferences("readsetting", 0).getBoolean("is-in-uea", !box.isChecked()));

        // share: the app's share and the share dialog's "other" both reach the system chooser
        info.share();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).getNextStartedActivity().getAction());
        ShareDialog dialog = new ShareDialog(info);
        dialog.setOwnerActivity(info);
        dialog.show();
        // The experience is recorded before the share, so the reward shows up as an increase over
        // this value.
        int before = com.bratalia.control.UserManager.getInstance().getPersonalInfo().getExperience();
        dialog.findViewById(R.id.btn_other).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // the share task (6) rewards the user once a day
        waitFor("share reward", () -> com.bratalia.control.UserManager.getInstance().getPersonalInfo().getExperience() > before);
    }
}

/*
 * Runs the app under Robolectric against the server that TestServer starts, and checks start-up
 * and the work around it. It covers what application creation sets up, the hand-off from splash to
 * main screen, tabs and back handling, the update prompts, the side menu, and config sync with its
 * downloads. It also covers the background service, the message thread, push clicks and download
 * completion. The app works on its own threads, so each test steps the main looper while real time
 * passes (idle) and polls for results with waitFor or waitForActivity, which fail after 20
 * seconds. Singletons and static settings outlive a test inside the JVM, so two tests reset them
 * by reflection before relying on a fresh state.
 */
package com.bratalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.bratalia.activity.LoadingActivity;
import com.bratalia.activity.MainActivity;
import com.bratalia.activity.VersionUpdateActivity;
import com.bratalia.control.MessageThread;
import com.bratalia.control.UpdateManager;
import com.bratalia.control.UserManager;
import com.bratalia.service.MainService;
import com.utils.config.ConfigManager;
import com.utils.config.LoadingConfigManager;
import com.utils.config.ReaderSettings;
import com.utils.config.UrlConfigManager;
import com.utils.storage.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.AbstractMap;
import java.util.function.BooleanSupplier;

import qihoo.cn.http.WapRuleManager;
import qihoo.cn.localtrans.RuleManager;

/** Start-up, main screen, background services, config sync, push and download receivers. */
@RunWith(RobolectricTestRunner.class)
public class StartupJobsTest {

    /**
     * The Robolectric application of the current test; its shadow records the activities and
     * services started, which the waits below read from.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Advances the main looper and the wall clock together in 50 ms steps, so posted UI work and
     * the app's other threads both make progress. ms is rounded up to whole steps: idle(100) runs
     * two steps, and idle(120) runs three, about 150 ms.
     */
    private static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real sleep gives threads that the looper does not run time to proceed; idling
            // the looper alone would only drain its own queue.
            Thread.sleep(50);
        }
    }

    /**
     * Polls done until it is true, idling 100 ms between checks, and fails with the label in the
     * message once 20 seconds of wall time have passed. The condition is checked first, so one
     * that already holds returns without idling.
     */
    private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            idle(100);
        }
    }

    /**
     * Waits up to 20 seconds for an activity of the given class to be started and returns its
     * intent. Each getNextStartedActivity call takes an intent off the shadow's queue, so intents
     * for other classes seen while waiting are dropped.
     */
    private Intent waitForActivity(Class<?> cls) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < deadline) {
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent().getClassName().equals(cls.getName())) {
                return next;
            }
            idle(100);
        }
        throw new AssertionError("not started: " + cls.getSimpleName());
    }

    /**
     * Walks one cold start through application setup, splash, main screen, tab switching and the
     * two-step exit.
     */
    @Test
    public void startRunsSetupThenSplashThenMainScreen() throws Exception {
        // Returns at once after the first call in this JVM, so every test that needs the server
        // can call it.
        TestServer.start();
        // ReaderApplication.onCreate: rules from the assets with their versions, configs copied,
        // message thread, guard job, push registered (alias = device SN, push hours on)
        assertEquals(1, RuleManager.getInstance().getVersion());
        assertEquals(1, WapRuleManager.getInstance().getVersion());
        assertTrue(RuleManager.getInstance().hasHost("http://www.novel-site.example/1/1/1.html"));
        assertTrue(FileUtils.exists("uc.config", "config") && FileUtils.exists("bc.config", "config"));
        assertTrue(MessageThread.getInstance().isAlive());
        JobScheduler js = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job id 1 is how this test identifies the guard job; if that id changes, this check
        // breaks.
        assertNotNull(js.getPendingJob(1));
        // The push preferences are read only after 200 ms of looper and wall time, giving the
        // registration room to write them.
        idle(200);
        SharedPreferences push = app.getSharedPreferences("mipush_client", Context.MODE_PRIVATE);
        assertEquals(UserManager.getDeviceSn(), push.getString("alias", null));
        assertEquals("00:00-23:59", push.getString("accept_time", null));

        // the splash: default view, then MainActivity after the warm-up and the delay
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Built with the launcher's intent, so the splash sees the same action and categories as a
        // real start; setup runs create through resume.
        LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class, launch).setup().get();
        // The default view shows while no loading page has been synced; the config sync test
        // covers the other case.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.view_default).getVisibility());
        // The splash starts the main screen only after its warm-up and delay, hence a wait rather
        // than a direct check.
        Intent main = waitForActivity(MainActivity.class);
        assertTrue(splash.isFinishing());

        // The intent the splash sent is reused, so the main screen starts with whatever extras the
        // splash put in it.
        ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class, main).setup();
        MainActivity activity = ctl.get();
        idle(500);
        // After half a second of idling, MainService must be the next started service; any service
        // started earlier would be taken first and fail this check.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), service.getComponent().getClassName());
        android.support.v4.view.ViewPager pager = activity.findViewById(R.id.viewPager);
        // Three pages, so tab index 2 is the last one.
        assertEquals(3, pager.getAdapter().getCount());

        // openTab / openBook intents land through onNewIntent
        ctl.newIntent(new Intent(activity, MainActivity.class).putExtra("tabindex", 2));
        assertEquals(2, pager.getCurrentItem());
        // openTab switches at once; the check follows without any idling.
        MainActivity.openTab(activity, 1);
        assertEquals(1, pager.getCurrentItem());

        // back twice exits; the first press only shows the hint
        activity.onBackPressed();
        // The first press only shows the quit hint toast and keeps the activity alive.
        assertFalse(activity.isFinishing());
        assertEquals(app.getString(R.string.system_quit_hint), ShadowToast.getTextOfLatestToast());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Two main screens are built in turn with different installed versions; each start-up check
     * shows one dialog, which is found by its title.
     */
    @Test
    public void olderInstallsGetTheUpdatePromptOrTheMandatoryUpdate() throws Exception {
        TestServer.start();
        // the main screen's check sends the installed version; the server answers by the latest
        // (2.1.5) and the oldest supported (1.5.0) in its data
        android.content.pm.PackageInfo installed = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName());
        installed.versionName = "1.8.0";
        // the update singleton outlives earlier tests of this JVM (last check time, first test's
        // preferences): start from a new process's state, no recent check
        java.lang.reflect.Field single = UpdateManager.class.getDeclaredField("sInstance");
        single.setAccessible(true);
        // With the static field null, the next getInstance builds a new manager.
        single.set(null, null);

        // a major release behind: the prompt can be cancelled and the main screen stays
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog prompt = waitForUpdateDialog();
        View cancel = prompt.findViewById(R.id.button2);
        // button2 is the cancel button; it is visible only on the optional prompt.
        assertEquals(View.VISIBLE, cancel.getVisibility());
        cancel.performClick();
        idle(100);
        assertFalse(prompt.isShowing());
        assertFalse(main.isFinishing());
        // Cancelling starts no activity.
        assertTrue(shadowOf(app).getNextStartedActivity() == null);

        // older than the oldest supported: no cancel; OK opens the update screen and closes this one
        installed.versionName = "1.2.0";
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Dialog mandatory = waitForUpdateDialog();
        // A new dialog instance shows the second check really ran, rather than the first prompt
        // being found again.
        assertTrue(mandatory != prompt);
        assertEquals(View.GONE, mandatory.findViewById(R.id.button2).getVisibility());
        // recharge_finish is the OK button of this dialog layout.
        mandatory.findViewById(R.id.recharge_finish).performClick();
        Intent update = shadowOf(app).getNextStartedActivity();
        assertEquals(VersionUpdateActivity.class.getName(), update.getComponent().getClassName());
        // The mandatory path sends updatetype 3, and versionname carries the latest server
        // version.
        assertEquals(3, update.getIntExtra("updatetype", 0));
        assertEquals("2.1.5", update.getStringExtra("versionname"));
        assertTrue(main.isFinishing());
    }

    /**
     * Returns the latest dialog once it is showing with the update title. The one-element array
     * carries the dialog out of the lambda, which can only capture effectively final locals.
     * contentEquals compares against the CharSequence that getText returns.
     */
    private Dialog waitForUpdateDialog() throws InterruptedException {
        String title = app.getString(R.string.update_dialog_title);
        Dialog[] found = new Dialog[1];
        waitFor("update dialog", () -> {
            Dialog d = ShadowDialog.getLatestDialog();
            android.widget.TextView t = d == null ? null : d.findViewById(R.id.title);
            found[0] = d;
            return t != null && d.isShowing() && title.contentEquals(t.getText());
        });
        return found[0];
    }

    /**
     * Opens the side menu from the action bar button, switches the shelf between grid and list,
     * and checks that back closes the menu first.
     */
    @Test
    public void sideMenuOpensFromBookshelfAndSwitchesShelfMode() throws Exception {
        TestServer.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(500);
        View menuItem = activity.findViewById(R.id.menu_list_bookshelf);
        // The item exists in the layout but is not shown while the menu is closed.
        assertFalse(menuItem.isShown());
        activity.findViewById(R.id.actionbar_imagebutton_menu).performClick();
        idle(500);
        assertTrue(menuItem.isShown());

        // ReaderSettings.adEnabled is the flag the shelf mode item toggles. Its value is recorded
        // so the test holds from either starting mode: starting true, one click leaves it false,
        // and the item then reads the list label.
        boolean grid = ReaderSettings.adEnabled;
        menuItem.performClick();
        idle(500);
        assertEquals(!grid, ReaderSettings.adEnabled);
        assertEquals(app.getString(grid ? R.string.menu_list_bookshelf : R.string.menu_grid_bookshelf),
                ((android.widget.TextView) menuItem).getText().toString());
        // Choosing a mode also closes the menu.
        assertFalse(menuItem.isShown());

        // back with the menu open closes the menu, not the screen
        activity.findViewById(R.id.actionbar_imagebutton_menu).performClick();
        idle(500);
        activity.onBackPressed();
        idle(500);
        // Back is taken by the open menu: the menu closes and the activity does not finish.
        assertFalse(menuItem.isShown());
        assertFalse(activity.isFinishing());
    }

    /**
     * Syncs configs, fetches the loading page files by hand and checks that the next splash shows
     * the page.
     */
    @Test
    public void configSyncBringsTheLoadingPageShownOnTheNextSplash() throws Exception {
        TestServer.start();
        LoadingConfigManager loading = LoadingConfigManager.getInstance();
        ConfigManager.getInstance().startSync();
        // Both must hold: a version above zero and the loading config written to the config
        // folder.
        waitFor("loading config", () -> loading.getVersion() > 0 && FileUtils.exists("loading.config", "config"));

        // the system download manager fetches the enqueued resources; here the test does it
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        int fetched = 0;
        // Queries every download; try-with-resources closes the cursor, and rows whose URI lacks
        // /loading/ are skipped.
        try (Cursor c = dm.query(new DownloadManager.Query())) {
            while (c.moveToNext()) {
                String uri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                // The local URI is a file URI; its path is the destination the app asked for.
                File dest = new File(android.net.Uri.parse(c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath());
                if (!uri.contains("/loading/")) {
                    continue;
                }
                // Streams the resource over HTTP straight into that destination; both streams
                // close after each row.
                try (InputStream in = new URL(uri).openStream(); FileOutputStream out = new FileOutputStream(dest)) {
                    in.transferTo(out);
                }
                fetched++;
            }
        }
        // Two loading resources must be enqueued; any other count means the sync asked for a
        // different set.
        assertEquals(2, fetched);

        LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        WebView page = splash.findViewById(R.id.view_loading);
        // The page is loaded as data with a base URL, so the HTML text itself is checked for the
        // image name.
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("splash.png"));
        // The splash still goes on to the main screen while a loading page shows, and waiting here
        // also takes that start off the queue.
        waitForActivity(MainActivity.class);

        // a second sync with the same versions changes nothing
        int version = loading.getVersion();
        ConfigManager.getInstance().startSync();
        idle(1000);
        // After a second of idling the version is unchanged, so the second sync applied nothing.
        assertEquals(version, loading.getVersion());
    }

    /**
     * Writes an older URL config to disk, rebuilds the managers from it and checks that a sync
     * swaps the newer one in while the app runs.
     */
    @Test
    public void configSyncReplacesAnOlderUrlConfigInUse() throws Exception {
        TestServer.start();
        // a device still holding version 3 of the URL config, with an old feedback address
        proto.ReaderConfig.UrlConfig.Builder old = proto.ReaderConfig.UrlConfig.parseFrom(
                FileUtils.readBytes("uc.config", "config")).toBuilder().setConfigversion(3);
        // Replaces every entry named FEEDBACK_URL; the other entries keep their current values.
        for (int i = 0; i < old.getUrlconfigsCount(); i++) {
            if (old.getUrlconfigs(i).getName().equals("FEEDBACK_URL")) {
                old.setUrlconfigs(i, old.getUrlconfigs(i).toBuilder().setUrl("http://old.reader-server.example/feedback"));
            }
        }
        // Written back where the URL config manager loads from, before a new manager is built.
        FileUtils.writeBytes("uc.config", "config", old.build().toByteArray());
        // swapped in whole: the app's own threads call getInstance() all the while, and one that
        // found no instance would put its own in place after the test's
        org.robolectric.util.ReflectionHelpers.setStaticField(UrlConfigManager.class, "instance",
                org.robolectric.util.ReflectionHelpers.callConstructor(UrlConfigManager.class));
        // Cleared so that the next getInstance creates a fresh config manager.
        org.robolectric.util.ReflectionHelpers.setStaticField(ConfigManager.class, "instance", null);
        // The rebuilt manager read version 3 from disk, so the old address is in use.
        assertEquals("http://old.reader-server.example/feedback", UrlConfigManager.getInstance().getRawUrl("FEEDBACK_URL"));

        // the server's version 4 is used at once, not only at the next start
        ConfigManager.getInstance().startSync();
        // Calls getInstance on each poll, since the instance in place is the one whose version
        // must reach 4.
        waitFor("url config", () -> UrlConfigManager.getInstance().getVersion() == 4);
        // The address now comes from the server's version 4; the trailing question mark is part of
        // that raw URL.
        assertEquals("http://sys.reader-server.example/feedback?", UrlConfigManager.getInstance().getRawUrl("FEEDBACK_URL"));
    }

    /**
     * Runs the main service's lifecycle, then handles one message on the message thread.
     */
    @Test
    public void backgroundServicesAndMessages() throws Exception {
        // create, then startCommand with flags 0 and start id 1, as for a first start.
        MainService service = Robolectric.buildService(MainService.class).create().startCommand(0, 1).get();
        // A live thread named cache manager shows that the service started its work threads.
        waitFor("service threads", () -> Thread.getAllStackTraces().keySet().stream()
                .anyMatch(t -> t.getName().equals("cache manager") && t.isAlive()));
        // Sent while the service is alive, so any receiver it registered gets the broadcast before
        // onDestroy.
        app.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        idle(200);
        service.onDestroy();

        // community message 7: new post count saved with its time, on the message thread
        MessageThread.getInstance().sendMessage(MessageThread.MessageType.COMMUNITY_MSG,
                new AbstractMap.SimpleEntry<Integer, String>(7, "1234567"));
        // Polled because the message is handled on the message thread; 1234567 is the time string
        // sent above, parsed.
        waitFor("post notify", () -> UserManager.getInstance().getLastViewPostTimestamp() == 1234567);
    }

    /**
     * A push click opens the splash; with push turned off, a new registration closes the accepted
     * hours.
     */
    @Test
    public void pushClickOpensSplashAndDisabledPushIsPaused() throws Exception {
        // setPackage keeps the broadcast inside the app, and message_type 1 with a message object
        // makes up the click this test sends.
        Intent click = new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.getPackageName())
                .putExtra("message_type", 1).putExtra("key_message", new com.xiaomi.mipush.sdk.MiPushMessage("chapter update"));
        app.sendBroadcast(click);
        Intent opened = waitForActivity(LoadingActivity.class);
        // The splash is started from a receiver, not from an activity, so the intent has to carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((opened.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        com.bratalia.control.ConfigManager.putValue("enable-push", false);
        com.bratalia.control.ConfigManager.applyEdits(); // MainService's disk flush
        // Registering again makes the push client apply the setting, and with push off the
        // accepted hours become the empty range 00:00-00:00.
        com.xiaomi.mipush.sdk.MiPushClient.registerPush(app, "id", "key");
        idle(200);
        assertEquals("00:00-00:00", app.getSharedPreferences("mipush_client", Context.MODE_PRIVATE)
                .getString("accept_time", null));
    }

    /**
     * Uses the download shadows from LegacyDownloads, whose query reports local file names and
     * lists ids newest first.
     */
    @Test
    @org.robolectric.annotation.Config(shadows = {LegacyDownloads.Manager.class, LegacyDownloads.Request.class})
    public void ebookDownloadFinishedMarksNewOrShowsFailure() throws Exception {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The folder the receiver treats as ebook downloads; the third file goes into app storage
        // instead, outside it.
        File dir = Environment.getExternalStoragePublicDirectory("/hsreader-download");
        long ok = dm.enqueue(new DownloadManager.Request(android.net.Uri.parse("http://download.example/a.txt"))
                .setDestinationUri(android.net.Uri.fromFile(new File(dir, "a.txt"))));
        long bad = dm.enqueue(new DownloadManager.Request(android.net.Uri.parse("http://download.example/b.txt"))
                .setDestinationUri(android.net.Uri.fromFile(new File(dir, "b.txt"))));
        long other = dm.enqueue(new DownloadManager.Request(android.net.Uri.parse("http://download.example/c.txt"))
                .setDestinationUri(android.net.Uri.fromFile(new File(app.getFilesDir(), "c.txt"))));
        // Statuses are set on the request shadows, which the shadow manager's query reads back
        // into each row.
        org.robolectric.shadow.api.Shadow.<org.robolectric.shadows.ShadowDownloadManager.ShadowRequest>extract(
                shadowOf(dm).getRequest(ok)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        org.robolectric.shadow.api.Shadow.<org.robolectric.shadows.ShadowDownloadManager.ShadowRequest>extract(
                shadowOf(dm).getRequest(bad)).setStatus(DownloadManager.STATUS_FAILED);
        org.robolectric.shadow.api.Shadow.<org.robolectric.shadows.ShadowDownloadManager.ShadowRequest>extract(
                shadowOf(dm).getRequest(other)).setStatus(DownloadManager.STATUS_FAILED);

        // The new-ebook flag is cleared first, so the success case can show it being set.
        com.bratalia.control.ConfigManager.setEbookDownloadHasNew(false);
        // A failed download outside the folder: afterwards the flag is still false and no toast
        // has been shown.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, other));
        idle(100);
        // ReaderSettings.verboseEnabled is the flag that, as these assertions show, follows a new
        // ebook.
        assertFalse(ReaderSettings.verboseEnabled);
        assertEquals(0, ShadowToast.shownToastCount());
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, ok));
        idle(100);
        assertTrue(ReaderSettings.verboseEnabled);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, bad));
        idle(100);
        // The failure toast begins with the file name, here b.txt.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("b.txt"));
    }
}

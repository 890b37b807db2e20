/*
 * Checks moving the offline cache folder from the cache screen's path dialog. Each test mounts
 * external storage, saves a cache path under the app's files dir through ConfigManager, and nulls
 * the ExternalStorage singleton by reflection so the next getInstance reads that saved path as its
 * root. It then opens CacheManagerActivity, clicks the action bar's image button (a private field
 * read by reflection) to show CachePathDialog, picks the first storage row and waits for the
 * progress dialog to close with a toast. The first test also covers a paused job, the stored new
 * root, surviving file contents, the old folder's removal and a second pick of the current place;
 * the second covers a folder holding only an empty file.
 */
package com.bratalia.control;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.TestServer;
import com.bratalia.activity.CacheManagerActivity;
import com.bratalia.dialog.CachePathDialog;
import com.bratalia.modal.CacheJob;
import com.bratalia.service.MainService;
import com.utils.storage.ExternalStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** Moving the cache folder from the cache screen. */
@RunWith(RobolectricTestRunner.class)
public class CachePathTest {

    @Test
    public void cacheScreenMovesCacheFolder() throws Exception {
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // a device with its storage mounted and the cache kept in a folder saved earlier; the
        // storage root is chosen afresh, as at a process start
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both the primary storage and the app's external files directory must report mounted
        // before ExternalStorage picks its root.
        ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        File saved = new File(app.getFilesDir(), "books");
        saved.mkdirs();
        // applyEdits stores the path before the singleton is cleared, so the fresh instance built
        // next reads it, as the assert checks.
        ConfigManager.setCurCachePath(saved.getAbsolutePath());
        ConfigManager.applyEdits();
        ReflectionHelpers.setStaticField(ExternalStorage.class, "instance", null);
        assertEquals(saved.getAbsolutePath(), ExternalStorage.getInstance().getRootPath());
        // A known chapter file under the old root, read back after the move to prove its bytes
        // were carried over.
        assertTrue(ExternalStorage.getInstance().writeFile("novel/1001/1", "第一章".getBytes("UTF-8")));
        // MainService runs and the network is reported absent, so the job added for 1003 stays
        // queued and cannot start while the move is under way.
        Robolectric.buildService(MainService.class).create().startCommand(0, 1);
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        BookshelfController.getInstance().addToShelf("1003");
        CacheJobManager.getInstance().addOrUpdateBookJob("1003", 0, 3, 0, false, 0);

        // the settings icon of the cache screen offers the storage found
        CacheManagerActivity screen = Robolectric.buildActivity(CacheManagerActivity.class).setup().get();
        // Lets the screen finish its posted setup before the icon is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        android.view.View icon = ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "actionBar"), "imageButton");
        icon.performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The free-space label must be the shown prefix then a number with exactly two decimals
        // and a G; the second path row stays hidden.
        assertTrue(((TextView) d.findViewById(R.id.tv_remain_size_1)).getText().toString().matches("剩余\\d+\\.\\d\\dG"));
        assertEquals(android.view.View.GONE, d.findViewById(R.id.ll_path_2).getVisibility());
        // Picking the first path closes the chooser and opens a progress dialog in its place.
        d.findViewById(R.id.ll_path_1).performClick();
        assertFalse(d.isShowing());
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        assertEquals("jobs pause while files move", CacheJob.Status.PAUSE, CacheJobManager.getInstance().getJob("1003").getStatus());
        // The move counts as done only when the progress dialog has closed and a toast exists.
        CacheJobsTest.waitFor("moved", () -> !progress.isShowing() && ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.move_success), ShadowToast.getTextOfLatestToast());
        assertEquals("100%", ((TextView) progress.findViewById(R.id.progress_tv_ca)).getText().toString());
        String newRoot = ExternalStorage.getInstance().getRootPath();
        // The new root ends with a separator followed by ReaderSettings.appPackageName.
        assertTrue(newRoot, newRoot.endsWith(File.separator + com.utils.config.ReaderSettings.appPackageName));
        // The new path is only stored once edits are applied, so getCurCachePath is read after
        // this call.
        ConfigManager.applyEdits(); // as MainService's periodic dump does
        assertEquals("kept for the next start", newRoot, ConfigManager.getCurCachePath());
        assertEquals("第一章", new String(ExternalStorage.getInstance().readFile("novel/1001/1"), "UTF-8"));
        // The old folder must be gone, not just left empty.
        assertFalse(saved.exists());

        // again: the current place is marked, picking it moves nothing
        ShadowToast.reset();
        // Toasts were reset just before, so the wait below sees only the toast from this second
        // pick.
        icon.performClick();
        Dialog again = ShadowDialog.getLatestDialog();
        // Each click builds a new CachePathDialog rather than reshowing the first one.
        assertTrue(again instanceof CachePathDialog && again != d);
        // With the cache already on this storage the title switches to move_dialog_title_2, and
        // picking it gives the move_hint_2 toast and leaves the file where it is.
        assertEquals(app.getString(R.string.move_dialog_title_2), ((TextView) again.findViewById(R.id.tv_title)).getText().toString());
        again.findViewById(R.id.ll_path_1).performClick();
        CacheJobsTest.waitFor("same folder", () -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.move_hint_2), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(newRoot, "novel/1001/1").exists());
        // Cleared so later tests build ExternalStorage from their own saved path.
        ReflectionHelpers.setStaticField(ExternalStorage.class, "instance", null);
    }

    @Test
    public void movingACacheOfEmptyFilesFinishes() throws Exception {
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(app.getExternalFilesDir(null), Environment.MEDIA_MOUNTED);
        // the saved folder holds only an empty file: nothing to count, one file to copy
        File saved = new File(app.getFilesDir(), "empty-books");
        // novel/1002 holds one empty file: there are no bytes to count but one file to copy, and
        // the move must still reach 100%.
        saved.mkdirs();
        ConfigManager.setCurCachePath(saved.getAbsolutePath());
        ConfigManager.applyEdits();
        ReflectionHelpers.setStaticField(ExternalStorage.class, "instance", null);
        assertEquals(saved.getAbsolutePath(), ExternalStorage.getInstance().getRootPath());
        // Both mkdirs and createNewFile must succeed, or the folder is not in the state this test
        // needs.
        assertTrue(new File(saved, "novel/1002").mkdirs() && new File(saved, "novel/1002/1").createNewFile());

        CacheManagerActivity screen = Robolectric.buildActivity(CacheManagerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Clears any toast left from before, so the wait below only ends on a toast from this
        // move.
        ShadowToast.reset();
        ((android.view.View) ReflectionHelpers.getField(ReflectionHelpers.getField(screen, "actionBar"), "imageButton")).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ll_path_1).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        CacheJobsTest.waitFor("moved", () -> !progress.isShowing() && ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.move_success), ShadowToast.getTextOfLatestToast());
        assertEquals("100%", ((TextView) progress.findViewById(R.id.progress_tv_ca)).getText().toString());
        // The empty file is present under the new root after the move.
        assertTrue(new File(ExternalStorage.getInstance().getRootPath(), "novel/1002/1").exists());
        ReflectionHelpers.setStaticField(ExternalStorage.class, "instance", null);
    }
}

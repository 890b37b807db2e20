/*
 * Drives the bookshelf on the main screen against the server: adding a book through its intro page
 * and seeing it on the shelf, uploading the shelf with pull to refresh, and deleting a book. It
 * also covers moving a book into a new folder, marking a book secret behind a PIN, and the side
 * menu's list mode and read records. Each test sets up a known shelf through BookshelfController,
 * then settle waits out the shelf's first load and its automatic sync before the test touches the
 * UI. cell, pin and the ShelfUi helpers find views by their text and click through the dialogs the
 * shelf opens.
 */
package com.bratalia.activity;

import static com.bratalia.activity.ShelfUi.find;
import static com.bratalia.activity.ShelfUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.TestServer;
import com.bratalia.control.BookshelfController;
import com.bratalia.net.HttpUtils;
import com.bratalia.widget.pull.PullToRefreshListGridView;
import com.utils.config.UrlConfigManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


@RunWith(RobolectricTestRunner.class)
public class BookshelfJobsTest {

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    @Test
    public void addSyncRemove() throws Exception {
        // Book 1002 must be absent, so adding it is a real change both on the shelf and on the
        // server.
        BookshelfController.getInstance().removeBooks(java.util.Arrays.asList("1002"));
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        View root = main.get().getWindow().getDecorView();
        settle(root);

        // add from the book's intro page, come back to the shelf
        main.pause().stop();
        Intent intent = new Intent(main.get(), BookIntroPage.class).putExtra("id", "1002").putExtra("from", "search");
        ActivityController<BookIntroPage> intro = Robolectric.buildActivity(BookIntroPage.class, intent).setup();
        waitFor("intro", () -> intro.get().findViewById(R.id.content).getVisibility() == View.VISIBLE);
        intro.get().findViewById(R.id.btn_add_bookshelf).performClick();
        intro.pause().stop().destroy();
        main.restart().start().resume();
        waitFor("book on shelf", () -> find(root, "城南旧巷") != null);

        // pull to refresh uploads the local shelf
        PullToRefreshListGridView list = root.findViewById(R.id.grid_view_book_list);
        // Starts a refresh as a pull would.
        list.setRefreshing();
        String url = UrlConfigManager.getInstance().getBookShelfUrl("", -1, "1", 0, "", 0);
        // Polls the server's shelf for the quoted id; a null reply counts as not there yet.
        waitFor("book on server", () -> { String s = HttpUtils.fetchTextQuietly(url); return s != null && s.contains("\"1002\""); });

        // long press, delete, confirm
        assertTrue(cell(root, "城南旧巷").performLongClick());
        main.get().findViewById(R.id.tv_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // recharge_finish confirms the delete dialog.
        confirm.findViewById(R.id.recharge_finish).performClick();
        waitFor("book gone", () -> find(root, "城南旧巷") == null);
        assertFalse(BookshelfController.getInstance().isOnShelf("1002"));
    }

    /** Waits out the first load and the sync the shelf starts by itself after it. */
    private static void settle(View root) throws InterruptedException {
        PullToRefreshListGridView list = root.findViewById(R.id.grid_view_book_list);
        // Seeing the sync running first keeps the second wait from passing before the sync has
        // begun.
        waitFor("first sync", list::isRefreshing);
        waitFor("first sync done", () -> !list.isRefreshing());
    }

    /**
     * Walks up from the view holding the text to the first ancestor tagged with view_key_tag.
     */
    private static View cell(View root, String name) {
        View cell = find(root, name);
        while (cell.getTag(R.id.view_key_tag) == null) {
            cell = (View) cell.getParent();
        }
        return cell;
    }

    /**
     * Clicks one key per digit on the latest dialog: 1234 clicks keys 1, 2, 3 and 4. Only the
     * characters 0 to 9 map to keys.
     */
    private static void pin(String digits) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[] keys = {R.id.btn_password_0, R.id.btn_password_1, R.id.btn_password_2, R.id.btn_password_3,
                R.id.btn_password_4, R.id.btn_password_5, R.id.btn_password_6, R.id.btn_password_7,
                R.id.btn_password_8, R.id.btn_password_9};
        for (char c : digits.toCharArray()) {
            dialog.findViewById(keys[c - '0']).performClick();
        }
    }

    @Test
    public void editMoveSecretPinAndMenu() throws Exception {
        BookshelfController.getInstance().removeBooks(java.util.Arrays.asList("1001", "1003"));
        // Starts with secret books shown and an empty setSpds value.
        com.bratalia.control.ConfigManager.setSecretHide(false);
        com.bratalia.control.ConfigManager.setSpds("");
        BookshelfController.getInstance().addBook("1001", "青石山下", "", 0);
        BookshelfController.getInstance().addBook("1003", "海上灯塔", "", 0);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup();
        MainActivity activity = main.get();
        View root = activity.getWindow().getDecorView();
        settle(root);
        waitFor("books", () -> find(root, "青石山下") != null && find(root, "海上灯塔") != null);

        // move one book into a new folder
        assertTrue(cell(root, "青石山下").performLongClick());
        activity.findViewById(R.id.tv_move).performClick();
        Dialog dirs = ShadowDialog.getLatestDialog();
        dirs.findViewById(R.id.tv_new_dir).performClick();
        Dialog input = ShadowDialog.getLatestDialog();
        ((TextView) input.findViewById(R.id.message)).setText("追更");
        input.findViewById(R.id.recharge_finish).performClick();
        // An area of 10 or more is taken as being inside the new folder, while 0 is the top level
        // of the shelf.
        waitFor("folder", () -> BookshelfController.getInstance().getReadRecord("1001").getBookshelfArea() >= 10);
        // The folder's name now shows on the shelf in place of the book it holds.
        waitFor("folder cell", () -> find(root, "追更") != null && find(root, "青石山下") == null);

        // make the other book secret, hide secret books, show them again behind a new PIN
        assertTrue(cell(root, "海上灯塔").performLongClick());
        activity.findViewById(R.id.tv_secret).performClick();
        waitFor("secret", () -> BookshelfController.getInstance().getReadRecord("1003").getSecret());
        // With secret books shown, this toggle hides them without asking for a PIN.
        activity.findViewById(R.id.layout_secret).performClick();
        waitFor("secret hidden", () -> find(root, "海上灯塔") == null);
        activity.findViewById(R.id.layout_secret).performClick();
        // The first PIN is entered twice, as the new PIN and its confirmation.
        pin("1234");
        pin("1234");
        waitFor("secret shown", () -> find(root, "海上灯塔") != null);
        activity.findViewById(R.id.layout_secret).performClick();
        waitFor("secret hidden again", () -> find(root, "海上灯塔") == null);
        activity.findViewById(R.id.layout_secret).performClick();
        // A wrong PIN leaves the books hidden and shows the error toast; the right one then shows
        // them.
        pin("4321");
        assertEquals("密码错误，请重新输入", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        pin("1234");
        waitFor("secret shown with the PIN", () -> find(root, "海上灯塔") != null);

        // side menu: list mode, read records
        boolean grid = com.utils.config.ReaderSettings.adEnabled;
        activity.findViewById(R.id.menu_list_bookshelf).performClick();
        assertEquals(!grid, com.utils.config.ReaderSettings.adEnabled);
        waitFor("book in the other mode", () -> find(root, "海上灯塔") != null);
        activity.findViewById(R.id.menu_list_bookshelf).performClick();
        activity.findViewById(R.id.menu_read_record).performClick();
        assertEquals(ReadRecordActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}

/*
 * Runs the reading-history screen under Robolectric, start to finish. A book is put on the shelf
 * through the controller and must show up in the history list. A tap on its row must start the
 * intro page with the book id and an origin extra. The delete button, once confirmed, must empty
 * the list. The last checks query the controller directly: they confirm that the read records are
 * gone while the shelf entry stays.
 */
package com.bratalia.activity;

import static com.bratalia.activity.ShelfUi.find;
import static com.bratalia.activity.ShelfUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.bratalia.R;
import com.bratalia.TestServer;
import com.bratalia.control.BookshelfController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReadRecordJobsTest {

    @Before
    public void setUp() throws Exception {
        // Runs before each test, so the server is up before any book is added or any screen is
        // built.
        TestServer.start();
    }

    @Test
    public void historyOpenIntroAndClear() throws Exception {
        BookshelfController.getInstance().addBook("1002", "城南旧巷", "", 0);
        // the side menu entry opens the screen with a plain intent
        ReadRecordActivity page = Robolectric.buildActivity(ReadRecordActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReadRecordActivity.class)).setup().get();
        View root = page.getWindow().getDecorView();
        // Polled rather than checked at once, so the assertion below runs only after the book's
        // title is in the view tree.
        waitFor("history", () -> find(root, "城南旧巷") != null);
        assertTrue(find(root, "还没开始阅读") != null);

        ListView list = page.findViewById(R.id.listView_book);
        View row = find(root, "城南旧巷");
        // find returns the text view inside the row, but getPositionForView needs the list's
        // direct child. The loop climbs parents until the parent is the list itself.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        int position = list.getPositionForView(row);
        // The position is passed as both the position and the id of the click.
        list.performItemClick(row, position, position);
        Intent intro = shadowOf(page).getNextStartedActivity();
        assertEquals(BookIntroPage.class.getName(), intro.getComponent().getClassName());
        assertEquals("1002", intro.getStringExtra("id"));
        assertEquals("readrecord", intro.getStringExtra("from"));

        // the delete button clears the history after a confirmation; the shelf keeps the book
        View delete = ((android.view.ViewGroup) page.actionBar.getActionBarMoreBtn().getParent()).getChildAt(1);
        assertTrue(delete.performClick());
        // recharge_finish is the confirm button of the dialog the delete button opens. Without
        // this click the history is not cleared.
        ShadowDialog.getLatestDialog().findViewById(R.id.recharge_finish).performClick();
        waitFor("history cleared", () -> find(root, "城南旧巷") == null);
        // A page of up to 1000 records from offset 0 covers every stored record, so an empty
        // result means no record is left.
        assertTrue(BookshelfController.getInstance().getRecordsPage(0, 1000, false).isEmpty());
        assertTrue(BookshelfController.getInstance().isOnShelf("1002"));
    }
}

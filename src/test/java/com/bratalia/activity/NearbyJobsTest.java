/*
 * Exercises the nearby-readers screen, feeding the location library cell and Wi-Fi readings
 * through the shadows before each screen starts. `locateAndList` builds the screen and waits until
 * the located list has rows. The tests then open a reader's shelf and a book, clear the user's own
 * nearby data from the action-bar menu, or force a location error and recover through the error
 * page's refresh. Private fields such as `moreMenu`, `locationListener`, `emptyView` and
 * `progressDialog` are read by reflection, so renaming them breaks these tests.
 */
package com.bratalia.activity;

import static com.norbelix.mobile.lbs.location.LocationServiceTest.cellSignals;
import static com.norbelix.mobile.lbs.location.LocationServiceTest.waitFor;
import static com.norbelix.mobile.lbs.location.LocationServiceTest.wifiSignals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.bratalia.R;
import com.bratalia.TestServer;
import com.bratalia.dialog.WaitingDialog;
import com.bratalia.modal.Nearby;
import com.bratalia.widget.ErrorView;
import com.bratalia.widget.SimpleActionBar;
import com.norbelix.mobile.lbs.location.LocationListener2;
import com.norbelix.mobile.lbs.location.LocationManager2;
import com.norbelix.mobile.lbs.location.LocationServiceTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.android.controller.ActivityController;


/**
 * Nearby readers, started by the screen's Intent: the location library locates from the cell and
 * Wi-Fi readings of the shadows through the stand-in, the readers near that point are listed, one
 * reader's shelf opens, and the user's own data is cleared.
 */
@RunWith(RobolectricTestRunner.class)
public class NearbyJobsTest {
    @Before
    public void setUp() throws Exception {
        TestServer.start();
        // Prepares the location side for each test, after the app's server has started.
        LocationServiceTest.laterStart();
    }

    /**
     * Builds the screen from an explicit Intent and waits up to 20 s for the located list to fill;
     * it returns the controller so the caller can destroy the screen when done.
     */
    private ActivityController<NearbyActivity> locateAndList() throws Exception {
        ActivityController<NearbyActivity> c = Robolectric.buildActivity(NearbyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NearbyActivity.class)).setup();
        ListView list = c.get().findViewById(R.id.list_view_nearby);
        // `waitFor` returns whether the condition came true within the timeout, so a location that
        // never resolves fails here with this message.
        assertTrue("nearby readers listed", waitFor(() -> list.getAdapter().getCount() > 0, 20000));
        return c;
    }

    @Test
    public void locatesAndOpensANearbyReadersShelf() throws Exception {
        // Readings are set before the screen is built, so its first locate already sees them; each
        // test uses its own values.
        cellSignals(4101, 20321);
        wifiSignals("5e", "6f");
        ActivityController<NearbyActivity> c = locateAndList();
        NearbyActivity a = c.get();
        ListView list = a.findViewById(R.id.list_view_nearby);
        // nearest first: the stand-in's readers around the computed point
        Nearby.NearbyPersons.NearbyPerson first = (Nearby.NearbyPersons.NearbyPerson) list.getAdapter().getItem(0);
        assertNotNull(first.getUid());
        // The click should start the shelf screen with the clicked reader's uid as the "uid"
        // extra, which the next lines check.
        shadowOf(list).performItemClick(0);
        Intent shelf = shadowOf(a).getNextStartedActivity();
        assertEquals(NearbyBookshelfActivity.class.getName(), shelf.getComponent().getClassName());
        assertEquals(first.getUid(), shelf.getStringExtra("uid"));

        NearbyBookshelfActivity s = Robolectric.buildActivity(NearbyBookshelfActivity.class, shelf).setup().get();
        ListView books = s.findViewById(R.id.list_view_bookshelf);
        // The adapter can still be null while the shelf loads, so the null check comes before the
        // count.
        assertTrue("that reader's books", waitFor(() -> books.getAdapter() != null && books.getAdapter().getCount() > 0, 15000));
        shadowOf(books).performItemClick(0);
        Intent intro = shadowOf(s).getNextStartedActivity();
        // A prefix match accepts any intro-page class whose name starts with `BookIntroPage`'s
        // name.
        assertTrue(intro.getComponent().getClassName().startsWith(BookIntroPage.class.getName()));
        // Destroying the controller ends the screen and the location work it started.
        c.destroy();
    }

    @Test
    public void clearsMyNearbyDataFromTheMoreMenu() throws Exception {
        cellSignals(4111, 20331);
        wifiSignals("3a", "3b");
        ActivityController<NearbyActivity> c = locateAndList();
        NearbyActivity a = c.get();
        ((SimpleActionBar) a.findViewById(R.id.action_bar)).getActionBarMoreBtn().performClick();
        // The popup is a private field, so reflection reads it after the more-button click.
        ListPopupWindow menu = ReflectionHelpers.getField(a, "moreMenu");
        assertTrue(menu.isShowing());
        // Item 0 is taken as the clear-my-data entry; the screen finishes once the server has
        // cleared it.
        menu.performItemClick(0);
        assertTrue("screen closes once cleared", waitFor(a::isFinishing, 15000));
    }

    @Test
    public void refreshAfterALocationErrorLocatesAgain() throws Exception {
        // no cell or Wi-Fi readings yet: nothing to locate from
        ActivityController<NearbyActivity> c = Robolectric.buildActivity(NearbyActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NearbyActivity.class)).setup();
        NearbyActivity a = c.get();
        // the location library gives up: the waiting dialog goes and the error page shows
        ((LocationListener2) ReflectionHelpers.getField(a, "locationListener")).onError(1);
        ErrorView error = ReflectionHelpers.getField(a, "emptyView");
        assertEquals(View.VISIBLE, error.getVisibility());
        // the user taps refresh once the failed locator has shut down
        assertTrue(waitFor(() -> ReflectionHelpers.getStaticField(LocationManager2.class, "instance") == null, 5000));
        cellSignals(4111, 20351);
        wifiSignals("4c", "4d");
        // `ShelfUi.find` looks up the refresh button by its label text inside the error view.
        ShelfUi.find(error, a.getString(R.string.refresh)).performClick();
        ListView list = a.findViewById(R.id.list_view_nearby);
        assertTrue("located again and listed", waitFor(() -> list.getAdapter().getCount() > 0, 20000));
        assertEquals(View.GONE, error.getVisibility());
        WaitingDialog waiting = ReflectionHelpers.getField(a, "progressDialog");
        // The dialog can close a little after the list fills, so it gets its own wait.
        assertTrue("waiting dialog closes", waitFor(() -> !waiting.isShowing(), 5000));
        c.destroy();
    }
}

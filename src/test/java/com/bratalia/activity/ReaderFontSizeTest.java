/*
 * Checks that raising the font size in the server-mode reader splits the open chapter into more
 * pages, and that the new level is stored. The test resets the settings singletons, puts a book on
 * the shelf with read mode 0, and starts the reader from the intent that ContentActivity.launch
 * records. It then steps the font size up through the menu's settings toolbar. Polling, tapping
 * and page lookup come from the static helpers in ReaderJobsTest.
 */
package com.bratalia.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import com.bratalia.R;
import com.bratalia.TestServer;
import com.bratalia.control.BookshelfController;
import com.bratalia.settings.ReadSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Font size in the server-mode reader. Text width follows the font size only with real text
 * measuring (Robolectric's native graphics).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w320dp-h400dp")
public class ReaderFontSizeTest {


    @Test
    public void largerFontGivesMorePages() throws Exception {
        TestServer.start();
        // Clears the cached settings objects so they read this test's preferences, not those of an
        // earlier test.
        ReaderJobsTest.freshReaderSettings();
        BookshelfController.getInstance().addToShelf("1001");
        BookshelfController.getInstance().getReadRecord("1001").updateReadMode(0);
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        ContentActivity.launch(host, "1001");
        // Robolectric does not start activities on its own, so the reader is built from the intent
        // recorded on the host.
        ContentActivity a = Robolectric.buildActivity(ContentActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
        ReaderJobsTest.waitFor(a, "chapter 1", () -> ReaderJobsTest.text(ReaderJobsTest.page(a)) != null);
        // The page count at the starting font size is the baseline for the wait below.
        int pages = ReaderJobsTest.page(a).getTotalPageNum();
        ReaderJobsTest.tap((View) ReaderJobsTest.page(a), 0.5f, 0.5f);
        Dialog menu = ShadowDialog.getLatestDialog();
        ReaderJobsTest.waitFor(a, "menu", () -> menu.findViewById(R.id.layout_bottom_actionbar).getVisibility() == View.VISIBLE);
        menu.findViewById(R.id.button_setting).performClick();
        // Clicks from the current level up to 11. For example, starting at level 8 the loop clicks
        // three times and ends at 11, the value checked in the preferences below.
        for (int i = ReadSettings.getInstance().getFontSizeLevel(); i < 11; i++) {
            menu.findViewById(R.id.button_inc_font).performClick();
        }
        // Repagination happens after the clicks, so the larger page count is polled for rather
        // than read at once.
        ReaderJobsTest.waitFor(a, "more pages", () -> ReaderJobsTest.page(a).getTotalPageNum() > pages);
        assertTrue(a.getSharedPreferences("read_setting", 0).getInt("font_size_level", -1) == 11);
    }
}

package com.bratalia.activity.searchall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.TestServer;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Whole-web search from the search screen to the book card, in a JVM of its own, in the start's
 * order: the stand-in server is up first, and the search page is its first https request after the
 * Application has been created.
 */
@RunWith(RobolectricTestRunner.class)
public class WebSearchCardTest {
    private Application app;

    /** As at the start: the stand-in server is up before the Application is created. */
    @BeforeClass
    public static void startServer() throws Exception {
        TestServer.start();
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    static SearchAllActivity open(Application app) {
        return Robolectric.buildActivity(SearchAllActivity.class, new Intent(app, SearchAllActivity.class)).setup().get();
    }

    @Test
    public void webSearchShowsBookCardAndHistory() throws Exception {
        SearchAllActivity act = open(app);
        ((EditText) act.findViewById(R.id.searchView)).setText("青石山下");
        act.findViewById(R.id.button_submit).performClick();
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SearchAllWebViewActivity.class.getName(), next.getComponent().getClassName());
        SearchAllWebViewActivity web = Robolectric.buildActivity(SearchAllWebViewActivity.class, next).setup().get();
        WebView webView = web.findViewById(R.id.webview);
        assertTrue(shadowOf(webView).getLastLoadedUrl(), shadowOf(webView).getLastLoadedUrl().startsWith("https://m.so.com/s?q=%E9%9D%92"));
        // the book the search page finds is shown as a card above it
        SearchAllJobsTest.waitFor("book card", () -> web.findViewById(R.id.lyt_book_info).getVisibility() == View.VISIBLE);
        assertEquals("青石山下", SearchAllJobsTest.text(web, R.id.textView_bookname));
        // tapping the result on the page keeps the card for that book
        String html;
        try (java.io.InputStream in = new java.net.URL(shadowOf(webView).getLastLoadedUrl()).openStream()) {
            html = new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
        java.util.regex.Matcher link = java.util.regex.Pattern.compile("novel-card\"><a href=\"([^\"]+)\"").matcher(html);
        assertTrue(html, link.find());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1));
        assertEquals(View.VISIBLE, web.findViewById(R.id.lyt_book_info).getVisibility());
        SearchAllActivity again = open(app);
        ListView history = again.getSupportFragmentManager().findFragmentByTag("outline").getView().findViewById(R.id.listview_history);
        SearchAllJobsTest.waitFor("history", () -> history.getAdapter().getCount() > 0);
        assertEquals("青石山下", ((TextView) history.getAdapter().getView(0, null, history).findViewById(R.id.textview_history)).getText().toString());
    }
}

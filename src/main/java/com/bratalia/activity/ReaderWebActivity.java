/*
 * Displays a single web page in an in-app WebView, with the url and title taken from the launching
 * intent's extras. onCreate sets up a progress bar and an error view with a retry button, installs
 * a WebViewClient, reads the extras through onNewIntent and then loads the url. The client's
 * callbacks share the pageError flag, so a failed load keeps the web view hidden even after
 * onPageFinished fires.
 */
package com.bratalia.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bratalia.R;
import com.bratalia.view.QihooWebView;
import com.bratalia.widget.ErrorView;
import com.bratalia.widget.SimpleActionBar;
import com.utils.Logger;

public class ReaderWebActivity extends BaseActivity {

    private static final String logTag = ReaderWebActivity.class.getName();
    private QihooWebView webView;
    private String title;
    private String url;
    private ProgressBar progressBar;
    private SimpleActionBar actionBar;
    private ErrorView errorView;
    private boolean pageError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent() != null) {
            if (getIntent().getStringExtra("title").equals(getString(R.string.feedback))) {
            }
        }

        setContentView(R.layout.activity_reader_web);

        progressBar = (ProgressBar) findViewById(R.id.loading_view);
        errorView = new ErrorView(this);
        errorView.setRefreshButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reloads whatever url the url field currently holds, not the last failing
                // url.
                webView.loadUrl(url);
            }
        });

        webView = (QihooWebView) findViewById(R.id.search_web);

        // Fully transparent, so the layout behind the page shows through.
        webView.setBackgroundColor(Color.parseColor("#00000000"));

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every navigation is loaded inside this same view, and returning true stops the
                // system from handling the link.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.VISIBLE);
                }

                if (errorView != null) {
                    errorView.hideError();
                }
                // Cleared on each new page start, so an earlier failure does not keep later pages
                // hidden.
                pageError = false;

                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }

                // onPageFinished also runs after a failed load, so this check keeps the error view
                // in front.
                if (!pageError) {
                    webView.setVisibility(View.VISIBLE);
                }
                super.onPageFinished(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (errorView != null) {
                    pageError = true;
                    errorView.showError();
                    webView.setVisibility(View.INVISIBLE);
                }
            }
        });

        // Called directly so that url and title are filled from the launch intent before the title
        // is set and the page is loaded.
        onNewIntent(getIntent());

        actionBar = (SimpleActionBar) findViewById(R.id.action_bar);
        actionBar.setText(title);

        Logger.debug(logTag, "Loading url:" + url);
        webView.loadUrl(url);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        if (intent != null) {
            // For later intents only the fields change. Neither the page nor the title is reloaded
            // here.
            url = intent.getStringExtra("url");
            title = intent.getStringExtra("title");
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

}

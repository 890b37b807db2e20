/*
 * Shows a splash screen while app-wide singletons are set up on a background thread, then opens
 * MainActivity and closes itself. The splash is either HTML from LoadingConfigManager rendered in
 * a WebView or, when that content is missing, a default view. onCreate records startTime, and the
 * init thread posts MSG_INIT_COMPLETE to LoadingHandler on the UI thread. The handler then waits
 * out whatever remains of splashDuration before posting MSG_ENTER_HOME, and a click posts
 * MSG_ENTER_HOME at once.
 */
package com.bratalia.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.bratalia.R;
import com.bratalia.control.BookGetter;
import com.bratalia.control.BookshelfController;
import com.bratalia.net.StatusBarUtils;
import com.bratalia.net.StringUtils;
import com.bratalia.web.NovelWebView;
import com.utils.AppUtils;
import com.utils.config.BookCategoryConfigManager;
import com.utils.config.LoadingConfigManager;
import com.utils.config.UrlConfigManager;

import java.lang.ref.WeakReference;

public class LoadingActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = LoadingActivity.class.getSimpleName();
    private static final int[] SPLASH_IMAGES = {R.drawable.splash_0, R.drawable.splash_1, R.drawable.splash_2, R.drawable.splash_3};
    @BaseActivity.AutoFind(viewId = R.id.view_default)
    private View defaultView;
    private LoadingHandler handler = null;
    @BaseActivity.AutoFind(viewId = R.id.view_loading)
    private NovelWebView loadingWebView;
    private long startTime = 0;
    /**
     * Minimum splash time in milliseconds; it stays 1200 unless the config supplies a positive
     * show time.
     */
    private long splashDuration = 1200;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In this channel the splash is skipped entirely and handler stays null, which is why
        // onDestroy checks it before use.
        if (AppUtils.isYxChannel()) {
            AppUtils.startActivity(this, MainActivity.class);
            finish();
            return;
        }
        initContentView(R.layout.activity_loading, false);
        StatusBarUtils.setColor(this, R.color.transparent, false);
        this.handler = new LoadingHandler(this);
        LoadingConfigManager configManager = LoadingConfigManager.getInstance();
        if (!configManager.isResourcesReady()) {
            showDefaultView();
        } else {
            String html = configManager.readMainText();
            String baseUrl = configManager.getFileUri();
            if (StringUtils.isEmpty((CharSequence) baseUrl) || StringUtils.isEmpty((CharSequence) html)) {
                showDefaultView();
            } else {
                long duration = configManager.getShowTime();
                // A zero or negative configured time keeps the 1200 ms default.
                if (duration > 0) {
                    this.splashDuration = duration;
                }
                this.loadingWebView.loadDataWithBaseURL(baseUrl, html, "text/html", "utf-8", null);
            }
        }
        // Taken after the WebView load has been started, so the time spent earlier in onCreate
        // does not count toward the minimum.
        this.startTime = System.currentTimeMillis();
        startInitThread();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            default:
                // A click skips any remaining wait. If the timed MSG_ENTER_HOME still arrives
                // afterwards, the handler finds the activity finishing and does nothing.
                this.handler.sendEmptyMessage(101);
                return;
        }
    }

    private void startInitThread() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each getInstance result is discarded; these calls run here only for what
                // constructing each singleton does. MSG_INIT_COMPLETE is sent only after all four
                // have returned.
                BookGetter.getInstance();
                BookshelfController.getInstance().openDatabase();
                UrlConfigManager.getInstance();
                BookCategoryConfigManager.getInstance();
                LoadingActivity.this.handler.sendEmptyMessage(100);
            }
        }).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.handler != null) {
            // Drops a pending delayed MSG_ENTER_HOME, so a destroyed splash never starts
            // MainActivity.
            this.handler.removeCallbacksAndMessages(null);
        }
        if (this.loadingWebView != null) {
            // The WebView is detached from its parent before removeAllViews and destroy are called
            // on it.
            if (!(this.loadingWebView.getParent() == null || !(this.loadingWebView.getParent() instanceof ViewGroup))) {
                ((ViewGroup) this.loadingWebView.getParent()).removeView(this.loadingWebView);
            }
            this.loadingWebView.removeAllViews();
            this.loadingWebView.destroy();
            this.loadingWebView = null;
        }
    }

    private void showDefaultView() {
        this.defaultView.setVisibility(0);
        this.loadingWebView.setVisibility(8);
    }

    private static class LoadingHandler extends Handler {
        private static final int MSG_ENTER_HOME = 101;
        private static final int MSG_INIT_COMPLETE = 100;
        /**
         * The weak reference keeps a queued delayed message from holding on to a finished
         * activity. A null or finishing activity turns every message into a no-op.
         */
        private final WeakReference<LoadingActivity> activityRef;

        public LoadingHandler(LoadingActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            LoadingActivity activity = (LoadingActivity) this.activityRef.get();
            if (activity != null && !activity.isFinishing()) {
                switch (msg.what) {
                    case MSG_INIT_COMPLETE:
                        // Keep the splash on screen for at least splashDuration
                        long curTime = System.currentTimeMillis();
                        // Remaining wait is splashDuration minus elapsed time, or 0 once elapsed
                        // reaches it. With 1200 ms and init done after 500 ms the delay is 700 ms;
                        // after 1500 ms it is 0.
                        sendEmptyMessageDelayed(101, curTime - activity.startTime < activity.splashDuration ? activity.splashDuration - (curTime - activity.startTime) : 0);
                        return;
                    case MSG_ENTER_HOME:
                        AppUtils.startActivity(activity, MainActivity.class);
                        activity.finish();
                        return;
                    default:
                        return;
                }
            }
        }
    }
}

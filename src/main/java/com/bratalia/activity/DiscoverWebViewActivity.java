/*
 * Hosts a web page in an in-app web view and adds a favorites toggle, a refresh button and
 * download handling. The start address comes from the "url" extra, and every page start updates
 * currentUrl and the collected flag. The refresh button and the lazily built more-menu both read
 * that state. A web download goes through DownloadStartListener for a confirmation, then
 * prepareDownload to find a free file name, then startDownload, which enqueues the request with
 * the system DownloadManager. cacheTipShown is recomputed on resume and after each enqueue, and
 * the menu reads it to mark its second item.
 */
package com.bratalia.activity;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bratalia.R;
import com.bratalia.control.DisposableResStore;
import com.bratalia.control.DownloadManagerHelper;
import com.bratalia.control.SearchFavorStore;
import com.bratalia.dialog.MessageDialog;
import com.bratalia.net.StringUtils;
import com.bratalia.view.ItemSelectDialog;
import com.bratalia.view.QihooWebView;
import com.utils.AppUtils;
import com.utils.ResultDispatcher;
import com.utils.Logger;
import com.utils.storage.FileUtils;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class DiscoverWebViewActivity extends BaseActivity {

    /**
     * These view fields are filled from the layout by view id, and onCreate uses them right after
     * setContentView.
     */
    @AutoFind(viewId = R.id.webview)
    private QihooWebView webView;
    @AutoFind(viewId = R.id.button_back)
    private View backButton;
    @AutoFind(viewId = R.id.button_more)
    private View moreButton;
    @AutoFind(viewId = R.id.button_refresh)
    private View refreshButton;
    @AutoFind(viewId = R.id.progress_bar)
    private ProgressBar progressBar;
    @AutoFind(viewId = R.id.indicator)
    private View indicator;

    private ItemSelectDialog moreMenu = null;
    /**
     * Positions matter: index 0 is the favorite toggle, whose label updateCollectState swaps, and
     * index 1 opens the cache manager and gets the tip check mark.
     */
    private int[] menuItems = new int[]{
        R.string.discover_collect,
        R.string.discover_more_download,
    };
    /**
     * The last address a page started loading, excluding the bundled error page; it stays null
     * until the first page starts, and both favorites and refresh use it.
     */
    private String currentUrl;
    /**
     * Mirrors whether currentUrl is in SearchFavorStore; it is written only through
     * updateCollectState.
     */
    private boolean collected;
    private DownloadManager downloadManager;
    /**
     * Set by updateCacheTip and applied to the menu's second item each time the menu is shown.
     */
    private boolean cacheTipShown;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover_webview);

        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the web view handle empty or blank addresses itself; any
                // other link is loaded into this same view, and returning true marks it as
                // handled.
                if (StringUtils.isEmpty((CharSequence) url) || url.equals("about:blank"))
                    return false;
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                // Only connection and host-lookup failures swap in the bundled error page; every
                // error, of any kind, hides the progress bar.
                if (errorCode == WebViewClient.ERROR_CONNECT
                    || errorCode == ERROR_HOST_LOOKUP)
                    view.loadUrl("file:///android_asset/404.html");
                showShareDialog();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The error page is skipped so currentUrl keeps the failed address; refresh then
                // retries that address instead of reloading the error page.
                if (!StringUtils.isEmpty((CharSequence) url) && !url.equals("file:///android_asset/404.html")) {
                    currentUrl = url;
                }
                // The favorite state is rechecked on every page start, so after following a link
                // or going back, the menu label matches the page now shown.
                if (SearchFavorStore.getInstance().contains(currentUrl)) {
                    updateCollectState(true);
                } else {
                    updateCollectState(false);
                }
                initMaskView();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                showShareDialog();
            }

        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // 如果用户收藏后修改了title，需及时更新到收藏
                if (collected) {
                    SearchFavorStore.getInstance().update(currentUrl, title);
                }
            }
        });
        webView.getSettings().setSupportZoom(true);
        webView.setDownloadListener(new DownloadStartListener());
        // If the extra is missing or empty, nothing loads and currentUrl stays null until the user
        // navigates.
        String link = getIntent().getStringExtra("url");
        if (!StringUtils.isEmpty((CharSequence) link))
            webView.loadUrl(link);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showMoreMenu();
            }
        });
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // It reloads currentUrl rather than the view's own URL, so after a connection
                // error it retries the real address.
                webView.stopLoading();
                webView.loadUrl(currentUrl);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateCacheTip();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The web view is destroyed after the activity's own teardown, and it must not be used
        // after this point.
        webView.destroy();
    }

    @Override
    public void onBackPressed() {
        // Back first walks the web history and closes the screen only when the history is empty.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            finish();
        }
    }

    /**
     * It runs at every page start and makes the progress bar visible from zero; showShareDialog
     * hides it again on finish or error.
     */
    private void initMaskView() {
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
    }

    private void showShareDialog() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * The menu may not exist yet; in that case only the flag changes, and showMoreMenu applies the
     * label when it builds the menu.
     */
    private void updateCollectState(boolean collectedNow) {
        if (collectedNow) {
            collected = true;
            if (moreMenu != null)
                moreMenu.setItemText(0, getString(R.string.discover_collected));
        } else {
            collected = false;
            if (moreMenu != null)
                moreMenu.setItemText(0, getString(R.string.discover_collect));
        }
    }

    private class DownloadStartListener implements DownloadListener {

        @Override
        public void onDownloadStart(String url, String userAgent,
                                    String contentDisposition, final String mimetype,
                                    long contentLength) {
            // The name comes from the Content-Disposition header first, falling back to the last
            // part of the URL.
            String fileName = FileUtils.getFileNameFromDisposition(contentDisposition);
            if (StringUtils.isEmpty((CharSequence) fileName))
                fileName = FileUtils.getFileNameFromUrl(url);
            try {
                // The name is percent-decoded with a charset chosen by StringUtils.isUtf8. A
                // malformed escape throws IllegalArgumentException, which is caught, so the
                // undecoded name is kept.
                if (StringUtils.isUtf8(fileName))
                    fileName = URLDecoder.decode(fileName, "UTF-8");
                else
                    fileName = URLDecoder.decode(fileName, "GBK");
            } catch (UnsupportedEncodingException | IllegalArgumentException e1) {
                e1.printStackTrace();
            }
            // Keeping only the last path segment stops a decoded name containing slashes from
            // pointing into subfolders.
            fileName = new File(fileName).getName();
            String sLength = "";
            // Sizes over 1048576 bytes print in MB, for example 1572864 gives "1.50MB". Sizes over
            // 1024 print in KB, for example 2048 gives "2.00KB". A length of zero or less, which
            // is what an unknown length gives, falls back to fixed placeholder text.
            if (contentLength > 1024 * 1024)
                sLength = String.format("%.2fMB", (float) contentLength / 1024 / 1024);
            else if (contentLength > 1024)
                sLength = String.format("%.2fKB", (float) contentLength / 1024);
            else if (contentLength > 0)
                sLength = contentLength + "B";
            else
                sLength = "未知";
            String folder = ResultDispatcher.getDownloadDir();
            MessageDialog messageDialog = new MessageDialog(DiscoverWebViewActivity.this);
            messageDialog.setTitle(getString(R.string.alert_title));
            messageDialog.setMessage(String.format(getString(R.string.discover_download_notify), fileName, sLength, folder));
            // This is a final copy so the click listener can capture the fully decoded name.
            final String name = fileName;
            messageDialog.setPositiveButton(R.string.confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Nothing is downloaded until the user confirms; the negative button only
                    // dismisses the dialog.
                    prepareDownload(Uri.parse(url), name, mimetype);
                }
            });
            messageDialog.setNegativeButton(getString(R.string.cancel), null);
            messageDialog.show();
        }
    }

    private void startDownload(Uri uri, String name, String mimetype) {
        // When the system download manager is disabled, the user gets a toast and its settings
        // screen, nothing is enqueued, and the download must be started again afterwards.
        if (!DownloadManagerHelper.isDownloadManagerEnabled(this)) {
            showToastRes(R.string.more_setting_plugin_downloadmanager_enable);
            DownloadManagerHelper.openDownloadManagerSettings(this);
        } else {
            try {
                DownloadManager.Request request = new DownloadManager.Request(uri);
                // Mobile and Wi-Fi are both allowed, but roaming is excluded on the next line.
                request.setAllowedNetworkTypes(
                    DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                request.setAllowedOverRoaming(false);
                request.setMimeType(mimetype);
                // The file lands in the same public folder that prepareDownload scanned, under the
                // name it chose.
                request.setDestinationInExternalPublicDir("/hsreader-download", name);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                request.setVisibleInDownloadsUi(true);
                request.setTitle(name);
                // Any exception while building or enqueueing the request is logged with a failure
                // toast, and the method returns before the success toast and the tip refresh.
                downloadManager.enqueue(request);
            } catch (Exception e) {
                Logger.error("download manager", e);
                showToastRes(R.string.discover_download_status_fail);
                return;
            }
            showToastRes(R.string.discover_download_toast);
            // A new download can make the download folder non-empty, so the indicator is
            // recomputed here.
            updateCacheTip();
        }
    }

    private void prepareDownload(Uri uri, String name, String mimetype) {
        String filename = name;
        // This is the same public folder that startDownload writes to, so the free-name search
        // below checks real collisions.
        File dir = Environment.getExternalStoragePublicDirectory("/hsreader-download");
        if (!dir.exists()) {
            if (!dir.mkdir()) {
            }
        }
        // If the folder could not be made a directory, no dialog and no download follow.
        if (dir.isDirectory()) {
            String path = dir.getAbsolutePath();
            String pre = filename;
            String suf = "";
            // The name is split at its last dot. For example, "book.txt" gives the stem "book" and
            // the extension ".txt". A leading dot, as in ".cfg", gives index 0, so the whole name
            // stays the stem.
            if (FileUtils.hasExtension(filename)) {
                int index = filename.lastIndexOf(".");
                if (index > 0) {
                    pre = filename.substring(0, index);
                    suf = filename.substring(index);
                }
            }
            boolean exist = false;
            int i = 1;
            // find the first free name of the form "name(n).ext"
            while (true) {
                // Example: if "book.txt" and "book(1).txt" both exist, the loop tries
                // "book(1).txt", then "book(2).txt", and stops at the first name not on disk.
                File file = new File(path + "/" + filename);
                if (!file.exists()) {
                    // When the name had to change, the user confirms a dialog showing the original
                    // and the new name; otherwise the download starts at once.
                    if (exist) {
                        MessageDialog messageDialog = new MessageDialog(DiscoverWebViewActivity.this);
                        messageDialog.setTitle(getString(R.string.alert_title));
                        messageDialog.setMessage(String.format(getString(R.string.discover_download_file_existed),
                            name, filename));
                        final String fn = filename;
                        messageDialog.setPositiveButton(R.string.confirm, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startDownload(uri, fn, mimetype);
                            }
                        });
                        messageDialog.setNegativeButton(getString(R.string.cancel), null);
                        messageDialog.show();
                    } else {
                        startDownload(uri, filename, mimetype);
                    }
                    break;
                }
                exist = true;
                filename = pre + "(" + i + ")" + suf;
                i++;
            }
        }
    }

    private void showMoreMenu() {
        // The menu is built once and reused. It is 150dp wide and anchored at the top end just
        // below the action bar height, with the dim-behind flag cleared so the page stays visible.
        if (moreMenu == null) {
            moreMenu = new ItemSelectDialog(this, menuItems);
            WindowManager.LayoutParams params = moreMenu.getWindow().getAttributes();
            params.width = AppUtils.dpToPx(150.0F);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            params.gravity = Gravity.TOP | Gravity.END;
            params.x = AppUtils.dpToPx(0.0F);
            params.y = getResources().getDimensionPixelSize(R.dimen.actionbar_height) - AppUtils.dpToPx(4.0F);
            params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            moreMenu.setItemSelectListener(new ItemSelectDialog.ItemSelectListener() {
                @Override
                public void onItemSelected(int position) {
                    switch (position) {
                        case 0:
                            // With no page started yet there is nothing to save, so the item does
                            // nothing.
                            if (!StringUtils.isEmpty((CharSequence) currentUrl)) {
                                if (collected) {
                                    SearchFavorStore.getInstance().remove(currentUrl);
                                    updateCollectState(false);
                                    showToastRes(R.string.discover_uncollect_success);
                                } else {
                                    // The first save ever shows a different toast and marks that
                                    // one-time flag, so later saves get the normal toast.
                                    if (DisposableResStore.getInstance().isAvailable(DisposableResStore.flagBit2)) {
                                        showToastRes(R.string.discover_collect_success_first);
                                        DisposableResStore.getInstance().markShown(DisposableResStore.flagBit2);
                                    } else {
                                        showToastRes(R.string.discover_collect_success);
                                    }
                                    // The current page title is stored with the address;
                                    // onReceivedTitle keeps it updated while collected stays true.
                                    SearchFavorStore.getInstance().add(currentUrl, webView.getTitle());
                                    updateCollectState(true);
                                }
                            }
                            break;
                        case 1:
                            Intent intent = new Intent(DiscoverWebViewActivity.this, CacheManagerActivity.class);
                            // The cache manager is opened with "select" set to 1.
                            intent.putExtra("select", 1);
                            openIntent(intent);
                            break;
                    }
                }
            });
            // A freshly built menu starts with the default label, so the current collected flag is
            // applied to item 0 before the first show.
            updateCollectState(collected);
        }
        moreMenu.show();
        // The check mark on item 1 is set after show on every call, so it follows the latest
        // cacheTipShown.
        moreMenu.setItemChecked(1, cacheTipShown);
    }

    private void updateCacheTip() {
        if (indicator != null) {
            // The tip shows only while the one-time flag is still available and the download
            // folder holds something.
            cacheTipShown = DisposableResStore.getInstance().isAvailable(DisposableResStore.flagBit5)
                    && !CacheEbookManagerFragment.isDownloadDirEmpty();
            if (cacheTipShown)
                indicator.setVisibility(View.VISIBLE);
            else
                indicator.setVisibility(View.GONE);
        }
    }
}

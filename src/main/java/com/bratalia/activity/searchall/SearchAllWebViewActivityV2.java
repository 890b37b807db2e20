/*
 * Hosts a web view that either runs a web search for a query passed as the search_key extra, or
 * opens a url extra for a known book host and id. In search mode, clicking a link whose url
 * carries a bid parameter opens the book intro page and records whether that book is on the shelf.
 * In url mode, a signed source lookup runs through ContentCache; if the first source matches the
 * page's host, an add button and a guide overlay appear after a delay. The fields searchMode,
 * showPending and bookId tie the web client callbacks, back handling and the add button together.
 * Downloads started in the page go through a confirm dialog, get a file name that is not yet
 * taken, and are queued with the system DownloadManager.
 */
package com.bratalia.activity.searchall;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.activity.BaseActivity;
import com.bratalia.activity.BookIntroPageV3;
import com.bratalia.activity.WapContentActivity;
import com.bratalia.control.BookGetter;
import com.bratalia.control.BookshelfController;
import com.bratalia.control.ContentCache;
import com.bratalia.control.DownloadManagerHelper;
import com.bratalia.control.SearchHistory;
import com.bratalia.dialog.MessageDialog;
import com.bratalia.net.StringUtils;
import com.bratalia.modal.Book;
import com.bratalia.modal.DBBookMeta;
import com.bratalia.modal.DBReadRecord;
import com.bratalia.view.QihooWebView;
import com.bratalia.view.SourceListDialog.BookSource;
import com.bratalia.widget.PopupView;
import com.utils.AppUtils;
import com.utils.NetworkUtils;
import com.utils.config.UrlConfigManager;
import com.utils.Logger;
import com.utils.storage.FileUtils;
import qihoo.cn.http.WapRuleManager;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchAllWebViewActivityV2 extends BaseActivity {

    /**
     * Folder under external public storage that both saveToDownloads and startDownload use as the
     * download destination.
     */
    private static final String DOWNLOAD_HOME = "/hsreader-download";

    @AutoFind(viewId = R.id.webview)
    private QihooWebView webView;

    @AutoFind(viewId = R.id.title)
    private TextView titleView;

    @AutoFind(viewId = R.id.button_back)
    private View backButton;

    @AutoFind(viewId = R.id.progress_bar)
    private ProgressBar progressBar;

    @AutoFind(viewId = R.id.tv_add)
    private TextView addButton;

    @AutoFind(viewId = R.id.close_btn)
    private ImageView closeButton;

    @AutoFind(viewId = R.id.guide_view)
    private View guideView;

    private DownloadManager downloadManager;

    private PopupView exitDialog;
    private boolean dialogShowing;

    /**
     * Whether bookId is on the shelf; refreshed on result clicks, in fetchSources and on resume
     * while the add button is showing.
     */
    private boolean inBookshelf = false;

    private DBReadRecord readRecord = null;

    /**
     * Book id from the intent or from the bid parameter of the last clicked result link; reset to
     * null after a click on any other link in search mode.
     */
    private String bookId = null;
    /**
     * Source id of the first fetched source, set only when that source's url equals the mapped
     * host; the reader is opened at it when the book is added.
     */
    private String chapterId;
    private String siteHost = null;

    /**
     * Pending source request from ContentCache, kept so onDestroy can cancel it and cleared once
     * sources arrive.
     */
    private AsyncTask searchTask;
    /**
     * True only when started with a search key; it switches link handling, title updates, back
     * handling and the reveal delay.
     */
    private boolean searchMode;
    /**
     * Set by bindAddButton and cleared by hideGuide, so a delayed reveal that fires after the
     * guide was hidden does nothing; it is read from the posted Runnable.
     */
    private volatile boolean showPending;
    /**
     * Last started url other than the bundled error page, so loading the error page never
     * overwrites it.
     */
    private String currentUrl;

    private String[] trustedHosts = { "yanbowenhua", "huhu.jzm81", "wzflourish", "72bss", "sinaimg", "alicdn" };

    private Activity activity;

    /**
     * Static, so it is shared by all instances; when set and the book has no stored meta, adding
     * the book stores it.
     */
    private static Book.BookMeta bookMeta;

    /**
     * Launches the search page for key, then records key in the search history.
     */
    public static void startSearch(Activity context, String key) {
        Intent intent = new Intent(context, SearchAllWebViewActivity.class);
        intent.putExtra("search_key", key);
        AppUtils.startActivity(context, intent);
        SearchHistory.getAllInstance().addHistory(key);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_all_webview);

        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        activity=this;

        // The web view clients are set before loadFromIntent starts the first load, so that load's
        // page callbacks reach them.
        initWebView();
        loadFromIntent();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guideView.setVisibility(View.GONE);
            }
        });
    }

    private void initWebView() {

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only search pages are intercepted; returning false always lets the web view load
                // the url itself.
                if (searchMode) {
                    final String URL_PATTERN = "https://.+bid=([^&]+)";
                    Matcher matcher = Pattern.compile(URL_PATTERN).matcher(url);
                    if (matcher.find()) {
                        try {
                            bookId = matcher.group(1);
                            BookIntroPageV3.startById(SearchAllWebViewActivityV2.this, bookId);
                        } catch (Exception e) {
                        }
                        // The shelf check runs only when a non-empty id was captured.
                        if (!TextUtils.isEmpty(bookId)) {
                            inBookshelf = BookshelfController.getInstance().isOnShelf(bookId);
                        }
                    } else {
                        // Any other link clears bookId and hides the add button and guide.
                        bookId = null;
                        hideGuide();
                    }
                }
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // -2 and -6 are WebViewClient.ERROR_HOST_LOOKUP and ERROR_CONNECT; only these load
                // the bundled 404 page, while other errors just hide the progress bar.
                if (errorCode == -2 || errorCode == -6) {
                    view.loadUrl("file:///android_asset/404.html");
                }
                hideProgress();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The bundled error page is skipped so currentUrl keeps the last real page.
                if (!StringUtils.isEmpty(url) && !url.equals("file:///android_asset/404.html")) {
                    currentUrl = url;
                }
                showProgress();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                hideProgress();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Outside search mode the title stays as the host set in loadFromIntent.
                if (searchMode) {
                    titleView.setText(title);
                }
            }

        });
        webView.getSettings().setSupportZoom(true);
        webView.setDownloadListener(new DownloadStartListener());

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void loadFromIntent() {
        Intent intent = getIntent();
        if (intent.hasExtra("search_key")) {
            String key = intent.getStringExtra("search_key");
            try {
                // The key is UTF-8 percent-encoded before it goes into the q parameter, for
                // example "a b" becomes a+b; if encoding fails nothing loads, but search mode is
                // still set.
                String url = String.format("https://m.so.com/s?q=%s", URLEncoder.encode(key, "utf-8"));
                webView.loadUrl(url);
            } catch (Exception e) {
            }
            searchMode = true;
            titleView.setText("360小说");
        } else {
            // Without a search key, the url, host and id extras are each optional, and the source
            // lookup runs only when an id is given.
            String url = intent.getStringExtra("url");
            if (!StringUtils.isEmpty(url)) {
                webView.loadUrl(url);
                searchMode = false;
            }
            siteHost = intent.getStringExtra("host");
            if (!StringUtils.isEmpty(siteHost)) {
                titleView.setText(siteHost);
            }
            bookId = intent.getStringExtra("id");
            if (!StringUtils.isEmpty(bookId)) {
                fetchSources();
            }
        }
    }

    /**
     * A result for request code 200 steps the web view back one page.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200) {
            webView.goBack();
        }
    }

    @Override
    protected void onResume() {
        // The shelf state is refreshed only while the button is showing, and the button is rebound
        // so its click action matches the shelf on return from another screen.
        if (addButton.getVisibility() == View.VISIBLE) {
            inBookshelf = BookshelfController.getInstance().isOnShelf(bookId);
            bindAddButton(inBookshelf);
        }
        super.onResume();
    }

    /**
     * If the book is already on the shelf, the button is bound at once to open the reader.
     * Otherwise the sources for bookId are requested for the site's mapped host, and the button
     * appears only if the first source belongs to that host.
     */
    private void fetchSources() {
        readRecord = BookshelfController.getInstance().findReadRecord(bookId);
        inBookshelf = BookshelfController.getInstance().isOnShelf(bookId);
        if (inBookshelf) {
            bindAddButton(true);
        } else {
            // The same url is the cache key, so onError removes exactly this cached entry.
            final String requestUrl = UrlConfigManager.getInstance().formatSignedUrl(
                    "CHANGE_SOURCE_URL",
                    8, bookId,
                    "", "", "", "", 1,
                    WapRuleManager.getInstance().hostForPrefix(siteHost), 1, 0);
            ContentCache.LoadCallback callback = new ContentCache.LoadCallback() {
                @Override
                public void onSuccess(Object object) {
                    // convert runs on the response text first, so this receives the list built by
                    // parseSources, which may be null.
                    handleSources((ArrayList<BookSource>) object);
                }

                @Override
                public Object convert(String html) {
                    return parseSources(html);
                }

                public void handleSources(final ArrayList<BookSource> sources) {
                    if (sources == null || sources.size() == 0) {
                        onError(null);
                    } else {
                        searchTask = null;
                        BookSource source = sources.get(0);
                        String refSiteHost = WapRuleManager.getInstance().hostForPrefix(siteHost);
                        // Only the first source is compared; if its url differs from the mapped
                        // host, the button stays hidden and chapterId stays unset.
                        if (refSiteHost.equals(source.getUrl())) {
                            chapterId = source.getSid();
                            bindAddButton(false);
                        }
                    }
                }

                @Override
                public void onError(String msg) {
                    // Removing the cached reply makes the next lookup fetch again instead of
                    // reusing a failed or empty result.
                    ContentCache.getInstance().remove(requestUrl);
                }

                public ArrayList<BookSource> parseSources(String page) {
                    ArrayList<BookSource> list = null;
                    try {
                        JSONObject json = new JSONObject(page);
                        // errno defaults to 1, so a reply without errno counts as a failure and
                        // yields null.
                        if (json.optInt("errno", 1) == 0) {
                            JSONArray sources = json.optJSONArray("sources");
                            // A missing or empty array leaves the list null, which handleSources
                            // then treats as an error.
                            if (sources != null && sources.length() > 0) {
                                int n = sources.length();
                                list = new ArrayList<BookSource>(sources.length());
                                for (int i = 0; i < n; i++) {
                                    JSONObject object = sources.optJSONObject(i);
                                    if (object != null) {
                                        BookSource aSource = new BookSource(object.optString("site_name"),
                                                object.optString("sid"), object.optString("site"),
                                                object.optString("last_chapter_title"),
                                                object.optInt("chapter_count"),
                                                object.optInt("update_time"));
                                        // Sources that fail isUsable are dropped, so the list can
                                        // be non-null but empty, which handleSources also treats
                                        // as an error.
                                        if (aSource.isUsable()) {
                                            list.add(aSource);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ignored) {
                    }
                    // Returns null if the JSON failed to parse, or the entries added so far if a
                    // later step threw.
                    return list;
                }
            };
            searchTask = ContentCache.getInstance().asyncGet(requestUrl, callback, 300);
        }
    }

    /**
     * Reveals the add button and guide after 1200 ms in search mode or 500 ms otherwise, unless
     * hideGuide runs first. onShelf is captured when bound: if false, a click adds the book, shows
     * a success or shelf-full toast, stores bookMeta if none is stored, and opens the reader at
     * chapterId; if true, a click opens the reader with an empty chapter id.
     */
    private void bindAddButton(final boolean onShelf) {
        showPending = true;
        guideView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (showPending) {
                    addButton.setVisibility(View.VISIBLE);
                    guideView.setVisibility(View.VISIBLE);
                }
            }
        }, searchMode ? 1200 : 500);
        addButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!onShelf) {
                    boolean ret = BookshelfController.getInstance().addToShelfInArea(bookId, 1);
                    if (ret) {
                        showToastRes(R.string.add_bookshelf_succ);
                    } else {
                        showToastRes(R.string.err_bookshelf_is_full);
                    }
                    if (bookMeta != null && BookGetter.getInstance().getBookMeta(bookId) == null) {
                      BookGetter.getInstance().updateBookMeta(bookId, DBBookMeta.parseToDB(bookMeta));
                    }
                    // The reader opens even when adding failed because the shelf is full.
                    WapContentActivity.startReader(SearchAllWebViewActivityV2.this, bookId, chapterId, true);
                }
                else {
                    WapContentActivity.startReader(SearchAllWebViewActivityV2.this, bookId, "", false);
                }
            }
        });
    }


    /**
     * Clearing showPending also cancels any reveal that bindAddButton has already posted.
     */
    private void hideGuide() {
        showPending = false;
        addButton.setVisibility(View.GONE);
        guideView.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // The pending source request is cancelled so it does not outlive the activity.
        AppUtils.cancelTask(searchTask);
        super.onDestroy();
        webView.destroy();
    }

    @Override
    public void onBackPressed() {
        // While the exit dialog is open, back only dismisses it.
        if (dialogShowing) {
            exitDialog.dismiss();
        } else {
            if (webView.canGoBack()) {
                webView.goBack();
                // In search mode, stepping back also hides the add button and guide.
                if (searchMode) {
                    hideGuide();
                }
            } else {
                finish();
            }
        }
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        // Resetting to zero keeps a new page from starting at the previous page's progress.
        progressBar.setProgress(0);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * When the system download manager is disabled, the user is sent to its settings and nothing
     * is queued. Otherwise the request runs over mobile or Wi-Fi but not roaming, saves to
     * DOWNLOAD_HOME/filename and shows a notification.
     */
    private void startDownload(Uri uri, String filename, String mimeType) {
        if (!DownloadManagerHelper.isDownloadManagerEnabled(this)) {
            showToastRes(R.string.more_setting_plugin_downloadmanager_enable);
            DownloadManagerHelper.openDownloadManagerSettings(this);
        } else {
            try {
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                        | DownloadManager.Request.NETWORK_WIFI);
                request.setAllowedOverRoaming(false);
                request.setMimeType(mimeType);
                request.setDestinationInExternalPublicDir(DOWNLOAD_HOME, filename);
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                request.setVisibleInDownloadsUi(true);
                request.setTitle(filename);
                downloadManager.enqueue(request);
                showToastRes(R.string.discover_download_toast);
            } catch (Exception e) {
                Logger.error("download manager", e);
                showToastRes(R.string.discover_download_status_fail);
            }
        }
    }

    private void saveToDownloads(Uri uri, String filename, String mimeType) {
        File downloadDir = Environment.getExternalStoragePublicDirectory(DOWNLOAD_HOME);
        if (!downloadDir.exists()) {
            if (downloadDir.mkdir()) {
            }
        }
        // If the folder is missing and could not be made, nothing happens.
        if (downloadDir.isDirectory()) {
            try {
                // Canonical paths catch a name that would land outside the folder, such as ../x;
                // such a name, or an IO error here, ends the download without any message.
                File target = new File(downloadDir, filename).getCanonicalFile();
                if (!downloadDir.getCanonicalFile().equals(target.getParentFile())) {
                    return;
                }
            } catch (IOException e) {
                Logger.error("download manager", e);
                return;
            }
            String downloadPath = downloadDir.getAbsolutePath();
            int suffix = 1;
            boolean matched = false;
            String extension = "";
            String basePath = filename;
            if (FileUtils.hasExtension(filename)) {
                // dotIndex > 0 keeps a leading-dot name such as .cfg whole, so the counter is
                // appended at its end.
                int dotIndex = filename.lastIndexOf(".");
                if (dotIndex > 0) {
                    basePath = filename.substring(0, dotIndex);
                    extension = filename.substring(dotIndex);
                }
            }
            // find the first name not yet taken in the download folder
            String candidate = filename;
            while (true) {
                String candidatePath = downloadPath + "/" + candidate;
                if (!new File(candidatePath).exists()) {
                    break;
                }
                // Example: if book.txt and book(1).txt both exist, the loop settles on
                // book(2).txt.
                candidate = basePath + "(" + (suffix++) + ")" + extension;
                matched = true;
            }
            // When the name was taken, the user confirms the new name before anything is queued;
            // cancel drops the download.
            if (matched) {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(getString(R.string.alert_title));
                dialog.setMessage(
                        String.format(getString(R.string.discover_download_file_existed),
                        filename, candidate));
                final String newName = candidate;
                dialog.setPositiveButton(R.string.confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startDownload(uri, newName, mimeType);
                    }
                });
                dialog.setNegativeButton(getString(R.string.cancel), null);
                dialog.show();
            } else {
                startDownload(uri, filename, mimeType);
            }
        }
    }

    /**
     * Receives the web view's download requests, builds a bare file name and a readable size, and
     * asks the user before saving.
     */
    private class DownloadStartListener implements DownloadListener {
        @Override
        public void onDownloadStart(final String url, String userAgent, String contentDisposition,
                final String mimeType, long contentLength) {
            // The Content-Disposition name is preferred; the url's own name is used only when that
            // yields none.
            String filename = FileUtils.fileNameFromDisposition(contentDisposition);
            if (StringUtils.isEmpty(filename)) {
                filename = FileUtils.fileNameFromUrl(url);
            }
            try {
                // The name is percent-decoded as UTF-8 when isUtf8 says so, and as GBK otherwise;
                // a decode error keeps the raw name.
                if (StringUtils.isUtf8(filename)) {
                    filename = URLDecoder.decode(filename, "UTF-8");
                } else {
                    filename = URLDecoder.decode(filename, "GBK");
                }
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            if (filename != null) {
                // Only the last path part is kept, so a/b.txt becomes b.txt.
                filename = new File(filename).getName();
            }
            final String fullpath = filename;

            String fileSize;
            // Example: 1572864 bytes prints 1.50MB and 2048 prints 2.00KB, while a length of zero
            // or less shows a fixed label.
            if (contentLength > 1024 * 1024) {
                fileSize = String.format("%.2fMB", contentLength / 1024f / 1024f);
            } else if (contentLength > 1024) {
                fileSize = String.format("%.2fKB", contentLength / 1024f);
            } else if (contentLength > 0) {
                fileSize = contentLength + "B";
            } else {
                fileSize = "未知";
            }
            // The network type is shown in the prompt next to the file name and size.
            String networkType = NetworkUtils.getNetworkTypeName();
            MessageDialog dialog = new MessageDialog(SearchAllWebViewActivityV2.this);
            dialog.setTitle(getString(R.string.alert_title));
            dialog.setMessage(
                    String.format(getString(R.string.discover_download_notify), filename, fileSize, networkType));
            dialog.setPositiveButton(R.string.confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveToDownloads(Uri.parse(url), fullpath, mimeType);
                }
            });
            dialog.setNegativeButton(getString(R.string.cancel), null);
            dialog.show();
        }
    }

}

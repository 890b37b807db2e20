/*
 * An Android screen that shows a WebView in one of two modes, chosen by which launcher built its
 * Intent. In search mode it loads a web search for the keyword, resolves a book id for it in the
 * background, and shows a tappable book card while the user is on a page whose bid parameter
 * matches that id. In book-page mode it opens the given URL and, when a book id is supplied,
 * checks the shelf or fetches the book's sources, then shows an add/read button after a short
 * delay. Shared state (bookId, searchMode, loaded and the static bookMeta) ties the launchers, the
 * WebView callbacks and the button together. Downloads started by the page go through a
 * confirmation dialog and a rename-on-collision check before reaching the system DownloadManager.
 */
package com.bratalia.activity.searchall;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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
import com.bratalia.control.BookSearcher2;
import com.bratalia.control.BookSearcher360;
import com.bratalia.control.BookshelfController;
import com.bratalia.control.ContentCache;
import com.bratalia.control.DownloadManagerHelper;
import com.bratalia.control.SearchHistory;
import com.bratalia.dialog.MessageDialog;
import com.bratalia.modal.Book;
import com.bratalia.modal.DBBookMeta;
import com.bratalia.modal.DBReadRecord;
import com.bratalia.net.ImageOptions;
import com.bratalia.net.StringUtils;
import com.bratalia.view.QihooWebView;
import com.bratalia.view.SourceListDialog;
import com.bratalia.widget.PopupView;
import com.utils.AppUtils;
import com.utils.ImageLoader;
import com.utils.NetworkUtils;
import com.utils.config.UrlConfigManager;
import com.utils.Logger;
import com.utils.storage.FileUtils;
import qihoo.cn.http.WapRuleManager;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onCreate touches lyt_book_info right after setContentView, so the AutoFind fields must already
 * be bound when setContentView returns.
 */
public class SearchAllWebViewActivity extends BaseActivity {
    @AutoFind(viewId = R.id.webview)
    private QihooWebView webView;

    @AutoFind(viewId = R.id.title)
    private TextView titleView;

    @AutoFind(viewId = R.id.button_back)
    private View button_back;

    @AutoFind(viewId = R.id.progress_bar)
    private ProgressBar progressBar;

    @AutoFind(viewId = R.id.tv_add)
    private TextView tv_add;

    @AutoFind(viewId = R.id.close_btn)
    private ImageView close_btn;

    @AutoFind(viewId = R.id.guide_view)
    private View guide_view;

    @AutoFind(viewId = R.id.lyt_book_info)
    private View lyt_book_info;

    @AutoFind(viewId = R.id.imageView_book_cover)
    private ImageView imageView_book_cover;

    @AutoFind(viewId = R.id.textView_bookname)
    private TextView textView_bookname;

    @AutoFind(viewId = R.id.textView_author)
    private TextView textView_author;

    @AutoFind(viewId = R.id.textView_desc)
    private TextView textView_desc;

    private PopupView popupView;

    private boolean dialogShowing;

    /**
     * Obtained once in onCreate; startDownload enqueues every request through it.
     */
    private DownloadManager downloadManager;

    private Activity activity;

    /**
     * True only when the Intent carried search_key; it gates URL interception, page-title updates
     * and hiding the add button on back navigation.
     */
    private boolean searchMode;

    /**
     * Holds the address of the last page that started loading, but never the local 404 page, so a
     * failed load keeps the real address here.
     */
    private String currentUrl;

    /**
     * Refreshed from the shelf controller in fetchSources and again in onResume.
     */
    private boolean isBookShelf = false;
    private DBReadRecord readRecord = null;

    /**
     * Static, so it survives across launches: launchBookPage overwrites it only when given a
     * non-null book, and the add button reads it to store metadata.
     */
    private static Book.BookMeta bookMeta;

    /**
     * In book-page mode bookId comes from the id extra; in search mode it stays null until
     * resolveSearchKey's callback sets it.
     */
    private String bookId,host;

    /**
     * The sid of the first matching source, handed to the reader when a book is added from this
     * screen.
     */
    private String sourceUrl;
    /**
     * The pending source request, kept so onDestroy can cancel it; it is cleared once a non-empty
     * source list arrives.
     */
    private AsyncTask lastTask;
    // set once the add button is hidden, cancels its pending delayed display
    private volatile boolean loaded;

    private String[] urls = new String[]{"yanbowenhua","huhu.jzm81","wzflourish","72bss","sinaimg","alicdn"};

    /**
     * With a null book no id extra is written, so the opened page never triggers fetchSources, and
     * the static bookMeta keeps its previous value.
     */
    public static void launchBookPage(Activity activity, String url,String host, Book.BookMeta book) {
        Intent intent = new Intent(activity, SearchAllWebViewActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("host", host);
            if(book != null){
                intent.putExtra("id", book.id);
                bookMeta = book;
            }
            AppUtils.startActivity(activity, intent);
    }

    public static void launchSearch(Activity activity, String keyword) {
        Intent intent = new Intent(activity, SearchAllWebViewActivity.class);
        intent.putExtra("search_key", keyword);
        AppUtils.startActivity(activity, intent);
        // The keyword is recorded in the whole-web history after the activity is started.
        SearchHistory.getAllInstance().addHistory(keyword);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_all_webview);
        // The book card stays hidden until loadBookInfo receives a result in search mode.
        lyt_book_info.setVisibility(View.GONE);
        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        activity = this;
        showShareDialog();
        // The WebView clients are attached before handleIntent issues the first loadUrl, so they
        // are in place for that first page.
        handleIntent();
        close_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                guide_view.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Attaches the navigation, error, progress and title handlers, the download listener and the
     * back button; no dialog is shown here.
     */
    private void showShareDialog() {
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if(searchMode) {
                    String regex = "https://.+bid=([^&]+)";
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(url);
                    if (matcher.find()) {
                        try {
                            if (bookId.equals(matcher.group(1))) {
                                lyt_book_info.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception ignored) {

                        }
                    } else {
                        // Any navigation to a URL without a bid parameter hides both the book card
                        // and the add button.
                        lyt_book_info.setVisibility(View.GONE);
                        hideAddButton();
                    }
                }
                // Returning false lets the WebView load every URL itself; the override only
                // adjusts views.
                return false;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // Only connection and host-lookup failures swap in the bundled 404 page; other
                // errors just hide the progress bar.
                if (errorCode == ERROR_CONNECT || errorCode == ERROR_HOST_LOOKUP) {
                    view.loadUrl("file:///android_asset/404.html");
                }

                hideProgress();
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (!StringUtils.isEmpty(url) && !url.equals("file:///android_asset/404.html")) {
                    currentUrl = url;
                }
                showProgress();
            }

            public void onPageFinished(WebView view, String url) {
                hideProgress();
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.setProgress(newProgress);
            }

            public void onReceivedTitle(WebView view, String title) {
                // In book-page mode the title keeps the host text set in handleIntent.
                if(searchMode) {
                    titleView.setText(title);
                }
            }
        });
        webView.getSettings().setSupportZoom(true);
        webView.setDownloadListener(new DownloadHandler());

        button_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void handleIntent(){
        Intent intent = getIntent();
        // A search_key extra takes priority, so url, host and id extras are ignored in search
        // mode.
        if(intent.hasExtra("search_key")){
            String searchKey = intent.getStringExtra("search_key");
            try {
                // The keyword is URL-encoded as UTF-8, e.g. "a b" becomes q=a+b; if encoding
                // throws, nothing loads, but search mode and the book-id lookup still go ahead.
                String searchUrl = String.format("https://m.so.com/s?q=%s", URLEncoder.encode(searchKey, "utf-8"));
                webView.loadUrl(searchUrl);
            } catch (Exception ignore) {}
            searchMode = true;

            titleView.setText(("360小说"));

            // The author is passed empty, so the lookup relies on the keyword alone.
            resolveSearchKey(searchKey, "");
        }else{
            String url = intent.getStringExtra("url");
            // An empty url loads nothing and leaves searchMode at its default of false.
            if (!StringUtils.isEmpty(url)) {
                webView.loadUrl(url);
                searchMode = false;
            }
            host = intent.getStringExtra("host");
            if (!StringUtils.isEmpty(host)) {
                titleView.setText(host);
            }
            bookId = intent.getStringExtra("id");
            // Sources are fetched only when an id was supplied, so the add button never appears
            // for a bare URL.
            if(!StringUtils.isEmpty(bookId)){
                fetchSources();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result for request code 200 steps the page back one history entry, whatever the
        // result code.
        if(requestCode == 200){
            webView.goBack();
        }
    }

    @Override
    protected void onResume() {
        // The refresh runs only when the button is already visible: it rechecks shelf membership
        // and rebinds the click handler, so a book added meanwhile now opens in read mode.
        if(tv_add.getVisibility() == View.VISIBLE) {
            isBookShelf = BookshelfController.getInstance().isOnShelf(bookId);
            showAddButton(isBookShelf);
        }
        super.onResume();
    }

    //提前获取书源
    private void fetchSources() {
        readRecord = BookshelfController.getInstance().findReadRecord(bookId);
        isBookShelf = BookshelfController.getInstance().isOnShelf(bookId);
        // A book already on the shelf gets the button in read mode straight away, with no network
        // request.
        if(isBookShelf) {
            showAddButton(true);
        } else{
            // The signed URL is built from bookId and the host that host's prefix maps to, and it
            // doubles as the cache key that onError removes.
            final String url = UrlConfigManager.getInstance().formatSignedUrl("CHANGE_SOURCE_URL",
                    8, bookId, "", "", "", "", 1, WapRuleManager.getInstance().hostForPrefix(host), 1, 0);
            ContentCache.LoadCallback callback = new ContentCache.LoadCallback<ArrayList<SourceListDialog.BookSource>>() {
                @Override
                public void onSuccess(ArrayList<SourceListDialog.BookSource> bookSources) {
                    if (bookSources != null && bookSources.size() != 0) {
                        lastTask = null;
                        SourceListDialog.BookSource bookSource = bookSources.get(0);
                        // Only the first source is considered, and the button appears only when its
                        // site URL is on the host the opened page's host prefix maps to.
                        if(WapRuleManager.getInstance().hostForPrefix(host).equals(AppUtils.getHost2(bookSource.getUrl()))){
                            sourceUrl = bookSource.getSid();
                            showAddButton(false);
                        }
                    } else {
                        onError(null);
                    }
                }

                @Override
                public void onError(String error) {
                    ContentCache.getInstance().remove(url); //失败移除
                }

                @Override
                public ArrayList<SourceListDialog.BookSource> convert(String content) {
                    try {
                        JSONObject jsObject = new JSONObject(content);
                        // errno defaults to 1, so a reply without that field is treated as a
                        // failure and convert returns null.
                        if (jsObject.optInt("errno", 1) == 0) {

                            JSONArray sourceArray = jsObject.optJSONArray("sources");
                            // A missing or empty source array returns null, which reaches onError
                            // through onSuccess.
                            if (sourceArray != null && sourceArray.length() > 0) {
                                int len = sourceArray.length();
                                ArrayList<SourceListDialog.BookSource> bookSources = new ArrayList<SourceListDialog.BookSource>(sourceArray.length());
                                SourceListDialog.BookSource bs;
                                JSONObject bsJs;
                                for (int i = 0; i < len; ++i) {
                                    bsJs = sourceArray.optJSONObject(i);
                                    // Entries that are not objects, or that fail isUsable, are
                                    // skipped, so the list can come back empty, which onSuccess
                                    // also routes to onError.
                                    if (bsJs != null) {
                                        bs = new SourceListDialog.BookSource(bsJs.optString("site_name"),
                                                bsJs.optString("sid"),
                                                bsJs.optString("site"),
                                                bsJs.optString("last_chapter_title"),
                                                bsJs.optInt("chapter_count"),
                                                bsJs.optInt("update_time"));
                                        if (bs.isUsable()) {
                                            bookSources.add(bs);
                                        }
                                    }
                                }
                                return bookSources;
                            }
                        }
                    } catch (Exception e) {
                    }
                    return null;
                }
            };

            // The returned task is stored so onDestroy can cancel it if the reply is still
            // pending.
            lastTask = ContentCache.getInstance().asyncGet(url, callback, 300);
        }
    }

    /**
     * Each call resets loaded and posts a delayed display of 1200 ms in search mode and 500 ms
     * otherwise; if hideAddButton runs before the delay ends, loaded is true and the button stays
     * hidden. The click handler is bound at once, with is_book_shelf fixed at the value passed in.
     */
    private void showAddButton(final boolean is_book_shelf) {
        loaded = false;
        guide_view.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!loaded) {
                    tv_add.setVisibility(View.VISIBLE);
                    guide_view.setVisibility(View.VISIBLE);
                }
            }
        }, searchMode ? 1200 : 500);

        tv_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!is_book_shelf){
                    // The book is put in shelf area 1; the reader still opens below even when the
                    // shelf is full.
                    if (BookshelfController.getInstance().addToShelfInArea(bookId, 1)) {
                        showToastRes(R.string.add_bookshelf_succ);
                    } else {
                        showToastRes(R.string.err_bookshelf_is_full);
                    }
                    // Metadata is written only when a launcher supplied bookMeta and none is
                    // stored yet, so existing metadata is never replaced.
                    if(bookMeta != null && BookGetter.getInstance().getBookMeta(bookId) == null){
                        BookGetter.getInstance().updateBookMeta(bookId, DBBookMeta.parseToDB(bookMeta));
                    }
                    WapContentActivity.startReader(SearchAllWebViewActivity.this, bookId, sourceUrl, true);
                }else{
                    // Books already on the shelf open in the reader with an empty source and false
                    // in place of the true used for newly added books.
                    WapContentActivity.startReader(SearchAllWebViewActivity.this, bookId, "", false);
                }
            }
        });
    }

    private void hideAddButton() {
        loaded = true;
        tv_add.setVisibility(View.GONE);
        guide_view.setVisibility(View.GONE);
    }

    @Override
    protected void onDestroy() {
        // The pending source request is cancelled before the activity and its WebView are torn
        // down.
        AppUtils.cancelTask(lastTask);
        super.onDestroy();
        webView.destroy();
    }

    @Override
    public void onBackPressed() {
        if (dialogShowing) {
            popupView.dismiss();
            return;
        }
        if (webView.canGoBack()) {
            webView.goBack();
            // After stepping back in search mode the add button is hidden, and setting loaded also
            // stops any delayed display still pending.
            if(searchMode) {
                hideAddButton();
            }
        } else finish();
    }

    private void showProgress() {
        progressBar.setVisibility(View.VISIBLE);
        // The bar restarts at zero on every page start, and onProgressChanged then drives it.
        progressBar.setProgress(0);
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * If the system download manager is disabled, the user is sent to its settings and nothing is
     * enqueued. Otherwise the request allows mobile or Wi-Fi but not roaming, saves into the
     * public hsreader-download directory, and uses notification visibility 0 (VISIBILITY_VISIBLE,
     * shown while running). Any exception while building or enqueuing is logged and reported with
     * a failure toast.
     */
    private void startDownload(Uri uri, String fileName, String mimeType) {
        if (!DownloadManagerHelper.isDownloadManagerEnabled(SearchAllWebViewActivity.this)) {
            showToastRes(R.string.more_setting_plugin_downloadmanager_enable);
            DownloadManagerHelper.openDownloadManagerSettings(SearchAllWebViewActivity.this);
        } else {
            try {
                DownloadManager.Request request = new DownloadManager.Request(uri);
                request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
                request.setAllowedOverRoaming(false);
                request.setMimeType(mimeType);
                request.setDestinationInExternalPublicDir("/hsreader-download", fileName);
                request.setNotificationVisibility(0);
                request.setVisibleInDownloadsUi(true);
                request.setTitle(fileName);
                downloadManager.enqueue(request);
                showToastRes(R.string.discover_download_toast);

            } catch (Exception e) {
                Logger.error("download manager", e);
                showToastRes(R.string.discover_download_status_fail);
            }

        }
    }

    /**
     * Only the last directory level is created and a failed mkdir is ignored, so if the directory
     * still isn't a directory the method returns with no download and no message.
     */
    private void downloadWithRename(Uri uri, String fileName, String mimeType) {
        File defaultDir = Environment.getExternalStoragePublicDirectory("/hsreader-download");
        if (!defaultDir.exists() && !defaultDir.mkdir()) {
        }
        if (defaultDir.isDirectory()) {
            String defaultPath = defaultDir.getAbsolutePath();
            String tempFile = fileName;
            String fileNameWithoutExtension = fileName;
            String fileExtension = "";
            if (FileUtils.hasExtension(fileName)) {
                int index = fileName.lastIndexOf(".");
                // Splitting happens only when the last dot is past index 0, so a name like
                // .profile keeps no separate extension.
                if (index > 0) {
                    fileNameWithoutExtension = fileName.substring(0, index);
                    fileExtension = fileName.substring(index);
                }
            }
            boolean shouldRename = false;
            int count = 1;
            // Counters are tried from 1 upward until a name is free, e.g. with book.txt and
            // book(1).txt present the result is book(2).txt.
            while (new File(defaultPath + "/" + tempFile).exists()) {
                shouldRename = true;
                tempFile = fileNameWithoutExtension + "(" + count++ + ")" + fileExtension;
            }
            // A rename asks for confirmation naming both files; cancelling drops the download,
            // while confirming downloads under the free name.
            if (shouldRename) {
                final MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(getString(R.string.alert_title));
                dialog.setMessage(String.format(getString(R.string.discover_download_file_existed), fileName, tempFile));
                final String finalTempFile = tempFile;
                dialog.setPositiveButton(R.string.confirm,
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                startDownload(uri, finalTempFile, mimeType);
                            }
                        });

                dialog.setNegativeButton(getString(R.string.cancel), null);

                dialog.show();
            } else {
                startDownload(uri, fileName, mimeType);
            }
        }
    }

    /**
     * The lookup runs asynchronously; its bid becomes the bookId that URL interception compares
     * against, and errors are ignored, so the card then stays hidden.
     */
    private void resolveSearchKey(final String name, final String author){
        // 小说搜索
        BookSearcher2.getInstance().searchBookId(name, author, new BookSearcher2.BookIdCallback() {

            @Override
            public void onBookId(String bid, String gid) {
                bookId = bid;
                loadBookInfo(bid);
            }

            @Override
            public void onError(String error) {

            }
        });
    }

    private void loadBookInfo(String bookId){
        // An empty id skips the lookup, leaving the card hidden.
        if(!StringUtils.isEmpty(bookId)) {
            BookSearcher360.getInstance().search(bookId, new BookSearcher360.PageCallback() {
                        // The card is filled from result.book, and tapping it opens that book's
                        // intro page.
                        public void onResult(final BookSearcher360.PageResult result, String error) {
                            lyt_book_info.setVisibility(View.VISIBLE);
                            ImageLoader.getInstance().display(result.book.cover, imageView_book_cover, ImageOptions.coverOptions);
                            textView_bookname.setText(result.book.name);
                            textView_author.setText(result.book.author);
                            textView_desc.setText(result.book.description);
                            lyt_book_info.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    BookIntroPageV3.startWithAttribute(SearchAllWebViewActivity.this, result.book, 0);
                                }
                            });
                        }

                        public void onError(String error) {
                            lyt_book_info.setVisibility(View.GONE);
                        }
                    }
            );
        }
    }

    /**
     * Keeps only the text after the last slash or backslash, e.g. a/b\c.txt gives c.txt and ../x
     * gives x; a bare . or .. becomes empty, and null stays null.
     */
    private static String lastPathSegment(String name) {
        if (name == null) {
            return null;
        }
        String segment = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        if (segment.equals(".") || segment.equals("..")) {
            return "";
        }
        return segment;
    }

    /**
     * The name comes from Content-Disposition, falling back to the URL, and is percent-decoded as
     * UTF-8 or GBK depending on isUtf8; a decoding error keeps the raw name. It is then cut to its
     * last path segment.
     */
    private class DownloadHandler implements DownloadListener {
        @Override
        public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {

            String name = FileUtils.getFileNameFromDisposition(contentDisposition);
            if (StringUtils.isEmpty(name))
                name = FileUtils.getFileNameFromUrl(url);
            try {
                if (StringUtils.isUtf8(name)) {
                    name = URLDecoder.decode(name, "UTF-8");
                } else {
                    name = URLDecoder.decode(name, "GBK");
                }
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                e.printStackTrace();
            }
            final String fileName = lastPathSegment(name);
            String aboutSize;
            final String size;
            // Sizes above 1 MiB show in MB and those above 1 KiB in KB, with two decimals: 1572864
            // gives 1.50MB and 2048 gives 2.00KB. Exactly 1024 gives 1024B, and a zero or negative
            // length gets the fallback text.
            if (contentLength > 1024 * 1024) {
                aboutSize = String.format("%.2fMB", contentLength / 1024f / 1024);
                size = aboutSize;
            } else if (contentLength > 1024) {
                aboutSize = String.format("%.2fKB", contentLength / 1024f);
                size = aboutSize;
            } else if (contentLength > 0)
                size = contentLength + "B";
            else
                size = "未知";
            // The current network type name is shown in the confirmation dialog next to the name
            // and size.
            final String network = NetworkUtils.getNetworkTypeName();

            final MessageDialog dialog = new MessageDialog(SearchAllWebViewActivity.this);
            dialog.setTitle(getString(R.string.alert_title));
            dialog.setMessage(String.format(getString(R.string.discover_download_notify), fileName, size, network));
            dialog.setPositiveButton(R.string.confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Confirming runs the collision check first, so the download may still wait on
                    // a second dialog.
                    downloadWithRename(Uri.parse(url), fileName, mimeType);
                }
            });

            dialog.setNegativeButton(getString(R.string.cancel), null);
            dialog.show();

        }
    }
}

/*
 * Shows discovery search results in one of two modes, chosen each time by the activity's search
 * format: a web view that loads a formatted discovery URL, or a paged native list of downloadable
 * txt e-books. The query's words appear as closable tag views; closing one rebuilds the query and
 * runs it again through setQuery. In list mode, searchEbooks fetches pages of ten from a signed
 * search URL through ContentCache and appends them to mBooks. Each row's button is chosen from the
 * local library, the file on disk and the system DownloadManager's task table. The download
 * observer and receiver are registered in onResume and unregistered in onPause, and while
 * registered they refresh the rows as downloads change; importing hands a downloaded file to
 * LocalBookLoader, which may ask the user to pick extracted files.
 */
package com.bratalia.activity;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.control.ContentCache;
import com.bratalia.control.DownloadManagerHelper;
import com.bratalia.localreader.LocalBookDao;
import com.bratalia.localreader.LocalBookLoader;
import com.bratalia.localreader.LocalBookReaderActivity;
import com.bratalia.localreader.modal.LocalBook;
import com.bratalia.modal.EBookInfo;
import com.bratalia.net.ImageOptions;
import com.bratalia.net.PageStatistics;
import com.bratalia.net.StringUtils;
import com.bratalia.view.QihooWebView;
import com.bratalia.widget.KeywordTagView;
import com.bratalia.widget.MultiSelectDialog;
import com.bratalia.widget.ProgressButton;
import com.bratalia.widget.UpdateListView;
import com.utils.AppUtils;
import com.utils.ImageLoader;
import com.utils.TimeUtils;
import com.utils.config.UrlConfigManager;
import com.utils.Logger;
import com.utils.storage.CloseUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the click listener for the header buttons, the scroll area and every keyword tag, and as
 * the list's refresh listener, so each load-more request from UpdateListView runs searchEbooks for
 * the next page.
 */
public class DiscoverResultFragment extends Fragment implements OnClickListener, UpdateListView.OnRefreshListener {
    private static final String TAG = DiscoverResultFragment.class.getSimpleName();
    /**
     * Set by casting getActivity() in onCreateView, so the host must be a DiscoverActivity;
     * onResume and the click handlers rely on it being set first.
     */
    private DiscoverActivity mActivity;
    /**
     * Cached root view: onCreateView inflates and wires everything only while this is null, then
     * returns the same view on later calls, so the web view and list keep their state.
     */
    private View mRootView;
    private QihooWebView mWebView;
    private UpdateListView mListView;
    BookResultAdapter mAdapter;
    /**
     * Created lazily by onNewKeyword on the first txt search and cleared for each new keyword; the
     * adapter treats null as an empty list.
     */
    ArrayList<EBookInfo> mBooks;

    private View mSubmitButton;
    private View mBackButton;
    private HorizontalScrollView mScrollView;
    private LinearLayout mSearchView;
    private ProgressBar mProgressBar;
    private boolean mHasJumped;
    /**
     * Raw query text as last split into tags; showKeywordTags sets it, and both the submit button
     * and removeKeyword read it.
     */
    private String mQuery;
    /**
     * Formatted form of the query (from mActivity.formatQuery) that is sent to the search URL;
     * comparing against it decides whether paging restarts.
     */
    String mKeyword;
    private View mTxtLayout;
    private TextView mCountView;
    /**
     * The observer and receiver are each created once and reused on every resume, so onPause can
     * unregister the same instances that were registered.
     */
    DownloadObserver mDownloadObserver;
    DownloadCompleteReceiver mDownloadReceiver;
    /**
     * Absolute path of the public download folder with a trailing "/", so a book name can be
     * appended directly to build the file path that DownloadManager rows report.
     */
    String mDownloadDir;
    DownloadManager mDownloadManager;
    private int mItemMargin;
    /**
     * mTotalCount is the server's total for the current keyword (0 means not yet known), and
     * mOffset is the offset of the next page, advanced by the page size of 10 after each loaded
     * page.
     */
    int mTotalCount, mOffset;
    /**
     * The most recent search request; any earlier request that is still unfinished is cancelled
     * before a new one starts, so only one page request runs at a time.
     */
    AsyncTask mSearchTask;

    /**
     * Used to post the tag scroll until after the newly added tags have been laid out.
     */
    Handler mHandler = new Handler();

    /**
     * Observed with descendants enabled in onResume, so a change to any download row notifies
     * DownloadObserver.
     */
    public static final Uri MY_DOWNLOADS_URI = Uri.parse("content://downloads/my_downloads");

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                                  final Bundle savedInstanceState) {
        if (mRootView == null) {
            mActivity = (DiscoverActivity) getActivity();
            mRootView = inflater.inflate(R.layout.fragment_discover_result, container, false);

            mTxtLayout = mRootView.findViewById(R.id.layout_txt);
            mCountView = (TextView) mRootView.findViewById(R.id.textview_ebook_count);
            mWebView = (QihooWebView)mRootView.findViewById(R.id.webview);
            mBackButton = mRootView.findViewById(R.id.button_back);
            mSubmitButton = mRootView.findViewById(R.id.button_submit);
            mSearchView = (LinearLayout) mRootView.findViewById(R.id.searchView);
            mScrollView = (HorizontalScrollView) mRootView.findViewById(R.id.scrollView);
            mProgressBar = (ProgressBar) mRootView.findViewById(R.id.progress_bar);

            mBackButton.setOnClickListener(this);
            mSubmitButton.setOnClickListener(this);
            mScrollView.setOnClickListener(this);
            mSearchView.setOnClickListener(this);

            // Appends an app marker to the default user agent string, so pages loaded here see the
            // default agent plus that marker.
            WebSettings webSettings = mWebView.getSettings();
            webSettings.setUserAgentString(webSettings.getUserAgentString() + "gaia_app(1.1.1)");
            // Routes navigation: discovery-host pages stay in this web view and update the tags,
            // while every other URL opens in DiscoverWebViewActivity.
            mWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean ret = false;
                    if (StringUtils.isEmpty(url)) {
                        ret = false;
                    } else if (url.startsWith("http://discovery.haosou.com/")
                            && !url.startsWith("http://discovery.haosou.com/jump")) {
                        int pos = url.indexOf("q=");
                        if (pos >= 0) {
                            int queryStart = pos + 2;
                            int queryEnd = url.indexOf("&", queryStart);
                            // With no "&" after q=, the value runs to the end of the URL.
                            if (queryEnd < 0) {
                                queryEnd = url.length();
                            }
                            String q = url.substring(queryStart , queryEnd);
                            try {
                                String keyword = URLDecoder.decode(q, "UTF-8");
                                showKeywordTags(keyword);
                            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                                Logger.warn(TAG, e.getMessage());
                            }
                        }
                        // Loads the URL here and returns true, so the web view does not also
                        // navigate on its own.
                        view.loadUrl(url);
                        ret = true;
                    } else {
                        // Any other URL, including the jump path, opens in a separate activity;
                        // returning true keeps this view on its current page.
                        Intent webIntent = new Intent(mActivity, DiscoverWebViewActivity.class);
                        webIntent.putExtra("url", url);
                        mActivity.openIntent(webIntent);
                        ret = true;
                    }
                    return ret;
                }

                @Override
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    // Replaces the failed page with the bundled 404 page and hides the bar,
                    // because onPageStarted will show it again for the asset.
                    view.loadUrl("file:///android_asset/404.html");
                    hideProgress();
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    // A load of the bare discovery root is stopped and replaced with a bundled
                    // page; the progress bar is still shown for the replacement.
                    if (!StringUtils.isEmpty(url) && url.equals("http://discovery.haosou.com/")) {
                        view.stopLoading();
                        view.loadUrl("file:///android_asset/discover_invalid.html");
                    }
                    showProgress();
                }

                @Override
                public void onPageFinished(final WebView view, String url) {
                    // After every finished page, declares a global JavaScript object holding one
                    // fixed plugin entry, so the page's scripts can read it.
                    view.loadUrl("javascript:var openinapp_plugin_list={"
                            + "\"cn.qihoo.reader\":{\"version_code\":" + 110 + ",\"version_name\":\"1.1.0\"}}");
                    hideProgress();
                }
            });
            mWebView.setWebChromeClient(new WebChromeClient() {
                @Override
                public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                    // Console messages are checked for book links; returning true marks a message
                    // as handled once an intro page has been opened.
                    return tryOpenBookIntro(consoleMessage.message());
                }

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    // Web view progress drives the same bar that list mode sets directly to 20 and
                    // 90.
                    mProgressBar.setProgress(newProgress);
                }
            });
            mListView = (UpdateListView) mRootView.findViewById(R.id.listview);
            mAdapter = new BookResultAdapter();
            mListView.setAdapter(mAdapter);
            mListView.setOnRefreshListener(this);
        }
        return mRootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Left margin placed between adjacent keyword tags; the first tag gets none.
        mItemMargin = AppUtils.dpToPx(5.0F);
        // Same public folder that startDownload passes to setDestinationInExternalPublicDir, so
        // mDownloadDir plus the name matches DownloadManager's local filename column.
        mDownloadDir = Environment.getExternalStoragePublicDirectory("/hsreader-download").getAbsolutePath() + "/";
        mDownloadManager = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Allows one new intro page to open after the user comes back from the previous one.
        mHasJumped = false;
        // Rows are redrawn only in list mode, since downloads may have changed state while the
        // fragment was paused.
        if (mAdapter != null && mTxtLayout != null && mTxtLayout.getVisibility() == View.VISIBLE) {
            mAdapter.notifyDataSetChanged();
        }
        if (mDownloadObserver == null) {
            mDownloadObserver = new DownloadObserver(new Handler());
        }
        // Registered on every call to onResume(). onPause() unregisters both the observer and the receiver, so
        // the two calls must stay paired.
        mActivity.getContentResolver().registerContentObserver(
                MY_DOWNLOADS_URI, true, mDownloadObserver);
        if (mDownloadReceiver == null) {
            mDownloadReceiver = new DownloadCompleteReceiver();
        }
        mActivity.registerReceiver(mDownloadReceiver,
                new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // Clearing the per-book request time and cancel flag makes queryDownloadProgress judge
        // each row only from DownloadManager's table, not from state left before the pause.
        if (mBooks != null) {
            for (EBookInfo info : mBooks) {
                info.mLastDownloadingTs = 0;
                info.mIsCanceled = false;
            }
        }
        // Paired with PageStatistics.endPage in onPause.
        PageStatistics.startPage(mActivity);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering something that is not registered throws. The error is logged rather than
        // allowed to escape from onPause().
        try {
            if (mDownloadObserver != null) {
                mActivity.getContentResolver().unregisterContentObserver(mDownloadObserver);
            }
            if (mDownloadReceiver != null) {
                mActivity.unregisterReceiver(mDownloadReceiver);
            }
        } catch (Exception e) {
            Logger.warn(TAG, e.getMessage());
        }
        PageStatistics.endPage(mActivity);
    }

    @Override
    public void onClick(View view) {
        // Back leaves the screen, and submit reruns the current query or shows an empty-input
        // toast. Every other registered view (scroll area, tag row, each tag) reopens the input
        // prefilled with mQuery.
        switch (view.getId()) {
            case R.id.button_back:
                mActivity.onBackPressed();
                break;
            case R.id.button_submit:
                if (!StringUtils.isEmpty(mQuery)) {
                    showResults(mQuery);
                } else {
                    mActivity.showToastRes(R.string.err_input_empty);
                }
                break;
            default:
                mActivity.showInput(mQuery);
        }
    }

    public void searchCurrentQuery() {
        mActivity.showInput(mQuery);
    }

    /**
     * An empty query reopens the input blank. Otherwise the tags are shown first, and that step
     * sets mQuery before showResults runs.
     */
    public void setQuery(CharSequence query) {
        if (StringUtils.isEmpty(query)) {
            mActivity.showInput("");
        } else {
           showKeywordTags(query);
           showResults(query);
        }
    }

    private void showResults(CharSequence query) {
        if (mWebView != null) {
            // The mode is chosen again on every search, so switching the activity's format changes
            // which view is shown.
            if (mActivity.getSearchFormat().equals("txt")) {
                mWebView.setVisibility(View.GONE);
                mTxtLayout.setVisibility(View.VISIBLE);
                // Paging resets only when the formatted keyword differs from the last one; the bar
                // then starts at 20 and the count reads 0 until a response arrives.
                onNewKeyword(query.toString());
                showProgress();
                mProgressBar.setProgress(20);
                // Zeroing mTotalCount here also means searchEbooks skips its no-more-data check
                // for this call.
                updateTotalCount(0);
                // searchEbooks returns false when no request was sent, and then nothing would ever
                // hide the bar, so it is hidden here.
                if (!searchEbooks()) {
                    hideProgress();
                }
            } else {
                mTxtLayout.setVisibility(View.GONE);
                mWebView.setVisibility(View.VISIBLE);
                // Web mode URL-encodes the raw query into the configured DISCOVER_URL template.
                mWebView.loadUrl(UrlConfigManager.getInstance().formatUrl("DISCOVER_URL", StringUtils.encode(query.toString())));
            }
        }
    }

    private void showKeywordTags(CharSequence query) {
        String q = query.toString();
        // Splitting on single spaces yields empty strings for repeated spaces. Those are skipped,
        // and shown counts only the tags actually added, so a tag's index matches its position
        // among the non-empty words.
        String[] keywords = q.split(" ");
        mQuery = q;
        if (mSearchView != null) {
            mSearchView.removeAllViews();
            for (int i = 0, shown = 0; i < keywords.length; ++i) {
                if (!StringUtils.isEmpty(keywords[i])) {
                    KeywordTagView view = new KeywordTagView(mActivity);
                    view.setText(keywords[i]);
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(view.getLayoutParams());
                    if (shown != 0) {
                        params.leftMargin = mItemMargin;
                    }
                    // Captures this tag's position among the visible tags for its close handler;
                    // for "a  b" the tags "a" and "b" get 0 and 1.
                    final int index = shown;
                    view.setOnCloseListener(new OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            removeKeyword(index);
                        }
                    });
                    // A tag body click reaches the fragment's onClick default branch and reopens
                    // the input.
                    view.setOnClickListener(this);
                    mSearchView.addView(view, params);
                    shown++;
                }
            }
            // Posted so the scroll runs after the new tags are measured, bringing the rightmost
            // tag into view.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mScrollView.fullScroll(View.FOCUS_RIGHT);
                }
            });
        }
    }

    private void removeKeyword(int index) {
        // Splitting the trimmed query on runs of spaces gives the same word order that
        // showKeywordTags numbered, so the index refers to the same word.
        String[] keywords = mQuery.trim().split(" +");

        if (index >= 0 && index < keywords.length) {
            String k = keywords[index];
            // Removing the word that equals the current search format, such as "txt", switches the
            // activity with setInputMode(3).
            if (!StringUtils.isEmpty(k) && k.equals(mActivity.getSearchFormat())) {
                mActivity.setInputMode(3);
            }
        }

        // Rejoins the other words with single spaces. For example, "a b c" with index 1 becomes "a
        // c"; removing the only word gives "", which makes setQuery reopen the input.
        String result = "";
        for (int i = 0, valid = 0; i < keywords.length; ++i) {
            if (i != index) {
                if (valid == 0) {
                    valid = 1;
                } else {
                    result = result + " ";
                }
                result = result + keywords[i];
            }
        }
        setQuery(result.trim());
    }

    private boolean tryOpenBookIntro(String message) {
        boolean intro = false;
        // Only one intro page opens per onResume() cycle. This stops repeated console messages from
        // launching several intro pages.
        if (!mHasJumped) {
            try {
                // Expects messages such as "$web_app?bid=123&x=1", where the bid value runs to the
                // next "&" or to the end; here that gives "123".
                if (message.startsWith("$web_app")) {
                    int pos = message.indexOf("bid=");
                    if (pos >= 0) {
                        int begin = pos + 4;
                        int end = message.indexOf("&", begin);
                        if (end < 0) end = message.length();
                        // An empty bid, as in "bid=&", opens nothing and leaves the flag unset.
                        if (end - begin > 0) {
                            String bid = message.substring(begin, end);
                            BookIntroPage.launch(mActivity, bid, "discovery");
                            intro = true;
                            mHasJumped = true;
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, e);
            }
        }
        return intro;
    }

    private void showProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
        // Restarts the bar at 0 on each show, so a new load never starts from a previous page's
        // progress.
        mProgressBar.setProgress(0);
    }

    private void hideProgress() {
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Each bind method chooses which of the two buttons is visible and replaces the click
     * listener, because recycled rows may still carry another state's listener.
     */
    void bindReadButton(final ViewHolder holder, final EBookInfo info) {
        holder.progressButton.setVisibility(View.GONE);
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.actionButton.setText(mActivity.getString(R.string.discover_txt_read));
        holder.actionButton.setTextColor(mActivity.getResources().getColor(R.color.orange));
        holder.actionButton.setBackgroundResource(R.drawable.button_orange2);
        holder.actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the first library book whose source matches this file name; nothing
                // happens if none is found.
                List<LocalBook> books = LocalBookDao.getInstance().findBooksBySource(info.getName());
                if (books != null && books.size() > 0) {
                    LocalBookReaderActivity.startReader(mActivity, books.get(0).getId());
                }
            }
        });
    }

    void bindImportButton(final ViewHolder holder, final EBookInfo info) {
        holder.progressButton.setVisibility(View.GONE);
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.actionButton.setText(mActivity.getString(R.string.discover_txt_import_bookshelf));
        holder.actionButton.setTextColor(mActivity.getResources().getColor(R.color.orange));
        holder.actionButton.setBackgroundResource(R.drawable.button_orange2);
        holder.actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                importBook(holder, info);
            }
        });
    }

    void bindDownloadButton(final ViewHolder holder, final EBookInfo info) {
        holder.progressButton.setVisibility(View.GONE);
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.actionButton.setText(mActivity.getString(R.string.discover_txt_download));
        holder.actionButton.setTextColor(mActivity.getResources().getColor(R.color.green));
        holder.actionButton.setBackgroundResource(R.drawable.button_green);
        holder.actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload(holder, info, 0);
            }
        });
    }

    /**
     * Replaces the download button with the progress button showing the given percentage; tapping
     * it asks for confirmation before cancelling.
     */
    void bindDownloadingButton(final ViewHolder holder, final EBookInfo info, int progress) {
        holder.actionButton.setVisibility(View.GONE);
        holder.progressButton.setVisibility(View.VISIBLE);
        holder.progressButton.setProgress(progress);
        holder.progressButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.showAlertRes(R.string.discover_ebook_download_cancel, new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The cancel runs only if the row still shows the progress button; if a
                        // refresh rebound it while the dialog was open, nothing is changed.
                        if (holder.actionButton.getVisibility() == View.GONE) {
                            cancelDownload(info);
                            bindDownloadButton(holder, info);
                        }
                    }
                });
            }
        });
    }

    /**
     * The source index picks a mirror in startDownload: 1 uses mDownUrl2 and 2 uses mDownUrl3 when
     * they are non-empty, and any other value uses mDownUrl1.
     */
    void bindRedownloadButton(final ViewHolder holder, final EBookInfo info, final int sourceIndex) {
        holder.progressButton.setVisibility(View.GONE);
        holder.actionButton.setVisibility(View.VISIBLE);
        holder.actionButton.setText(mActivity.getString(R.string.discover_txt_redownload));
        holder.actionButton.setTextColor(mActivity.getResources().getColor(R.color.green));
        holder.actionButton.setBackgroundResource(R.drawable.button_green);
        holder.actionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startDownload(holder, info, sourceIndex);
            }
        });
    }

    @Override
    public void onRefresh() {
        // A false result means no request was sent (empty keyword or every page already loaded),
        // so the list is told there is no more data.
        if (!searchEbooks()) {
            mListView.showNoMoreData();
        }
    }

    /**
     * Returns true only when a request was issued. The callback then appends one page to mBooks,
     * or shows an error toast and ends the list's load state.
     */
    private boolean searchEbooks() {
        boolean searching = false;
        if (StringUtils.isEmpty(mKeyword)) {
            mActivity.showToastRes(R.string.err_input_empty);
        } else if (mTotalCount != 0 && mOffset >= mTotalCount) {
            mListView.showNoMoreData();
        } else {
            searching = true;
            ContentCache.LoadCallback callback = new ContentCache.LoadCallback() {
                @Override
                public void onSuccess(Object output) {
                    handleResponse((String) output);
                }

                public void handleResponse(final String text) {
                    // Responses that arrive while isAdded() is false are dropped before any view is
                    // touched.
                    if (!DiscoverResultFragment.this.isAdded()) return;
                    boolean loaded = false;
                    try {
                        JSONObject object = new JSONObject(text);
                        // A missing errno defaults to 1, so a response without one is treated as a
                        // server error.
                        int errno = object.optInt("errno", 1);

                        if (errno != 0) {
                            onError(DiscoverResultFragment.this.getString(R.string.server_error));
                            return;
                        }

                        int total = object.optInt("total", 0);
                        JSONArray data = object.optJSONArray("data");
                        // An empty or missing data array is reported as an empty list; onError
                        // then ends the list's loading state.
                        if (data == null || data.length() == 0) {
                            onError(DiscoverResultFragment.this.getString(R.string.empty_book_list));
                            return;
                        }
                        updateTotalCount(total);
                        // Entries whose loadFromJson returns false are skipped, but the offset
                        // still moves by the full page size. For example, with total 25, requests
                        // go out at offsets 0, 10 and 20, and then stop.
                        for (int i = 0; i < data.length(); ++i) {
                            EBookInfo info = new EBookInfo();
                            if (info.loadFromJson(data.getJSONObject(i))) {
                                mBooks.add(info);
                            }
                        }
                        mOffset += 10;
                        mAdapter.notifyDataSetChanged();
                        loaded = true;
                    } catch (Exception  e) {
                        onError(DiscoverResultFragment.this.getString(R.string.server_error));
                    } finally {
                        // On failure paths onError has already ended the list's load state; the
                        // bar is hidden either way.
                        if (loaded) {
                            mListView.onLoadComplete(false);
                        }
                        hideProgress();
                    }
                }

                @Override
                public void onError(String error) {
                    // Errors that arrive while isAdded() is false are dropped without touching the
                    // views.
                    if (DiscoverResultFragment.this.isAdded()) {
                        mActivity.showToastText(error);
                        mListView.onLoadComplete(true);
                        hideProgress();
                    }
                }

                // Returns its input unchanged and, while the fragment is attached, moves the bar
                // to 90.
                public String convert(final String input) {
                    if (DiscoverResultFragment.this.isAdded()) {
                        mProgressBar.setProgress(90);
                    }
                    return input;
                }
            };
            // Unless AppUtils.isTaskFinished reports the previous task as finished, it is
            // cancelled, so an older page response cannot be handled after the new request.
            if (!AppUtils.isTaskFinished(mSearchTask)) {
                mSearchTask.cancel(true);
            }
            // Signs a URL carrying the formatted keyword, the current offset and a page size of
            // 10, which must match the amount added to mOffset per page.
            String url = UrlConfigManager.getInstance().formatSignedUrl(
                    "DISCOVER_EBOOK_SEARCH_URL", mKeyword, mOffset, 10);
            // 3600 is passed to asyncGet along with the URL and callback.
            mSearchTask = ContentCache.getInstance().asyncGet(url, callback, 3600);
        }
        return searching;
    }

    /**
     * Stores the total and shows it in the count label, which only exists in the inflated view.
     */
    private void updateTotalCount(int count) {
        mTotalCount = count;
        if (mCountView != null) {
            mCountView.setText(String.format(getString(R.string.discover_ebook_search_count), mTotalCount));
        }
    }

    private void onNewKeyword(String keyword) {
        String formatted = mActivity.formatQuery(keyword);
        // An empty formatted keyword always resets, as does any change. Resetting clears the
        // books, the offset, the total and the list's load-more state.
        if (StringUtils.isEmpty(formatted) || !formatted.equals(mKeyword)) {
            mTotalCount = 0;
            mOffset = 0;
            mKeyword = formatted;
            if (mBooks == null) {
                mBooks = new ArrayList<>();
            }
            mBooks.clear();
            mAdapter.notifyDataSetChanged();
            if (mListView != null) {
                mListView.reset();
            }
        }
    }

    /**
     * Starts a DownloadManager task for the row's file and switches the row to the progress
     * button; it stops early with a toast when the folder or name is unusable, the file already
     * exists, or DownloadManager is disabled.
     */
    private void startDownload(final ViewHolder holder, EBookInfo info, int sourceIndex) {
        File dir = new File(mDownloadDir);
        if (!dir.exists()) {
            // mkdir creates only the last path level; if that fails, the isDirectory check below
            // shows the error toast.
            if (dir.mkdir()) {
                //ok
            }
        }
        if (!dir.isDirectory() || !isInDownloadDir(info.getName())) {
            mActivity.showToastRes(R.string.err_download_unkown);
        } else {
            File file = new File(mDownloadDir + info.getName());
            // An existing file blocks a second download; the row offers import instead once it is
            // redrawn.
            if (file.exists()) {
                mActivity.showToastRes(R.string.discover_ebook_exist);
            } else if (!DownloadManagerHelper.isDownloadManagerEnabled(mActivity)) {
                mActivity.showToastRes(R.string.more_setting_plugin_downloadmanager_enable);
                DownloadManagerHelper.openDownloadManagerSettings(mActivity);
            } else {
                DownloadManager.Request request = null;
                if (sourceIndex == 1 && !StringUtils.isEmpty(info.mDownUrl2)) {
                    request = new DownloadManager.Request(Uri.parse(info.mDownUrl2));
                } else if (sourceIndex == 2 && !StringUtils.isEmpty(info.mDownUrl3)) {
                    request = new DownloadManager.Request(Uri.parse(info.mDownUrl3));
                }
                if (request == null) {
                    request = new DownloadManager.Request(Uri.parse(info.mDownUrl1));
                }
                try {
                    // Allows Wi-Fi or mobile data but not roaming, hides the notification and the
                    // Downloads UI entry, and sends the intro page as the referer.
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
                    request.setAllowedOverRoaming(false);
                    request.setDestinationInExternalPublicDir("/hsreader-download", info.getName());
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
                    request.setVisibleInDownloadsUi(false);
                    request.setTitle(info.getName());
                    request.addRequestHeader("referer", info.mIntroUrl);
                    mDownloadManager.enqueue(request);
                } catch (Exception e) {
                    Logger.error("download manager", e);
                    mActivity.showToastRes(R.string.err_download_unkown);
                    return;
                }
                // Records the request time so queryDownloadProgress reports 1 until
                // DownloadManager has a row modified at or after it.
                info.mLastDownloadingTs = TimeUtils.now();
                info.mIsCanceled = false;
                bindDownloadingButton(holder, info, 0);
            }
        }
    }

    /**
     * Accepts a name only if its canonical path lies strictly inside the download folder. For
     * example, "a.txt" resolves to ".../hsreader-download/a.txt" and passes, while "../a.txt"
     * resolves outside and fails, as does an empty name.
     */
    private boolean isInDownloadDir(String name) {
        if (StringUtils.isEmpty(name)) {
            return false;
        }
        try {
            String base = new File(mDownloadDir).getCanonicalPath();
            String target = new File(mDownloadDir + name).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            Logger.warn(TAG, e.getMessage());
            return false;
        }
    }

    /**
     * Scans every DownloadManager row for the first one whose local filename equals this book's
     * path and removes that task. A taskId of 0 means no match, and then nothing is removed.
     */
    private void cancelDownload(EBookInfo info) {
        long taskId = 0;
        String pathName = mDownloadDir + info.getName();
        DownloadManager.Query query = new DownloadManager.Query();
        Cursor cursor = mDownloadManager.query(query);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String local = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                if (pathName.equals(local)) {
                    taskId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                    break;
                }
            } while (cursor.moveToNext());
        }
        if (taskId != 0) {
            mDownloadManager.remove(taskId);
        }
        // The book is marked cancelled even when no task was found, so queryDownloadProgress
        // ignores running rows for it until the next resume clears the flag.
        info.mLastDownloadingTs = 0;
        info.mIsCanceled = true;
        CloseUtils.close(cursor);
    }

    private int queryDownloadProgress(EBookInfo info) {
        //-1 if failed, 0 if not in tasks, 1 if just added, 100 if finished, else the downloaded percentage
        int progress = -100;
        String pathName = mDownloadDir + info.getName();
        DownloadManager.Query query = new DownloadManager.Query();
        Cursor cursor = mDownloadManager.query(query);
        int lastUpdateTs = 0;
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String local = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                if (pathName.equals(local)) {
                    // Last-modified time converted from milliseconds to seconds. Among rows for
                    // the same path, the one with the latest time wins, and later rows win ties.
                    int ts = (int)(cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP)) / 1000);
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (ts >= lastUpdateTs) {
                        lastUpdateTs = ts;
                        // A row last modified before this book's most recent request counts as
                        // stale and reads as 1 (just added).
                        if (info.mLastDownloadingTs > 0 && info.mLastDownloadingTs > ts) {
                            progress = 1;
                        } else if (status == DownloadManager.STATUS_FAILED) {
                            progress = -1;
                        } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            //finished, double check
                            File file = new File(pathName);
                            // A successful row whose file is gone reads as 0, so the row shows the
                            // plain download button again.
                            progress = file.exists() ? 100 : 0;
                        } else if (!info.mIsCanceled) {
                            long total = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            // An unknown total (negative) falls back to the size from the search
                            // result, if it has one.
                            if (total < 0 && info.mSize > 0) {
                                total = info.mSize;
                            }
                            if (total == 0) {
                                progress = 1;
                            } else {
                                long downloaded = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                                // For example, 512 of 2048 bytes gives 25. Values of 0 or 1 are
                                // raised to 1, so a running download is never read as 0 (not in
                                // tasks).
                                progress = (int) ((downloaded * 100) / total);
                                if (progress <= 1) progress = 1;
                            }
                        }
                    }
                }
            } while (cursor.moveToNext());
        }
        CloseUtils.close(cursor);
        if (progress == -100) {
            // With no row at all, a book requested since the last resume reads as 1 and any other
            // book as 0.
            progress =  info.mLastDownloadingTs != 0 ? 1 : 0;
        }
        return progress;
    }

    /**
     * Imports the downloaded file into the local library. It shows a loading message until
     * LocalBookLoader calls back, and switches the row to the read button once a book from this
     * source exists.
     */
    private void importBook(final ViewHolder holder, final EBookInfo info) {
        if (!isInDownloadDir(info.getName())) {
            mActivity.showToastRes(R.string.err_download_unkown);
            return;
        }
        File file = new File(mDownloadDir + info.getName());
        mActivity.showLoadingWithMessage(mActivity.getString(R.string.discover_txt_waiting_import_message));
        // The single-result path opens the first book recorded for this source and rebinds the row
        // to read.
        LocalBookLoader.ImportCallback cb = new LocalBookLoader.ImportCallback() {
            @Override
            public void onSuccess() {
                mActivity.hideLoading();
                List<LocalBook> books = LocalBookDao.getInstance().findBooksBySource(info.getName());
                if (books != null && books.size() > 0) {
                    LocalBookReaderActivity.startReader(mActivity, books.get(0).getId());
                    bindReadButton(holder, info);
                }
            }

            @Override
            public void onFailure(String error) {
                mActivity.hideLoading();
                mActivity.showToastText(error);
            }
        };
        // Called with extracted files instead: the user picks which ones to import from a
        // multi-select dialog titled with the readable book name.
        final LocalBookLoader.OnFilesExtractedListener cb2 = new LocalBookLoader.OnFilesExtractedListener() {

            @Override
            public void onFilesExtracted(final File[] files) {
                mActivity.hideLoading();
                String[] items = new String[files.length];
                for (int i = 0; i < files.length; i++) items[i] = files[i].getName();
                MultiSelectDialog dlg = new MultiSelectDialog(mActivity);
                dlg.setTitle(EBookInfo.getReadableName(info.getName()));
                dlg.setConfirmText(R.string.discover_ebook_import);
                dlg.setItems(items);
                dlg.setSelectionListener(new MultiSelectDialog.SelectionCallback() {
                    @Override
                    public void onSelectionConfirmed(List<Integer> selected) {
                        if (selected != null && selected.size() != 0) {
                            ArrayList<File> files2 = new ArrayList<>();
                            for (Integer index : selected) {
                                // Selected positions index the files array in the same order as
                                // the dialog items.
                                files2.add(files[index]);
                            }
                            // Imports the chosen files under the download's name, so the source
                            // lookup below finds them.
                            new LocalBookLoader().importFileBatch(files2, info.getName());
                            List<LocalBook> books = LocalBookDao.getInstance().findBooksBySource(info.getName());
                            if (books != null && books.size() > 0) {
                                LocalBookReaderActivity.startReader(mActivity, books.get(0).getId());
                                bindReadButton(holder, info);
                            }
                        }
                    }
                });
                dlg.show();
            }
        };
        new LocalBookLoader().importFile(file, cb, cb2);
    }

    /**
     * Reads mBooks directly; every change to the list is followed by notifyDataSetChanged on this
     * adapter.
     */
    private class BookResultAdapter extends BaseAdapter {

        @Override
        public Object getItem(int i) {
            return getBookAt(i);
        }

        @Override
        public int getCount() {
            return mBooks == null ? 0 : mBooks.size();
        }

        public EBookInfo getBookAt(int i) {
            return mBooks == null || i < 0 || i >= mBooks.size() ? null : mBooks.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int index, View view, ViewGroup viewGroup) {
            final EBookInfo info = getBookAt(index);
            // An index with no book returns no view.
            if (info == null) {
                view = null;
            } else {
                ViewHolder holder = null;
                // Only newly inflated rows get a holder; recycled rows reuse the holder stored in
                // their tag.
                if (view == null) {
                    view = LayoutInflater.from(getActivity()).inflate(R.layout.listview_item_ebook_search, viewGroup, false);
                    holder = new ViewHolder();
                    holder.titleView = (TextView)view.findViewById(R.id.textview_name);
                    holder.authorView = (TextView)view.findViewById(R.id.textview_info);
                    holder.sizeView = (TextView)view.findViewById(R.id.textview_size);
                    holder.sourceView = (TextView)view.findViewById(R.id.textview_src);
                    holder.actionButton = (TextView)view.findViewById(R.id.textview_btn);
                    holder.progressButton = (ProgressButton) view.findViewById(R.id.pb_btn);
                    holder.coverView = (ImageView)view.findViewById(R.id.imageView_book_cover);
                    view.setTag(holder);
                }

                final ViewHolder tmp = (ViewHolder)view.getTag();
                final ViewHolder holder2 = tmp;

                tmp.titleView.setText(info.mName);
                if (StringUtils.isEmpty(info.mCategory)) {
                    tmp.authorView.setText(info.mAuthor);
                } else {
                    tmp.authorView.setText(info.mAuthor + "/"  + info.mCategory);
                }
                tmp.sourceView.setText(mActivity.getString(R.string.source_from) + info.mSite);
                tmp.sourceView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent webIntent = new Intent(mActivity, DiscoverWebViewActivity.class);
                        webIntent.putExtra("url", info.mIntroUrl);
                        mActivity.openIntent(webIntent);
                    }
                });
                // Shows the upload time and the size, with a size of 0 shown as unknown.
                tmp.sizeView.setText(TimeUtils.formatTime(info.mUpTime)
                        + "/" + (info.mSize == 0
                        ? mActivity.getString(R.string.intro_page_unknown)
                        : AppUtils.formatFileSize(info.mSize)));

                File file = new File(mDownloadDir + info.getName());
                // Chooses the button in this order: already in the library gives read; progress
                // from 1 to 99 gives downloading; a negative progress (failed) gives redownload;
                // an existing file gives import; otherwise progress 0 gives download.
                if (LocalBookDao.getInstance().hasBookFromSource(info.getName())) {
                    bindReadButton(holder2, info);
                } else {
                    boolean downloaded = file.exists();
                    int progress = queryDownloadProgress(info);
                    if (progress != 0 && progress < 100) {
                        if (progress > 0) {
                            bindDownloadingButton(holder2, info, progress);
                        } else {
                            bindRedownloadButton(holder2, info, progress);
                        }
                    } else if (downloaded) {
                        bindImportButton(holder2, info);
                    } else if (progress == 0) {
                        bindDownloadButton(holder2, info);
                    }
                }

                ImageLoader.getInstance().display(info.mCoverUrl, holder2.coverView,
                        ImageOptions.coverOptions);
            }
            return view;
        }
    }

    /**
     * Redraws all rows when any download completes, while registered between onResume and onPause.
     */
    class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Redraws all rows on any change under the downloads URI, delivered through the handler passed
     * in onResume.
     */
    class DownloadObserver extends ContentObserver {
        public DownloadObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Row views looked up once per inflated row and stored as the row's tag; the bind methods
     * switch between actionButton and progressButton.
     */
    class ViewHolder {
        TextView titleView;
        TextView sizeView;
        TextView authorView;
        TextView sourceView;
        ProgressButton progressButton;
        TextView actionButton;
        ImageView coverView;
    }
}

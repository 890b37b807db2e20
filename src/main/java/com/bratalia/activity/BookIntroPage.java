package com.bratalia.activity;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.bratalia.R;
import com.bratalia.control.BookGetter;
import com.bratalia.control.BookshelfController;
import com.bratalia.control.ContentCache;
import com.bratalia.dialog.DialogHelper;
import com.bratalia.dialog.WaitingDialog;
import com.bratalia.modal.BookIntroData;
import com.bratalia.modal.BookReview;
import com.bratalia.modal.DBBookMeta;
import com.bratalia.modal.DBReadRecord;
import com.bratalia.modal.EBookInfo;
import com.bratalia.modal.SuggestBooks;
import com.bratalia.net.ImageOptions;
import com.bratalia.net.StringUtils;
import com.bratalia.view.SourceListDialog;
import com.bratalia.widget.ErrorView;
import com.bratalia.widget.ExpandableListView;
import com.bratalia.widget.ExpandableTextView;
import com.bratalia.widget.FixedListView;
import com.bratalia.widget.NoScrollingGridView;
import com.bratalia.widget.SimpleActionBar;
import com.bratalia.widget.TabIndicator;
import com.utils.AppUtils;
import com.utils.ImageLoader;
import com.utils.TimeUtils;
import com.utils.config.ReaderSettings;
import com.utils.config.UrlConfigManager;
import com.utils.Logger;
import qihoo.cn.localtrans.RuleManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 小说介绍页
 */
public class BookIntroPage extends BaseActivity implements OnClickListener {

    private static final String TAG = BookIntroPage.class.getSimpleName();
    /**
     * Watched by downloadObserver with notifyForDescendants set to true, so a change to any single
     * row under this URI also fires onChange.
     */
    public static final Uri DOWNLOADS_URI = Uri.parse("content://downloads/my_downloads");

    @AutoFind(viewId = R.id.textview_book_info)
    private TextView bookInfoView;
    @AutoFind(viewId = R.id.viewPager)
    private ViewPager viewPager;
    @AutoFind(viewId = R.id.tabindicator)
    private TabIndicator tabIndicator;
    @AutoFind(viewId = R.id.layout_copyright)
    private View copyrightLayout;
    @AutoFind(viewId = R.id.btn_like)
    private TextView likeButton;

    /**
     * novelAdapter is rebuilt by createSourceAdapter each time an unfiltered book is shown;
     * downloadAdapter is only notified by the download receiver and observer, and only when it is
     * non-null.
     */
    private BaseAdapter novelAdapter, downloadAdapter;

    /**
     * Looked up lazily by showSuggest the first time suggestions arrive, then reused for later
     * calls.
     */
    private NoScrollingGridView suggestGrid;

    @AutoFind(viewId = R.id.tv_report)
    private View reportView;

    /**
     * Shown by the intro load's onError; its refresh button reruns showShareDialog, which
     * re-derives siteBookId and reloads.
     */
    private ErrorView errorView;

    /**
     * onCreate reads the same "id" and "from" keys, so the two must stay in step; suggestion taps
     * reuse this with a from value of "bookintro-suggest-" plus the current id.
     */
    public static void launch(Activity context, String bookId, String from) {
        Intent intent = new Intent(context, BookIntroPage.class);
        intent.putExtra("id", bookId);
        intent.putExtra("from", from);
        AppUtils.startActivity(context, intent);
    }

    /**
     * Captured once in onCreate and not refreshed after the add button succeeds, which is why
     * updateBookshelfButton also asks BookshelfController directly.
     */
    private boolean onBookshelf = false;
    /**
     * Decided in onSuccess: 1 unless the record is on the shelf, in which case the record's own
     * mode is kept, with negatives clamped to 0; the value is written back to the record.
     */
    private int readMode = 0;
    private String bookId;
    /**
     * Null when the book has no record yet; onSuccess then fetches one from BookshelfController
     * before updating its mode.
     */
    private DBReadRecord readRecord = null;
    /**
     * All three are cancelled together in onDestroy; the load callbacks set introTask and
     * suggestTask back to null when they end.
     */
    private AsyncTask introTask = null, suggestTask = null, pendingTask = null;
    /**
     * Null until the intro load succeeds; most handlers check both it and its mBookMeta before
     * use.
     */
    private BookIntroData introData;

    /**
     * 让用户把小说加入书架
     */
    @AutoFind(viewId = R.id.btn_add_bookshelf)
    private TextView addBookshelfButton = null;
    /**
     * Shown in onCreate before any request, hidden when the intro load ends either way, and
     * dismissed in onDestroy.
     */
    private WaitingDialog loadingDialog = null;

    /**
     * 显示推荐小说的布局 可能为NULL 用于显示和隐藏
     */
    private View suggestPanel = null;
    @SuppressWarnings("unused")
    private View placeholderView = null;

    @SuppressWarnings("unused")
    private LinearLayout containerLayout = null;
    @SuppressWarnings("unused")
    private View spareView = null;
    /**
     * Made visible only for shelf books or for local-fallback data whose filter type is -1.
     */
    @AutoFind(viewId = R.id.layout_continue_read)
    private View continueLayout = null;
    /**
     * 继续阅读按钮
     */

    @AutoFind(viewId = R.id.btn_read_continue)
    private View continueButton = null;
    /**
     * 当前所对应的站点bookId
     */
    private String siteBookId = "";
    /**
     * 当前所对应来源
     */
    private String fromSource = "";

    /**
     * Created in onCreate only when an id is present, before the load starts, so the suggestion
     * callback always has an object to fill.
     */
    private SuggestBooks suggestBooks = null;
    @SuppressWarnings("unused")
    private ArrayList<BookReview> reviews = null;

    /**
     * Guards loadSuggest so suggestions are requested once per activity, even if onSuccess runs
     * again after a refresh.
     */
    private boolean suggestRequested = false;
    private boolean sourceLoaded = false;

    /**
     * The loading dialog is shown before anything else so it covers the whole load; with no id the
     * page shows a toast, hides the dialog and makes no request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_intro_page_v2);
        loadingDialog = new WaitingDialog(this);
        loadingDialog.show();
        errorView = new ErrorView(this);
        // Retrying goes through showShareDialog rather than loadIntroData so the saved site id is
        // looked up again first.
        errorView.setRefreshButtonListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showShareDialog();
            }
        });
        // actionBar的按钮
        SimpleActionBar actionBar = (SimpleActionBar) findViewById(R.id.actionbar_head);

        // 书架
        actionBar.addImageButton(R.drawable.ic_bookshelf_white, new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens MainActivity at tab index 0, the target of the bookshelf icon.
                MainActivity.openTab(BookIntroPage.this, 0);
            }
        });

        // 分享
        actionBar.setImageBtnOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                share();
            }
        });
        actionBar.setImageBtnResource(R.drawable.ic_share_white);

        // Each hasExtra check leaves the default in place when the key is absent: bookId stays
        // null and fromSource stays "".
        if (getIntent().hasExtra("id")) {
            bookId = getIntent().getStringExtra("id");
        }
        if (getIntent().hasExtra("from")) {
            fromSource = getIntent().getStringExtra("from");
        }
        if (!TextUtils.isEmpty(bookId)) {
            // Both are read before the load because showShareDialog needs the record's read mode
            // and onSuccess needs the record itself.
            this.readRecord = BookshelfController.getInstance().findReadRecord(bookId);
            this.onBookshelf = BookshelfController.getInstance().isOnShelf(bookId);

            // 书籍推荐
            suggestBooks = new SuggestBooks();

            showShareDialog();
        } else {
            Toast.makeText(this, getString(R.string.err_invalid_path), Toast.LENGTH_LONG).show();
            loadingDialog.hide();
        }
    }

    /**
     * Re-registers the observer removed in onPause; it is null until showBookInfo first runs, so
     * the first resume skips this.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (this.downloadObserver != null)
            getContentResolver().registerContentObserver(DOWNLOADS_URI, true, this.downloadObserver);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The catch absorbs the IllegalArgumentException Android throws when a receiver or observer is
     * not currently registered, such as on a later pause after it was already removed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            if (this.downloadObserver != null) {
                getContentResolver().unregisterContentObserver(this.downloadObserver);
            }
            if (this.downloadReceiver != null) {
                unregisterReceiver(this.downloadReceiver);
            }
        } catch (Exception ex) {
            Logger.debug(TAG, ex.getMessage());
        }
    }

    /**
     * Pending loads are cancelled so their callbacks stop driving this screen, and the dialog is
     * dismissed rather than hidden so its window is released with the activity.
     */
    @Override
    protected void onDestroy() {
        Logger.verbose(TAG, "destroy");
        super.onDestroy();

        AppUtils.cancelTask(introTask);
        AppUtils.cancelTask(pendingTask);
        AppUtils.cancelTask(suggestTask);

        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Shared handler for every button on the page; it returns at once without an id because each
     * branch needs bookId.
     */
    @Override
    public void onClick(View view) {
        if (bookId == null) return;

        switch (view.getId()) {

            case R.id.btn_add_bookshelf:
                // addToShelfInArea returning false is treated as a full shelf. On success,
                // onBookshelf is still false, so updateBookshelfButton takes its live-check branch
                // and shows the button disabled with the remove text.
                if (!BookshelfController.getInstance().isOnShelf(bookId)) {
                    if (BookshelfController.getInstance().addToShelfInArea(bookId, 1)) {
                        showToastRes(R.string.add_bookshelf_succ);
                        updateBookshelfButton();

                        // Saves the fetched meta locally only when none is stored, so an existing
                        // local copy is not overwritten.
                        if (introData != null && introData.mBookMeta != null) {
                            DBBookMeta bookMeta = BookGetter.getInstance().getBookMeta(bookId);
                            if (bookMeta == null) {
                                BookGetter.getInstance().updateBookMeta(bookId, introData.mBookMeta);
                            }
                        }
                    } else {
                        showToastRes(R.string.err_bookshelf_is_full);
                    }
                }
                break;

            case R.id.btn_read_continue:
                // The record is re-read because its mode may have changed since onCreate; mode 1
                // or a missing record opens WapContentActivity with an empty sid, any other mode
                // opens ContentActivity.
                DBReadRecord readRecord = BookshelfController.getInstance().getReadRecord(bookId);
                if (readRecord != null && readRecord.getReadMode() != 1) {
                    ContentActivity.launch(this, bookId);
                } else {
                    WapContentActivity.startReader(this, bookId, "", false);
                }
                break;

            case R.id.tv_report:
                Intent intent = new Intent(this, ReportActivity.class);
                intent.putExtra("bid", bookId);
                AppUtils.startActivity(this, intent);
                break;

            case R.id.btn_like:
                // The button is disabled first so the count can only rise once; the new count is
                // shown with the intro_page_like format, with no request sent here.
                likeButton.setEnabled(false);
                introData.mLikeNum++;
                bookInfoView.setText(String.format(ReaderSettings.displayLocale, getString(R.string.intro_page_like), introData.mLikeNum));
                showToastText("已加入书友心愿单");
                break;

            case R.id.textview_book_author:
                // Searches by the author's name with search_type 1; it does nothing until meta has
                // loaded.
                if(introData == null || introData.mBookMeta == null) return;
                String author = introData.mBookMeta.getAuthor();
                Intent intent1 = new Intent(this, SearchActivity.class);
                intent1.putExtra("search_word", author);
                intent1.putExtra("search_type", 1);
                startActivity(intent1);
                break;

            case R.id.more_ebook:
                if (this.introData == null || this.introData.mBookMeta == null)
                    return;
                // Opens DiscoverActivity on page 1 with search type 3, using the book's name as
                // the query and this class's simple name as the source.
                Intent discoverIntent = new Intent(this, DiscoverActivity.class);
                discoverIntent.putExtra("discovery_from", BookIntroPage.class.getSimpleName());
                discoverIntent.putExtra("discovery_page", 1);
                discoverIntent.putExtra("discovery_search_type", 3);
                discoverIntent.putExtra("discovery_query", this.introData.mBookMeta.getName());
                openIntent(discoverIntent);
                break;

            default:
                break;
        }
    }

    /**
     * For a record in online mode (read mode 1), the site book id saved in local meta is reused so
     * the request targets the same site; otherwise siteBookId keeps its current value, "" on first
     * load or the last response's id on a retry.
     */
    private void showShareDialog() {
        // 在线阅读模式下使用本地保存的站点bookId
        if (this.readRecord != null && this.readRecord.getReadMode() == 1) {
            DBBookMeta existingMeta = BookGetter.getInstance().getBookMeta(this.bookId);
            if (existingMeta != null) {
                this.siteBookId = existingMeta.getSiteBookId();
            }
        }

        loadIntroData();
    }

    /**
     * 读取小说介绍页的数据
     */
    private void loadIntroData() {
        // The site comes from the read record, or "" when there is none; all five values go into
        // the signed URL.
        String site = this.readRecord != null ? this.readRecord.getSite() : "";
        final String url = UrlConfigManager.getInstance().formatSignedUrl("WAP_BOOK_INTRO_URL", bookId, siteBookId, site, this.fromSource);
        // convert turns the raw body into a BookIntroData and the result goes to onSuccess or
        // onError; the trailing 3600 is ContentCache's argument for this entry, as 300 is in
        // loadSuggest.
        ContentCache.getInstance().asyncGet(url, new ContentCache.LoadCallback<BookIntroData>() {

            // Set by convert and read by onError to choose the error text; null means the generic
            // network-error-and-refresh message.
            private String errorMessage = null;

            @Override
            public BookIntroData convert(String content) {
                BookIntroData result = null;
                // 响应为空则退化到本地信息数据
                if (StringUtils.isEmpty(content)) {
                    DBBookMeta meta = BookGetter.getInstance().getBookMeta(bookId);
                    if (meta != null) {
                        result = new BookIntroData();
                        result.mBookMeta = meta;
                        result.mIsFilter = true;
                        result.mFilterType = -1;
                    } else {
                        errorMessage = getString(R.string.network_error_and_refresh);
                    }
                } else {
                    try {
                        JSONObject dataJson = new JSONObject(content);
                        // 请求出错
                        int errno = dataJson.optInt("errno", -1);
                        if (errno != 0) {
                            if (errno < 1 || errno > 10) {
                                errorMessage = getString(R.string.server_error);
                            } else {
                                errorMessage = getString(R.string.err_no_filter);
                            }

                        } else {
                            // 创建对象
                            result = new BookIntroData();
                            // 加载meta
                            result.mBookMeta = new DBBookMeta();
                            // Meta fields are read from the same top-level object that holds errno
                            // and the other keys.
                            result.mBookMeta.loadJson(dataJson);
                            // 非书架书则更新
                            if (readRecord != null && !readRecord.isOnBookshelf()) {
                                readRecord.updateReadMode(1);
                            }
                            // 过滤
                            result.mIsFilter = dataJson.optBoolean("isfilter", false);
                            result.mFilterType = dataJson.optInt("filterType", 0);
                            result.mLikeNum = dataJson.optInt("likenum", 0);
                            // 加载来源
                            JSONArray sourceArray = dataJson.optJSONArray("sources");
                            if (sourceArray != null) {
                                int typeCount = sourceArray.length();
                                SourceListDialog.BookSource novelType = null;
                                result.mSources = new ArrayList<SourceListDialog.BookSource>();
                                for (int index = 0; index < typeCount; index++) {
                                    novelType = new SourceListDialog.BookSource();
                                    novelType.fromJson(sourceArray.getJSONObject(index));
                                    result.mSources.add(novelType);
                                }
                                // sort
                                Collections.sort(result.mSources, new Comparator<SourceListDialog.BookSource>() {

                                    @Override
                                    public int compare(SourceListDialog.BookSource lhs, SourceListDialog.BookSource rhs) {
                                        return lhs.qualityRank() - rhs.qualityRank();
                                    }
                                });
                            }
                            // 加载电子书信息
                            JSONObject subJson = dataJson.optJSONObject("ebooks");
                            if (subJson != null) {
                                // The total is kept even without a data array, and entries whose
                                // loadFromJson returns false are dropped, so mEBooks can hold
                                // fewer items than mEBookTotal.
                                result.mEBookTotal = subJson.optInt("total", 0);
                                JSONArray subArray = subJson.optJSONArray("data");
                                if (subArray != null) {
                                    result.mEBooks = new ArrayList<EBookInfo>();
                                    for (int i = 0; i < subArray.length(); i++) {
                                        EBookInfo ebookInfo = new EBookInfo();
                                        if (ebookInfo.loadFromJson(subArray.getJSONObject(i))) {
                                            result.mEBooks.add(ebookInfo);
                                        }
                                    }
                                }
                            }

                        }
                    } catch (Exception ex) {
                        // Any parse failure drops a partly built result and reports server_error.
                        result = null;
                        errorMessage = getString(R.string.server_error);
                        Logger.error(TAG, ex);
                    }
                }

                return result;
            }

            @Override
            public void onError(String error) {
                // The cache entry is removed first, even when the screen is gone, so the next
                // attempt fetches again instead of reusing the failed response.
                ContentCache.getInstance().remove(url);
                // No UI work once the activity is finishing or destroyed.
                if ((isFinishing()) || destroyed)
                    return;
                introTask = null;
                loadingDialog.hide();
                if (StringUtils.isEmpty((CharSequence) errorMessage)) {
                    errorView.setText(getString(R.string.network_error_and_refresh));
                } else {
                    errorView.setText(errorMessage);
                }
                errorView.showError();
            }

            @Override
            public void onSuccess(BookIntroData result) {
                if ((isFinishing()) || destroyed)
                    return;
                introData = result;
                // A null result or missing meta is routed to onError, where the message convert
                // set still chooses the text.
                if (introData == null || introData.mBookMeta == null) {
                    onError(null);
                    return;
                }
                // A site book id that differs from the requested one is only logged; the
                // response's id is adopted below either way.
                if (!StringUtils.isEmpty((CharSequence) bookId) && !siteBookId.equals(introData.mBookMeta.getSiteBookId())) {
                    Logger.warn(TAG, "Net response site book id no current, maybe sid not existed, request=" + siteBookId + ", response=" + introData.mBookMeta.getSiteBookId());
                }

                siteBookId = introData.mBookMeta.getSiteBookId();
                // Worked cases: no record gives 1, a record off the shelf gives 1, a shelf record
                // with mode 0 gives 0, and a shelf record with mode -1 gives 0.
                readMode = 1;
                if (readRecord != null) {
                    if (readRecord.isOnBookshelf()) {
                        readMode = readRecord.getReadMode() >= 0 ? readRecord.getReadMode() : 0;
                    }
                } else {
                    readRecord = BookshelfController.getInstance().getReadRecord(bookId);
                }
                readRecord.updateReadMode(readMode);
                showBookInfo();
                // 启动一次推荐获取数据
                loadSuggest(bookId);
                introTask = null;
                loadingDialog.hide();
                errorView.hideError();
            }
        }, 3600);
    }

    /**
     * 加载推荐小说
     */
    private void loadSuggest(final String bookId) {
        // The callback parses the body into suggestBooks and reveals the panel only when parsing
        // succeeds; a failure is logged and the panel stays hidden.
        if (this.suggestRequested)
            return;
        this.suggestRequested = true;
        ContentCache.StringLoadCallback callback = new ContentCache.StringLoadCallback() {
            @Override
            public void onSuccess(String content) {
                boolean loadSuccess = suggestBooks.loadFromData(content);
                if (loadSuccess) showSuggest();
                suggestTask = null;
            }

            @Override
            public void onError(String error) {
                Logger.warn(TAG, "callSuggest failure:" + error + ",bookId:" + bookId);
                suggestTask = null;
            }
        };
        String url = UrlConfigManager.getInstance().formatUrl("BOOKSUGGESTURL", bookId);
        suggestTask = ContentCache.getInstance().asyncGet(url, callback, 300);

    }

    ForegroundColorSpan grayColorSpan;

    /**
     * Sets up download tracking, fills the header, description and cover, then builds the source
     * tab for unfiltered books and sets the visibility of the action controls from the filter
     * flags.
     */
    private void showBookInfo() {

        if (introData == null || introData.mBookMeta == null)
            return;

        // Target folder on public external storage, kept with a trailing slash so a file name can
        // be appended directly.
        String targetDirectory = Environment.getExternalStoragePublicDirectory("/hsreader-download").getAbsolutePath() + "/";
        this.downloadPath = targetDirectory;

        this.downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        // The observer and receiver are created once and reused, but they are registered again
        // every time this method runs.
        if (this.downloadObserver == null)
            this.downloadObserver = new DownloadObserver(new Handler());
        getContentResolver().registerContentObserver(DOWNLOADS_URI, true, this.downloadObserver);

        if (this.downloadReceiver == null)
            this.downloadReceiver = new DownloadCompleteReceiver();
        registerReceiver(this.downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        this.grayColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.gray));

        // 显示封面信息

        findViewById(R.id.content).setVisibility(View.VISIBLE);

        TextView textView = (TextView) findViewById(R.id.textview_book_name);
        textView.setText(introData.mBookMeta.getName());

        textView = (TextView) findViewById(R.id.textview_book_author);
        textView.setText(introData.mBookMeta.getAuthor());
        findViewById(R.id.textview_book_author).setOnClickListener(this);

        textView = (TextView) findViewById(R.id.textview_book_status);
        // Status 0 shows as not finished; any other value shows as finished.
        textView.setText(introData.mBookMeta.getStatus() == 0 ? R.string.book_status_not_finished : R.string.book_status_finished);
        // Filtered books with a real filter type show the like count; local fallback (type -1) and
        // unfiltered books show the update time and site.
        if (introData.mIsFilter && introData.mFilterType != -1) {
            bookInfoView.setText(String.format(ReaderSettings.displayLocale, getString(R.string.intro_page_like), introData.mLikeNum));
        } else {
            bookInfoView.setText(String.format(ReaderSettings.displayLocale, getString(R.string.intro_page_book_info), TimeUtils.formatTime(introData.mBookMeta.getGlobalUpdatetime(), BookIntroPage.this), introData.mBookMeta.getSiteSite()));
        }

        // 加载简介
        final ExpandableTextView descriptionView = (ExpandableTextView) findViewById(R.id.textview_book_description);
        if (StringUtils.isEmpty((CharSequence) introData.mBookMeta.getDesc())) {
            descriptionView.setText(getString(R.string.intro_page_desc_none));
        } else {
            descriptionView.setText(introData.mBookMeta.getDesc());
        }

        // The state listener does nothing; the view is set as its own click listener so a tap
        // toggles its own expansion.
        descriptionView.setOnStateChangeListener(new ExpandableTextView.OnStateChangeListener() {
            @Override
            public void onExpandStateChanged(boolean expanded) {
            }
        });
        descriptionView.setOnClickListener(descriptionView);
        ImageView coverView = (ImageView) findViewById(R.id.img_view_cover);
        ImageLoader.getInstance().displayImage(introData.mBookMeta.getCover(), coverView, ImageOptions.coverOptions);

        // Only unfiltered books get the source tab, since filtered data carries no sources to
        // list.
        if (!introData.mIsFilter) {
            viewPager.setVisibility(View.VISIBLE);
            tabIndicator.setVisibility(View.VISIBLE);

            // 创建novelAdapter
            createSourceAdapter();

            ArrayList<TabIndicator.TabItem> titleList = new ArrayList<TabIndicator.TabItem>();
            final List<Fragment> pages;
            // With two or more fragments already held, for example after the activity is
            // recreated, the existing ones are reused and any NovelResultList gets the new
            // adapter. FragmentPagerAdapter looks up fragments by tag before calling getItem, so
            // restored instances are the ones actually shown.
            if ((this.getSupportFragmentManager() == null) || (this.getSupportFragmentManager().getFragments() == null) || this.getSupportFragmentManager().getFragments().size() < 2) {
                pages = new ArrayList<Fragment>();

                NovelResultList novelResultList = new NovelResultList();
                novelResultList
                        .setAdapterWithLabels(novelAdapter, getString(R.string.intro_page_more_novel), getString(R.string.intro_page_close_novel));
                pages.add(novelResultList);
            } else {
                // 已添加过的页面，直接使用
                pages = this.getSupportFragmentManager().getFragments();
                for (int index = 0; index < pages.size(); index++) {
                    Fragment frag = pages.get(index);
                    if (frag instanceof NovelResultList) {
                        NovelResultList novelResultList = (NovelResultList) frag;
                        novelResultList.setAdapterWithLabels(novelAdapter, getString(R.string.intro_page_more_novel),
                                getString(R.string.intro_page_close_novel));
                    }
                }
            }

            // A single tab title at index 0 matches the single novel page built above.
            titleList.add(new TabIndicator.TabItem(getString(R.string.intro_page_novel), 0));

            // getItem returns null for any position outside the page list.
            FragmentPagerAdapter pagerAdapter = new FragmentPagerAdapter(this.getSupportFragmentManager()) {

                @Override
                public int getCount() {
                    return pages == null ? 0 : pages.size();
                }

                @Override
                public Fragment getItem(int position) {
                    return position >= 0 && position < this.getCount() ? pages.get(position) : null;
                }

            };

            viewPager.setAdapter(pagerAdapter);
            tabIndicator.setViewPager(viewPager);
            tabIndicator.setTitle(titleList);
            // The indicator also listens to page changes so its highlight follows swipes.
            viewPager.setOnPageChangeListener(tabIndicator);
            viewPager.setCurrentItem(0);
        }

        // Filtered books hide the whole add-to-shelf row; only unfiltered ones get the three-state
        // button.
        if (!introData.mIsFilter) {
            updateBookshelfButton();
        } else {
            ((View) addBookshelfButton.getParent()).setVisibility(View.GONE);
            if (introData.mFilterType != -1) {
                likeButton.setVisibility(View.VISIBLE);
                if (introData.mIsLiked) {
                    likeButton.setEnabled(false);
                } else {
                    likeButton.setOnClickListener(this);
                }
                // 版权信息
                copyrightLayout.setVisibility(View.VISIBLE);
            }
        }

        // && binds tighter than ||, so this reads onBookshelf || (mIsFilter && mFilterType == -1).
        if (onBookshelf || introData.mIsFilter && introData.mFilterType == -1) {
            continueLayout.setVisibility(View.VISIBLE);
            findViewById(R.id.divider_1).setVisibility(View.GONE);
            continueButton.setOnClickListener(this);
        }

        reportView.setOnClickListener(this);
    }

    /**
     * Three states: a shelf book captured in onCreate hides the row; a book added during this
     * visit shows disabled remove text; otherwise the button is active with add text.
     */
    private void updateBookshelfButton() {
        if (onBookshelf) {
            ((View) addBookshelfButton.getParent()).setVisibility(View.GONE);
        } else {
            // 已在书架时按钮置灰显示
            if (BookshelfController.getInstance().isOnShelf(bookId)) {
                addBookshelfButton.setText(getString(R.string.intro_page_remove_bookshelf));
                addBookshelfButton.setEnabled(false);
            } else {
                addBookshelfButton.setOnClickListener(this);
                addBookshelfButton.setText(getString(R.string.intro_page_add_bookshelf));
            }
        }
    }

    /**
     * Does nothing when there are no suggestions. The panel is hidden at first lookup and shown
     * only after the grid's adapter and click listener are set; the adapter is replaced on each
     * call.
     */
    private void showSuggest() {
        if (this.suggestBooks == null || this.suggestBooks.getSize() == 0)
            return;
        if (this.suggestGrid == null) {
            this.suggestGrid = (NoScrollingGridView) findViewById(R.id.suggest_list_grid_view);
        }
        if (this.suggestPanel == null) {
            suggestPanel = findViewById(R.id.pannel_suggest);
            suggestPanel.setVisibility(View.GONE);
        }

        this.suggestGrid.setAdapter(new BaseAdapter() {

            // Caches a row's cover and name views in its tag so recycled rows skip findViewById.
            class SuggestViewHolder {
                ImageView coverView;
                TextView nameView;
            }

            @Override
            public int getCount() {
                return suggestBooks == null ? 0 : suggestBooks.getSize();
            }

            @Override
            public Object getItem(int position) {
                return suggestBooks == null ? null : suggestBooks.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            // Inflates and tags a row only when no recycled view is given; a null book leaves the
            // recycled content in place.
            @Override
            public View getView(int position, View view, ViewGroup arg2) {
                View row = null;
                SuggestViewHolder holder = null;
                if (view == null) {
                    row = getLayoutInflater().inflate(R.layout.listview_item_suggest, arg2, false);
                    holder = new SuggestViewHolder();
                    holder.coverView = (ImageView) row.findViewById(R.id.img_view_cover);
                    holder.nameView = (TextView) row.findViewById(R.id.text_view_name);
                    row.setTag(holder);
                } else {
                    row = view;
                    holder = (SuggestViewHolder) view.getTag();
                }

                SuggestBooks.SuggestBook book = (SuggestBooks.SuggestBook) getItem(position);
                if (book != null) {
                    holder.nameView.setText(book.getName());
                    String url = book.getCover();
                    ImageLoader.getInstance().displayImage(url, holder.coverView, ImageOptions.coverOptions);
                }
                return row;
            }
        });
        this.suggestGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View arg1, int position, long arg3) {
                if (suggestBooks != null || position < suggestBooks.getSize()) {
                    SuggestBooks.SuggestBook suggestBook = suggestBooks.get(position);
                    // Opens another intro page for the tapped book, tagging the source with the
                    // current book id.
                    BookIntroPage.launch(BookIntroPage.this, suggestBook.getId(), "bookintro-suggest-" + bookId);
                }
            }
        });
        suggestPanel.setVisibility(View.VISIBLE);
    }

    /**
     * The adapter reads introData.mSources live on every call, so its count follows whatever
     * introData holds; getItem returns null and getItemId returns 0 for every position.
     */
    private void createSourceAdapter() {
        this.novelAdapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return introData != null && introData.mSources != null ? introData.mSources.size() : 0;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View itemView = null;
                SourceViewHolder holder = null;
                final SourceListDialog.BookSource source = introData.mSources.get(position);
                if (source == null) {
                    itemView = null;
                } else {
                    if (convertView == null) {
                        itemView = getLayoutInflater().inflate(R.layout.listview_item_novel_bookintro, parent, false);
                        holder = new SourceViewHolder();
                        holder.nameView = (TextView) itemView.findViewById(R.id.textview_name);
                        holder.infoView = (TextView) itemView.findViewById(R.id.textview_info);
                        holder.actionView = (TextView) itemView.findViewById(R.id.layout_btn);
                        holder.speedIcon = (ImageView) itemView.findViewById(R.id.iv_speed);

                        itemView.setTag(holder);
                    } else {
                        itemView = convertView;
                        holder = (SourceViewHolder) convertView.getTag();
                    }

                    holder.nameView.setText(source.displayName());
                    // 已知站点显示水滴图标
                    if (RuleManager.getInstance().isKnownSite(source.getUrl())) {
                        holder.nameView.setCompoundDrawablesWithIntrinsicBounds(null, null,
                                getResources().getDrawable(R.drawable.ic_shuidi_blue), null);
                    } else {
                        holder.nameView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    }

                    holder.infoView.setText(String.format(ReaderSettings.displayLocale, getString(R.string.intro_page_novel_info),
                            source.formatUpdateTime(BookIntroPage.this), source.getLastChapter()));

                    // For a shelf book a confirmation is shown before switching to this source;
                    // otherwise the reader opens straight away with the source's sid.
                    holder.actionView.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (onBookshelf) {
                                DialogHelper.showConfirmRes(BookIntroPage.this, R.string.intro_page_notice_change_source,
                                        new OnClickListener() {

                                            @Override
                                            public void onClick(View v) {
                                                WapContentActivity.startReader(BookIntroPage.this, bookId, source.getSid(), true);
                                            }
                                        });
                            } else {
                                WapContentActivity.startReader(BookIntroPage.this, bookId, source.getSid(), true);
                            }
                        }
                    });
                    // 最推荐的第一项使用橙色按钮
                    if (position == 0 && !onBookshelf) {
                        holder.actionView.setText(R.string.intro_page_begin_read_suggest);
                        holder.actionView.setBackgroundResource(R.drawable.clickable_border_orange_btn);
                    } else {
                        holder.actionView.setText(R.string.intro_page_begin_read);
                        holder.actionView.setBackgroundResource(R.drawable.clickable);
                    }

                    // The icon is made visible first so a recycled row hidden earlier shows again;
                    // NICE gets the fast icon, BAD the slow one, and MEDIUM and UNKOWN hide it.
                    holder.speedIcon.setVisibility(View.VISIBLE);
                    switch (source.hostQuality) {
                        case HOST_QUALITY_NICE:
                            holder.speedIcon.setImageResource(R.drawable.ic_shandian_fast);
                            break;

                        case HOST_QUALITY_MEDIUM:
                            holder.speedIcon.setVisibility(View.GONE);
                            break;

                        case HOST_QUALITY_BAD:
                            holder.speedIcon.setImageResource(R.drawable.ic_shandian_slow);
                            break;

                        case HOST_QUALITY_UNKOWN:
                            holder.speedIcon.setVisibility(View.GONE);
                            break;

                        default:
                            break;
                    }
                }
                return itemView;
            }
        };
    }

    /**
     * The adapter and labels may arrive before or after the view exists: setAdapterWithLabels
     * stores them and applies them at once when the view is built, and onCreateView applies
     * whatever was stored.
     */
    public static class NovelResultList extends Fragment {
        private ExpandableListView novelResultLayout;
        private TextView expandCollapseView;
        private String expandLabel, collapseLabel;
        private ListAdapter adapter;

        public void setAdapterWithLabels(ListAdapter adapter, String expandLabel, String collapseLabel) {
            this.adapter = adapter;
            this.expandLabel = expandLabel;
            this.collapseLabel = collapseLabel;
            // 视图已创建时直接更新
            if (this.novelResultLayout != null)
                this.novelResultLayout.setAdapter(adapter);
            if (this.expandCollapseView != null)
                updateToggleLabel(true);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            this.novelResultLayout = (ExpandableListView) inflater.inflate(R.layout.fragment_bookintro_novel, container, false);
            this.expandCollapseView = (TextView) this.novelResultLayout.findViewById(R.id.expand_collapse_view);
            updateToggleLabel(true);
            this.novelResultLayout.setOnStateChangeListener(new ExpandableListView.OnStateChangeListener() {
                @Override
                public void onExpandStateChanged(boolean expanded) {
                    updateToggleLabel(expanded);
                }
            });
            this.novelResultLayout.setAdapter(this.adapter);
            return this.novelResultLayout;
        }

        /**
         * true shows expandLabel with ic_expand and false shows collapseLabel with ic_collapse;
         * expandCollapseView must already be set, which both callers ensure.
         */
        private void updateToggleLabel(boolean expanded) {
            if (expanded) {
                this.expandCollapseView.setText(this.expandLabel);
                this.expandCollapseView.setCompoundDrawablesWithIntrinsicBounds(null, null, this.getResources().getDrawable(R.drawable.ic_expand), null);
            } else {
                this.expandCollapseView.setText(this.collapseLabel);
                this.expandCollapseView.setCompoundDrawablesWithIntrinsicBounds(null, null, this.getResources().getDrawable(R.drawable.ic_collapse), null);
            }
        }
    }

    /**
     * The adapter and click listener are read from fields when the view is created, so they must
     * be set before then to take effect.
     */
    public static class EbookResultList extends Fragment {
        private FixedListView ebookResultLayout;
        private View ebookMoreBtn;
        private ListAdapter adapter;
        private View.OnClickListener clickListener;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_bookintro_ebook, container, false);
            ebookResultLayout = (FixedListView) view.findViewById(R.id.ebook_results);
            ebookResultLayout.setAdapter(this.adapter);
            this.ebookMoreBtn = view.findViewById(R.id.more_ebook);
            this.ebookMoreBtn.setOnClickListener(this.clickListener);
            return view;
        }
    }

    /**
     * Stored as each source row's tag so recycled rows reuse their child views.
     */
    class SourceViewHolder {
        TextView nameView;
        TextView infoView;
        TextView actionView;
        ImageView speedIcon;
    }

    // 使用系统下载
    DownloadObserver downloadObserver;
    /**
     * downloadManager and downloadPath are set in showBookInfo along with the observer and
     * receiver.
     */
    DownloadCompleteReceiver downloadReceiver;
    DownloadManager downloadManager;
    String downloadPath;

    /**
     * On each download-complete broadcast, the download list is refreshed if an adapter is
     * present.
     */
    class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (downloadAdapter != null)
                downloadAdapter.notifyDataSetChanged();
        }
    }

    /**
     * onChange is delivered through the Handler passed in, which showBookInfo creates on the
     * thread it runs on.
     */
    class DownloadObserver extends ContentObserver {
        public DownloadObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            if (downloadAdapter != null)
                downloadAdapter.notifyDataSetChanged();
        }
    }
}

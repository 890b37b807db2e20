/*
 * Runs the reader screen for chapters fetched from web sources. Each chapter is shown either as
 * the raw page or as transcoded, paginated text; transcoded text is used when the read record's
 * auto flag is on and RuleManager has a host rule for the chapter URL. A ChapterController opened
 * from the intent extras reports back through the ContentListener callbacks.
 * onChapterContentLoaded sends empty content to the error page, untranslated content to a
 * background translation task, and everything else to showChapter, which paginates and picks a
 * page from pendingJumpType. syncReaderView swaps the two view groups and toolbars when the
 * transcoding decision changes, while an automatic source switch keeps its state in
 * sourceSwitching, retryCount and lastChapterMeta until finishSourceSwitch clears it.
 */
package com.bratalia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.iflytek.cloud.SpeechUtility;
import com.bratalia.AppGlobals;
import com.bratalia.activity.readview.BaseReadViewActivity;
import com.bratalia.activity.readview.EndPage;
import com.bratalia.activity.readview.ReadViewToolbar;
import com.bratalia.activity.readview.ReadViewToolbars;
import com.bratalia.activity.readview.WapReadToolbar;
import com.bratalia.control.BookshelfController;
import com.bratalia.control.CacheJobManager;
import com.bratalia.control.ChapterController;
import com.bratalia.control.ContentManager;
import com.bratalia.control.DisposableResStore;
import com.bratalia.control.DownloadReceiver;
import com.bratalia.control.MessageThread;
import com.bratalia.control.ThemeManager;
import com.bratalia.dialog.DialogHelper;
import com.bratalia.dialog.MessageDialog;
import com.bratalia.dialog.ShareDialog;
import com.bratalia.error.ErrorMessages;
import com.bratalia.modal.Book;
import com.bratalia.modal.CacheBookJob;
import com.bratalia.modal.CacheJob;
import com.bratalia.modal.DBReadRecord;
import com.bratalia.modal.UserInfo;
import com.bratalia.net.ChapterPaginator;
import com.bratalia.net.ScreenUtils;
import com.bratalia.net.StringUtils;
import com.bratalia.settings.ReadSettings;
import com.bratalia.view.IRadioGroup;
import com.bratalia.view.ReadPage;
import com.bratalia.view.SourceListDialog;
import com.bratalia.widget.ErrorPageView;
import com.bratalia.widget.MessageToast;
import com.utils.AppUtils;
import com.utils.Logger;
import qihoo.cn.localtrans.RuleManager;
import qihoo.cn.localtrans.TransResult;

import java.util.ArrayList;

/**
 * The activity is its own click, seek-bar, source-list, content and radio-group listener, so every
 * view or controller wired with this as target lands in one of the methods below.
 */
public class WapContentActivity extends BaseReadViewActivity implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener,
        WapChapterListPopupWindow.OnShowSourceList, ContentManager.ContentListener, IRadioGroup.CheckedChangeCallback {

    /**
     * Log tag used by onClick, prevPage and nextPage2.
     */
    private static final String TAG2 = WapContentActivity.class.getSimpleName();

    /* 错误页面的操作按钮，按模式分组 */
    private static final ErrorPageView.ErrorAction[][] ERROR_PAGE_ACTIONS;
    /* 网络异常或当前章没有可用源 */
    private static final int SOURCE_SWITCH_FAILED = 3;
    /* 内容已加载 */
    private static final int SOURCE_SWITCH_REFRESH_ONLY = 0;
    /* 未找到合适源 */
    private static final int SOURCE_SWITCH_FINISHED = 2;

    static {
        // Row 0 offers refresh and source change, row 1 offers source change and code 4. The first
        // number of each action matches a case in the error page click listener built in
        // initReader. setBottomBarMode picks the row, and each row is padded with two null slots.
        ERROR_PAGE_ACTIONS = new ErrorPageView.ErrorAction[][]{
                {
                        new ErrorPageView.ErrorAction(
                                0,
                                com.bratalia.R.string.content_errpage_refresh_name,
                                com.bratalia.R.string.content_errpage_refresh_info
                        ),
                        new ErrorPageView.ErrorAction(
                                1,
                                com.bratalia.R.string.content_errpage_change_sourde_name,
                                com.bratalia.R.string.content_errpage_change_sourde_info
                        ),
                        null,
                        null
                },
                {
                        new ErrorPageView.ErrorAction(
                                1,
                                com.bratalia.R.string.content_errpage_change_sourde_name,
                                com.bratalia.R.string.content_errpage_change_sourde_info
                        ),
                        new ErrorPageView.ErrorAction(
                                4,
                                com.bratalia.R.string.content_errpage_src_name,
                                com.bratalia.R.string.content_errpage_src_info
                        ),
                        null,
                        null
                }
        };
    }

    private int sourceIndex = 0;
    private int defaultMode = 2;
    private UserInfo userInfo;
    private ChapterController chapterController;
    private EndPage endPage;
    private WapChapterListPopupWindow chapterListPopup;
    private SourceListDialog sourceSwitcher;
    /**
     * Points at whichever of wapReaderView or transReaderView is attached. setupReaderViews
     * replaces it on every mode switch, so a reference taken before syncReaderView may be stale
     * afterwards.
     */
    private ReadViewToolbar readView;
    /**
     * Toolbar for the raw page mode; created once and reused across mode switches until
     * initMaskView clears it.
     */
    private ReadViewToolbars wapReaderView;
    /**
     * Toolbar for the transcoded mode; syncReaderView treats layout type 1 as this view and type 0
     * as the web view.
     */
    private WapReadToolbar transReaderView;
    private View guideBackground;
    private ImageView guideImage;
    private ShareDialog dialogHelper;
    /**
     * The error page view; isChapterLoaded returns true while it is visible, and onResume reloads
     * through loadChapter in that case.
     */
    private ErrorPageView bottomBar;
    /**
     * Set true by checkAutoSource and cleared only in finishSourceSwitch, which both success
     * (through prepareRetry) and failure reach.
     */
    private boolean sourceSwitching = false;
    /**
     * Candidates tried in the current switch; nextAutoSource increments it before using it as the
     * source index, so the first try selects index 1.
     */
    private int retryCount = 0;
    /**
     * Chapter the switch started on; nextAutoSource stops once the switcher no longer reports this
     * as its current chapter.
     */
    private Book.ChapterMeta lastChapterMeta;
    /**
     * 是否显示转码提示
     */
    private boolean noticeEnabled = true;

    /**
     * Intent extras; onNewIntent and onRestoreInstanceState overwrite them, and
     * resetChapterController and refreshChapter pass them to ChapterController.open.
     */
    private String bookId;
    private String sourceId;
    private String sourceUrl;
    private String transResult;
    private boolean changeSource;
    /**
     * Created on the first download progress report and unregistered in onDestroy.
     */
    private DownloadReceiver downloadReceiver;
    /**
     * The translation task in flight; a new translation cancels an unfinished one, and a cancelled
     * task delivers only if it is still this one.
     */
    private AsyncTask transTask;
    /**
     * Set once showChapter asks for the guide, so onGuideDismissed can try showing it again later.
     */
    private boolean pendingGuide;

    public WapContentActivity() {
        this.downloadReceiver = null;
        this.transTask = null;
        this.pendingGuide = false;
        this.transToast = null;
        this.handler = null;
        this.dialogHelper = null;
        this.bottomBar = null;
    }

    /**
     * Puts the book id, source id and change flag under the keys onCreate and onNewIntent read
     * back. An Activity context goes through AppUtils.startActivity, and any other context starts
     * the activity directly.
     */
    public static void startReader(Context context, String bookId, String sId, boolean changeSource) {
        Intent intent = new Intent(context, WapContentActivity.class);
        intent.putExtra("id", bookId);
        intent.putExtra("sid", sId);
        intent.putExtra("change", changeSource);
        if (context instanceof Activity) {
            AppUtils.startActivity((Activity) context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * Same as startReader plus a source URL under source_url, which resetChapterController
     * forwards to ChapterController.open.
     */
    public static void startReaderWithSource(Context context, String bookId, String sId, boolean changeSource,
                                             String source) {
        Intent intent = new Intent(context, WapContentActivity.class);
        intent.putExtra("id", bookId);
        intent.putExtra("sid", sId);
        intent.putExtra("change", changeSource);
        intent.putExtra("source_url", source);
        if (context instanceof Activity) {
            AppUtils.startActivity((Activity) context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    /**
     * True only when a read record exists and its auto-transcode flag is on, and the current
     * chapter URL has a host rule. While no controller or chapter meta exists yet, the host check
     * is skipped and the record's flag alone decides.
     */
    private boolean shouldAutoTrans() {
        boolean result = false;
        if (AppGlobals.userInfo != null && AppGlobals.userInfo.getReadRecord() != null) {
            result = true;
            if (chapterController != null && chapterController.getCurrentChapterMeta() != null) {
                Book.ChapterMeta meta = chapterController.getCurrentChapterMeta();
                if (!RuleManager.getInstance().hasHost(meta.url)) {
                    result = false;
                }
            }
        }
        // The short-circuit keeps getReadRecord from being dereferenced when no user or record
        // exists.
        return result && AppGlobals.userInfo.getReadRecord().isAutoTrans();
    }

    /**
     * Transcoded mode uses the user's page animation setting; the raw page mode always uses the
     * WebView type.
     */
    @Override
    protected ReadSettings.AnimationType getPageMode() {
        ReadSettings.AnimationType animationType;
        if (shouldAutoTrans()) {
            animationType = ReadSettings.getInstance().getAnimationType();
        } else {
            animationType = ReadSettings.AnimationType.WebView;
        }
        return animationType;
    }

    @Override
    protected void onPageChanged(int chapterIndex, int pageIndex) {
        if (chapterController != null && chapterIndex == chapterController.getCurrentChapterIndex()) {
            chapterController.updatePage(pageIndex);
        }
    }

    @Override
    protected void handleConfigChange(Configuration newConfig) {
        updateChapterListHeight();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Extras are read and the read record adjusted before super.onCreate. AppGlobals.userInfo
        // must be set here, since it is dereferenced straight away.
        transResult = getIntent().getStringExtra("transResult");
        bookId = getIntent().getStringExtra("id");
        sourceId = getIntent().getStringExtra("sid");
        sourceUrl = getIntent().getStringExtra("source_url");
        changeSource = getIntent().getBooleanExtra("change", false);
        userInfo = AppGlobals.userInfo;
        userInfo.setCurReadBook(bookId);
        ReadSettings.getInstance().addLastReadBookId(bookId);

        // When transcoding is allowed globally or the record's read mode is not 1, the record's
        // auto flag is switched on so shouldAutoTrans can pick the transcoded view.
        if (isTransReadMode() && AppGlobals.userInfo.getReadRecord() != null) {
            AppGlobals.userInfo.getReadRecord().setIsAutoTrans(true);
        }

        super.onCreate(savedInstanceState);
        // Starts loading the book on a fresh controller; the handler used by showTransLoading and
        // cancelPendingTrans only exists after the next line.
        resetChapterController();
        handler = new Handler();
        DBReadRecord dbReadRecord = AppGlobals.userInfo.getReadRecord();
        if (dbReadRecord != null) {
            dbReadRecord.updateReadMode(1);
        }
        // 语音
        SpeechUtility.createUtility(this, "appid=YOUR_IFLYTEK_APP_ID");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Each resume resets the toolbar and closes the chapter list.
        if (readView != null) {
            readView.reset();
        }

        if (chapterListPopup != null) {
            chapterListPopup.dismiss();
        }

        // The error page is re-measured to the content height; if it is showing, loadChapter runs
        // again, which also advances a running auto source switch.
        if (bottomBar != null) {
            Point point = ScreenUtils.getContentSize(this);
            bottomBar.setHeight(point.y);
            if (bottomBar.getVisibility() == View.VISIBLE) {
                loadChapter();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Reuses this instance for another book: the same extras as onCreate are read, then a new
        // controller opens the book.
        bookId = intent.getStringExtra("id");
        sourceId = intent.getStringExtra("sid");
        sourceUrl = intent.getStringExtra("source_url");
        changeSource = intent.getBooleanExtra("change", false);
        userInfo = AppGlobals.userInfo;
        userInfo.setCurReadBook(bookId);
        ReadSettings.getInstance().addLastReadBookId(bookId);

        super.onNewIntent(intent);
        resetChapterController();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The controller is released first; it is assigned in onCreate through
        // resetChapterController.
        chapterController.release();

        if (chapterListPopup != null) {
            chapterListPopup.dismiss();
        }

        if (endPage != null) {
            endPage.cancelTasks();
        }

        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }

        if (readView != null) {
            readView.release();
        }


        if (transReaderView != null) {
            transReaderView.dismiss();
        }

        // Removes the delayed transcoding toast and hides one already shown.
        cancelPendingTrans();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only id, sid and change are stored, so a restored activity reopens without the source
        // URL extra.
        outState.putString("id", bookId);
        outState.putString("sid", sourceId);
        outState.putBoolean("change", changeSource);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        bookId = savedInstanceState.getString("id");
        sourceId = savedInstanceState.getString("sid");
        changeSource = savedInstanceState.getBoolean("change", false);
        if (bookId != null) {
            // After process death the global user is rebuilt holding only the current book, so
            // later reads of AppGlobals.userInfo find an object.
            if (AppGlobals.userInfo == null) {
                AppGlobals.userInfo = new UserInfo();
                AppGlobals.userInfo.setCurReadBook(bookId);
            }
            if (drawerLayout != null && !drawerLayout.isDrawerOpen(5)) {
                drawerLayout.setDrawerLockMode(1);
            }

            // A visible end page is rewired to the current controller, and with the end drawer
            // open its action set 1 is bound again, as onBookOpened does.
            if (endPage != null && endPage.getVisibility() == View.VISIBLE) {
                endPage.setOnChapterSourceChangedListener(chapterController);
                if (drawerLayout.isDrawerOpen(Gravity.END)) {
                    endPage.bindActions(1);
                }
            }

            userInfo = AppGlobals.userInfo;
        }
    }

    /**
     * Shows the loader, releases any previous controller and opens the book on a new one that
     * reports back here. An already built source switcher is pointed at the new controller. The
     * chapter list popup is dropped so ensureChapterList rebuilds it against the new controller.
     */
    private void resetChapterController() {
        showLoading();
        if (chapterController != null) {
            chapterController.release();
        }
        chapterController = new ChapterController(this);
        chapterController.setListener(this);
        if (sourceSwitcher != null) {
            sourceSwitcher.setChangeListener(chapterController);
        }
        chapterController.open(bookId, sourceId, changeSource, sourceUrl);
        chapterListPopup = null;
    }

    @Override
    public boolean applyTheme(ThemeManager.Theme theme) {
        // Theme changes also cancel the delayed translation toast. bottomBar must already exist
        // from initReader.
        cancelPendingTrans();
        bottomBar.setNightMode(!ReadSettings.getInstance().isNightTheme());
        return super.applyTheme(theme);
    }

    @Override
    protected void initMaskView() {
        initContentView(com.bratalia.R.layout.activity_wap_content, false);
        drawerLayout = (DrawerLayout) findViewById(com.bratalia.R.id.layout_parent);
        // The drawer starts locked closed and is unlocked only while open, so it can be dragged
        // shut; closing locks it again.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        drawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            }
        });
        endPage = (EndPage) findViewById(com.bratalia.R.id.layout_end_page);
        // The switcher and both toolbars are cleared so setupReaderViews creates toolbars for the
        // freshly inflated layout.
        sourceSwitcher = null;
        updateChapterListHeight();
        transReaderView = null;
        wapReaderView = null;
        setupReaderViews();
        // The first chapter shown resumes at the read record's saved page (see showChapter).
        pendingJumpType = PageJumpType.FIRST_LOAD;
        displayHelper = ChapterPaginator.getInstance(this);
        displayHelper.setTitleHidden(false);
        ReadSettings.getInstance().setPendingSync(true);
        if (chapterController != null && chapterController.getCurrentChapterMeta() != null) {
            readView.setTitle(chapterController.getCurrentChapterMeta().url);
        }
    }

    /**
     * 设置阅读视图
     */
    private void setupReaderViews() {
        // Shows exactly one of the two view groups according to shouldAutoTrans and makes its
        // toolbar the current readView. rootView is the whole group in transcoded mode but only
        // the inner content layout in web mode.
        ViewGroup wapGroup = (ViewGroup) findViewById(com.bratalia.R.id.view_wap);
        ViewGroup transGroup = (ViewGroup) findViewById(com.bratalia.R.id.view_trans);
        if (shouldAutoTrans()) {
            wapGroup.setVisibility(View.GONE);
            transGroup.setVisibility(View.VISIBLE);
            attachTransReader(transGroup);
            rootView = transGroup;
        } else {
            transGroup.setVisibility(View.GONE);
            wapGroup.setVisibility(View.VISIBLE);
            attachWapReader(wapGroup);
            rootView = (ViewGroup) wapGroup.findViewById(com.bratalia.R.id.layout_content);
        }

        // On each layout pass, while the error page is visible in web mode, it is given the web
        // toolbar's top and bottom bar heights so it fits between them.
        transGroup.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (isChapterLoaded() && !shouldAutoTrans() && wapReaderView != null) {
                    bottomBar.setBarHeights(wapReaderView.getTopBarHeight(), wapReaderView.getBottomBarHeight());
                }
            }
        });

        // initReader builds the error page only once, so mode switches keep the same bottomBar.
        initReader();
        readView.setFloatIconVisible(false);
    }


    /**
     * Both attach methods point pageContainer at the group's reader frame and reuse an existing
     * toolbar instance if there is one.
     */
    private void attachWapReader(ViewGroup parent) {
        pageContainer = (FrameLayout) parent.findViewById(com.bratalia.R.id.view_reader);
        if (wapReaderView == null) {
            wapReaderView = new ReadViewToolbars(this);
        }
        readView = wapReaderView;
        readView.setContainer(parent);
    }

    private void attachTransReader(ViewGroup parent) {
        pageContainer = (FrameLayout) parent.findViewById(com.bratalia.R.id.view_reader);
        if (transReaderView == null) {
            transReaderView = new WapReadToolbar(this);
        }
        readView = transReaderView;
        readView.setContainer(parent);
    }

    protected void initReader() {
        if (bottomBar == null) {
            bottomBar = new ErrorPageView(this);
            // Error page buttons carry an Integer tag: 0 refreshes, 1 opens the source list at
            // index 0, 3 closes the reader, and 4 switches transcoding and reloads the current
            // chapter. A missing or non-Integer tag counts as 0.
            bottomBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Object tag = v.getTag();
                    int code = 0;
                    if (tag != null && tag instanceof Integer) {
                        code = (Integer) tag;
                    }

                    switch (code) {
                        case 0:// 重试
                            refreshChapter();
                            break;

                        case 1:
                            requestChapterAt(0);
                            break;

                        case 3:
                            finish();
                            break;

                        case 4:
                            if (enableAutoTrans()) {
                                if (chapterController != null) {
                                    chapterController.reloadCurrent(false);
                                }
                            }
                            break;

                        default:
                            break;
                    }
                }
            });
            // Starts on action row 0, sized to the content height measured by ScreenUtils.
            setBottomBarMode(0);
            bottomBar.reset();
            Point point = ScreenUtils.getContentSize(this);
            bottomBar.setHeight(point.y);
        }
    }

    private void refreshBookInfo(boolean clear) {
        if (!TextUtils.isEmpty(bookId)) {
            final String id = bookId;


        }

        if (chapterController != null && chapterController.getCurrentChapterMeta() != null) {
            final String id = chapterController.getCurrentChapterMeta().id;
            final String siteName = chapterController.getCurrentChapterMeta().getSite();


        }
    }

    private void setBottomBarMode(int mode) {
        // Modes outside 0..1 fall back to 0, so the ERROR_PAGE_ACTIONS index stays in range; e.g.
        // mode 2 shows the refresh row.
        if (mode < 0 || mode > 1) {
            mode = 0;
        }
        bottomBar.setActions(ERROR_PAGE_ACTIONS[mode], mode);
        bottomBar.setNightMode(!ReadSettings.getInstance().isNightTheme());
    }

    private void ensureChapterList() {
        if (chapterListPopup == null) {
            // Built lazily at full display height. Chapter picks go straight to the controller,
            // and source requests come back to this activity.
            chapterListPopup = new WapChapterListPopupWindow(this, drawerLayout, -1, displayMetrics.heightPixels, 1);
            chapterListPopup.setChapterListListener(chapterController);
            chapterListPopup.setSourceListener(this);
        }
    }

    private void updateChapterListHeight() {
        // A visible list is dismissed and shown again without animation so the new height takes
        // effect.
        if (chapterListPopup != null) {
            chapterListPopup.setHeight(displayMetrics.heightPixels);
            if (chapterListPopup.isShowing()) {
                chapterListPopup.dismissList(false);
                chapterListPopup.showListAnimated(false);
            }
        }
    }

    private void refreshChapter() {
        // Without a loaded chapter list the whole book is opened again from the stored extras;
        // otherwise only the current chapter is reloaded.
        if (userInfo.getChapterList() == null) {
            chapterController.open(bookId, sourceId, changeSource, sourceUrl);
        } else {
            // 刷新当前章节
            chapterController.reloadCurrent(true);
        }
    }

    @Override
    public void onClick(final View view) {
        Logger.info(TAG2, "onClick()");
        switch (view.getId()) {
            // In web mode this button turns transcoding on. It refuses with a toast when the
            // chapter URL has no host rule, and does nothing while the error page is visible. The
            // first time it shows a notice whose click handler does the switch. In transcoded mode
            // it goes straight to the toggle, which turns transcoding off.
            case com.bratalia.R.id.btn_back_actionbar: {
                Logger.info(Logger.DEFAULT_TAG, "净化阅读点击按钮");
                if (!shouldAutoTrans()) {
                    if (chapterController == null || chapterController.getCurrentChapterMeta() == null ||
                            !RuleManager.getInstance().hasHost(chapterController.getCurrentChapterMeta().url)) {
                        showToastRes(com.bratalia.R.string.err_no_trans_not_support);
                        break;
                    }

                    if (isChapterLoaded()) {
                        break;
                    }

                    // flagBit7 is marked shown only inside the notice's click handler.
                    if (DisposableResStore.getInstance().isAvailable(DisposableResStore.flagBit7)) {
                        showAlertRes(com.bratalia.R.string.wap_trans_notice, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                DisposableResStore.getInstance().markShown(DisposableResStore.flagBit7);
                                if (enableAutoTrans()) {
                                    if (chapterController != null) {
                                        chapterController.reloadCurrent(false);
                                    }
                                }
                            }
                        });
                        break;
                    }
                }

                if (enableAutoTrans()) {
                    if (chapterController != null) {
                        chapterController.reloadCurrent(false);
                    }
                }
                break;
            }
            case com.bratalia.R.id.btn_menu_actionbar: {
                // 分享
                share();
                break;
            }
            case com.bratalia.R.id.float_mode_icon:
            case com.bratalia.R.id.img_button_night: {
                Logger.info(Logger.DEFAULT_TAG, "夜间模式点击");
                // 日间/夜间模式切换
                toggleNightMode();
                break;
            }
            case com.bratalia.R.id.float_mode_icon_left:
            case com.bratalia.R.id.img_button_trans: {
                finish();
                break;
            }
            // pendingJumpType is set before the controller moves, so showChapter knows where to
            // land. The previous chapter opens at page 0, since only GO_TO_LAST_PAGE lands on the
            // last page.
            case com.bratalia.R.id.button_pre_chapter:
                pendingJumpType = PageJumpType.GO_TO_LAST_CHAPTER;
                chapterController.previousChapter();
                break;
            case com.bratalia.R.id.button_next_chapter:
                pendingJumpType = PageJumpType.GO_TO_NEXT_CHAPTER;
                chapterController.nextChapter();
                break;
            // The list is built against the current controller on first use.
            case com.bratalia.R.id.button_chapter_list:
                ensureChapterList();
                pendingJumpType = PageJumpType.GO_TO_CHAPTER_LIST;
                chapterListPopup.showList();
                readView.hide();
                break;
            // Opens the source list for the current chapter with index -1, unlike the error page
            // button, which uses 0.
            case com.bratalia.R.id.button_change_source:
                pendingJumpType = PageJumpType.GO_TO_ANOTHER_SOURCE;
                requestChapterAt(-1);
                break;
            // Either resumes a cache job for this book or asks the toolbar to show download
            // preparation.
            case com.bratalia.R.id.btn_download:
                showClickGuide();
                break;
            case com.bratalia.R.id.button_book_review: {
                Logger.info(Logger.DEFAULT_TAG, "书评");
                break;
            }
            case com.bratalia.R.id.button_setting: {
                readView.showContentToolbar();
                checkReadTheme();
                break;
            }
            case com.bratalia.R.id.float_mode_icon_mid:
            case com.bratalia.R.id.img_button_bookshelf: {
                //加入书架
                if (!TextUtils.isEmpty(bookId)) {
                    // Adds to shelf area 1; a false result is reported as a full shelf.
                    if (BookshelfController.getInstance().addToShelfInArea(bookId, 1)) {
                        showToastRes(com.bratalia.R.string.add_bookshelf_succ);
                        readView.hideFloatIcon();
                    } else {
                        showToastRes(com.bratalia.R.string.err_bookshelf_is_full);
                    }
                }
                break;
            }
            case com.bratalia.R.id.btn_refresh_or_stop: {
                refreshChapter();
                break;
            }
            case com.bratalia.R.id.button_download_all:
                startDownload(true);
                break;
            case com.bratalia.R.id.button_download_after:
                startDownload(false);
                break;
            // Toggles between system brightness and the manual level; switching system brightness
            // off reapplies the level saved by the seek bar.
            case com.bratalia.R.id.button_system_brightness:
                if (view.isSelected()) {
                    view.setSelected(false);
                    int oldBrightness = ReadSettings.getInstance().getBrightness();
                    ReadSettings.getInstance().setSystemBrightness(false);
                    AppUtils.setBrightness(this, oldBrightness);
                } else {
                    view.setSelected(true);
                    ReadSettings.getInstance().setSystemBrightness(true);
                    AppUtils.resetBrightness(this);
                }
                break;
            case com.bratalia.R.id.button_dec_font:
                adjustFontSize(false);
                break;
            case com.bratalia.R.id.button_inc_font:
                adjustFontSize(true);
                break;
            case com.bratalia.R.id.button_custom_bg:
                startActivity(new Intent(this, CustomReaderBgActivity.class));
                break;
            case com.bratalia.R.id.button_dec_padding:
                adjustLineSpacing(false);
                break;
            case com.bratalia.R.id.button_inc_padding:
                adjustLineSpacing(true);
                break;
            // reloadContent runs right after the settings screen is started, not when it returns;
            // in transcoded mode it only hides the toolbar.
            case com.bratalia.R.id.button_read_setting:
                startActivity(new Intent(this, SettingActivity.class));
                reloadContent();
                break;
            default:
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags change brightness; the value is applied to the window and saved so the
        // system brightness toggle can restore it later.
        if (fromUser) {
            setReaderFlag(false);
            AppUtils.setBrightness(this, progress);
            ReadSettings.getInstance().setBrightness(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Starts or continues the automatic source switch. A first call shows a cancellable loader,
     * records the current chapter and asks the switcher to load sources, trying the first
     * candidate in the success callback. When loadSources returns false, it tries the first
     * candidate at once instead. A call while a switch is running, as loadChapter makes after each
     * failed load, just tries the next candidate.
     */
    private void checkAutoSource() {
        if (!sourceSwitching) {
            showLoadingWithMessage("自动换源中");
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling the loader ends the switch with reason 1, which matches no case
                    // in finishSourceSwitch, so no toast or fallback follows.
                    finishSourceSwitch(1);
                }
            });
            sourceSwitching = true;
            retryCount = 0;
            lastChapterMeta = chapterController.getCurrentChapterMeta();
            if (lastChapterMeta == null) {
                finishSourceSwitch(SOURCE_SWITCH_FAILED);
            } else {
                final Book.ChapterMeta meta = chapterController.getCurrentChapterMeta();
                // An empty site book id is passed when the book meta is missing.
                String siteBookId = userInfo.getBookMeta() != null ? userInfo.getBookMeta().getSiteBookId() : "";
                boolean pending = getSourceSwitcher().loadSources(this.bookId, siteBookId, meta, 1, 0, new SourceListDialog.SourceResponseHandler() {
                    @Override
                    public void onSuccess(ArrayList[] results) {
                        nextAutoSource();
                    }

                    @Override
                    public void onError(String errMsg) {
                        finishSourceSwitch(SOURCE_SWITCH_FAILED);
                    }
                });
                if (!pending) {
                    nextAutoSource();
                }
            }
        } else {
            nextAutoSource();
        }
    }

    private void nextAutoSource() {
        // retryCount is incremented first, so candidates are selected from index 1 upward; e.g.
        // the third call selects index 3 and shows 3 of the switcher's count. The switch ends with
        // the no-suitable-source toast when the switcher is missing, reports another chapter, or
        // selectChapter returns false.
        retryCount++;
        boolean changed = false;
        if (sourceSwitcher != null && sourceSwitcher.isCurrentChapter(this.bookId, lastChapterMeta)) {
            showLoadingWithMessage("自动换源中:" + retryCount + "/" + sourceSwitcher.getChapterCount());
            if (sourceSwitcher.selectChapter(retryCount)) {
                changed = true;
            }
        }
        if (!changed) {
            finishSourceSwitch(SOURCE_SWITCH_FINISHED);
        }
    }

    /**
     * Built lazily; resetChapterController points its change listener at each new controller.
     */
    private SourceListDialog getSourceSwitcher() {
        if (sourceSwitcher == null) {
            SourceListDialog.DialogOptions options = new SourceListDialog.DialogOptions();
            options.autoClose = true;
            options.fromSearch = true;
            options.showHeader = true;
            sourceSwitcher = new SourceListDialog(this, options);
            sourceSwitcher.setChangeListener(chapterController);
        }
        return sourceSwitcher;
    }

    /**
     * Opens the source list for the current chapter without the change flag.
     */
    public void requestChapterAt(int index) {
        onSourceSelected(index, false);
    }

    @Override
    public void onSourceSelected(int index, boolean changeSource) {
        // The boolean change flag is passed as 1 or 0, with an empty site book id when the book
        // meta is missing.
        Book.ChapterMeta meta = chapterController.getCurrentChapterMeta();
        String siteBookId = userInfo.getBookMeta() != null ? userInfo.getBookMeta().getSiteBookId() : "";
        getSourceSwitcher().showSourcesFor(this.bookId, siteBookId, meta, index, 1, changeSource ? 1 : 0);
    }

    /**
     * Empty content shows the error page, with err 0 mapped to 6 so there is always a message.
     * Errors 400 and 401, no host rule or failed translation, get action set 1 offering a source
     * change or code 4. All other errors get action set 1's counterpart, set 0, with refresh.
     * loadChapter runs before the new error is shown (in translated mode it hides the page), so a
     * running auto source switch moves to its next candidate and the error stays visible.
     */
    @Override
    public void onChapterContentLoaded(Book.ChapterContent chapterContent, int err) {
        hideLoading();

        // Null content and an empty string both count as failure; the translation task also lands
        // here, with null content and its own error code.
        if (chapterContent == null || TextUtils.isEmpty(chapterContent.mContent)) {
            if (err == 0) {
                err = 6;
            }

            int errResId = ErrorMessages.getErrorResId(err);
            loadChapter();
            bottomBar.setText(errResId);

            if (chapterController != null && chapterController.getCurrentChapterMeta() != null) {
                readView.setTitle(chapterController.getCurrentChapterMeta().getUrl());
            }

            syncReaderView();

            if (err == 401) {
                setBottomBarMode(1);
                refreshBookInfo(false);
            } else if (err == 400) {
                setBottomBarMode(1);
            } else {
                setBottomBarMode(0);
                if (err == 205) {
                    refreshBookInfo(true);
                }
            }
        } else if (shouldAutoTrans() && chapterContent.mType != 1) {
            translateChapter(chapterContent, err);
        } else {
            // Content shown without translation may prompt the one-time transcoding notice, but
            // not when it is already type 1.
            showChapter(chapterContent, 0);
            if (chapterContent.mType != 1) {
                showTransNotice(chapterContent.mUrl);
            }
        }
    }

    private void showChapter(Book.ChapterContent chapterContent, int err) {
        // prepareRetry hides the error page and ends any running auto source switch, so a
        // successful load always stops the switch.
        prepareRetry();
        ChapterPaginator.ParsedChapter parsedChapter;
        // Type 0 content is wrapped as-is with its URL; any other type is paginated for the
        // current chapter index.
        if (chapterContent.mType == 0) {
            parsedChapter = new ChapterPaginator.ParsedChapter(chapterContent.mUrl, chapterContent.getContent(), 0);
        } else {
            parsedChapter = displayHelper.parseChapter(chapterContent, chapterController.getCurrentChapterIndex());
        }
        // When the content type disagrees with the mode, the auto flag is flipped to match the
        // content. Transcoding on with type 0 content switches it off silently; transcoding off
        // with non-zero-type content shows the old-cache toast and switches it on. With a read
        // record, the toggle also sets GO_TO_CHAPTER_LIST, so this chapter then opens at page 0.
        if (shouldAutoTrans() == (chapterContent.mType == 0)) {
            if (!shouldAutoTrans()) {
                showToastRes(com.bratalia.R.string.wap_trans_err_is_old_cache);
            }
            toggleAutoTrans(true);
        }
        // Views are rebuilt for the mode now in force before the chapter goes to pageView.
        syncReaderView();
        if (readView != null) {
            readView.setTitle(chapterContent.mUrl);
        }
        pageView.goToChapter(parsedChapter, chapterController.getChapterCount());
        int pageIndex;
        // FIRST_LOAD and GO_TO_ANOTHER_SOURCE resume at the read record's saved page, or 0 without
        // a record. GO_TO_LAST_PAGE, set by prevPage, opens the last page; e.g. 12 pages gives
        // index 11. Any other type starts at 0.
        switch (pendingJumpType) {
            case FIRST_LOAD:
            case GO_TO_ANOTHER_SOURCE: {
                DBReadRecord readRecord = userInfo.getReadRecord();
                pageIndex = readRecord != null ? readRecord.getPageIdx() : 0;
                break;
            }
            case GO_TO_LAST_PAGE: {
                pageIndex = pageView.getTotalPageNum() - 1;
                break;
            }
            default:
                pageIndex = 0;
                break;
        }

        jumpToPage(pageIndex);
        // Posts TASK_FINISH with 1 to the message thread, then offers the first-use guide.
        MessageThread.getInstance().sendMessage(MessageThread.MessageType.TASK_FINISH, 1);
        showGuideIfNeeded();
    }

    @Override
    protected void loadChapter() {
        // Runs only after initReader has built the error page. Transcoded mode hides it; web mode
        // sizes it between the web toolbar's bars. A running auto source switch moves on to its
        // next candidate.
        if (bottomBar != null) {
            if (shouldAutoTrans()) {
                bottomBar.hide();
            } else if (wapReaderView != null) {
                bottomBar.setBarHeights(wapReaderView.getTopBarHeight(), wapReaderView.getBottomBarHeight());
            }
            if (sourceSwitching) {
                checkAutoSource();
            }
        }
    }

    @Override
    public void onChapterMetaLoaded(Book.ChapterMeta chapterMeta) {
        // A new chapter is on its way: the loader is shown and the old chapter cleared so stale
        // pages are not shown meanwhile.
        showLoading();
        pageView.clearChapter();
    }

    @Override
    public void showToast(String msg) {
        if (loadingDialog != null) {
            loadingDialog.setInfo(msg);
        }
    }

    @Override
    public void onBookInfoLoaded(final Book.BookInfo bookInfo, final boolean isCrawl) {
        sourceIndex = 0;
        // Book info reaches the chapter list only if it has already been built.
        if (chapterListPopup != null) {
            chapterListPopup.setBookInfo(bookInfo, isCrawl);
        }
    }

    @Override
    public void onBookOpened() {
        // With the error page visible only the no-more-pages toast is shown. Otherwise the end
        // page drawer opens, bound to the current controller with action set 1, and the toolbar is
        // hidden.
        if (bottomBar != null && bottomBar.isShown()) {
            // 错误页面
            showToastRes(com.bratalia.R.string.message_no_more_next_page);
        } else {
            endPage.setOnChapterSourceChangedListener(chapterController);
            drawerLayout.openDrawer(Gravity.END);
            endPage.bindActions(1);
            if (readView != null) {
                readView.hide();
            }
        }
    }

    public void setReaderFlag(boolean manual) {
        readView.setSystemBrightness(manual);
    }

    /**
     * Flips the night flag, then rebuilds the chapter list so it picks up the new theme. A visible
     * list is recreated and shown again; a hidden one is dropped for ensureChapterList to rebuild.
     */
    private void toggleNightMode() {
        // 切换夜间/日间模式
        ReadSettings.getInstance().setNightTheme(!ReadSettings.getInstance().isNightTheme());
        if (chapterListPopup != null) {
            if (chapterListPopup.isShowing()) {
                chapterListPopup.dismiss();
                chapterListPopup = null;
                ensureChapterList();
                chapterListPopup.showList();
            } else {
                chapterListPopup = null;
            }
        }

        readView.hide();
        // applyTheme also cancels the delayed translation toast and repaints the error page.
        applyTheme(ThemeManager.getInstance().currentTheme());
    }

    @Override
    public void onSourceChanged() {
        drawerLayout.closeDrawers();
    }

    public void jumpToPage(int pageIndex) {
        // The turn animation follows pendingJumpType: going back lands with a previous-page turn,
        // going forward with a next-page turn, and anything else is a plain jump.
        ReadPage.PageTurnType turnType = ReadPage.PageTurnType.JUMP_PAGE;
        if (pendingJumpType == PageJumpType.GO_TO_LAST_PAGE) {
            turnType = ReadPage.PageTurnType.PRE_PAGE;
        } else if (pendingJumpType == PageJumpType.GO_TO_NEXT_PAGE) {
            turnType = ReadPage.PageTurnType.NEXT_PAGE;
        }

        pageView.goToPage(pageIndex, turnType);
    }

    @Override
    public void prevPage() {
        Logger.debug(TAG2, "prePage()");
        pendingJumpType = PageJumpType.GO_TO_LAST_PAGE;
        if (!pageView.prevPage()) {
            chapterController.previousChapter();
        }
    }

    @Override
    public void nextPage2() {
        // GO_TO_NEXT_PAGE lands the next chapter on page 0 with a next-page turn; when nextChapter
        // also returns false, the base class's auto mode is stopped.
        Logger.debug(TAG2, "nextPage()");
        pendingJumpType = PageJumpType.GO_TO_NEXT_PAGE;

        if (!pageView.nextPage() && !chapterController.nextChapter()) {
            exitAutoMode();
        }
    }

    @Override
    public boolean onMenuAction(ReadPage.MenuRequestListener.MenuAction action) {
        boolean processed = true;
        if (!super.onMenuAction(action)) {
            switch (action) {
                case Menu:
                    // Opening the menu cancels the delayed translation toast before showing the
                    // toolbar.
                    cancelPendingTrans();
                    readView.show();
                    break;
                case MENU_SHOW:
                    setMenuShown(true);
                    break;

                case MENU_HIDE:
                    setMenuShown(false);
                    break;

                default:
                    processed = false;
                    break;
            }
        }
        return processed;
    }

    @Override
    public void onCheckedChanged2(IRadioGroup group, int checkedId) {
        if (this.pageIndex != checkedId) {
            this.pageIndex = checkedId;
            ReadSettings readSettings = ReadSettings.getInstance();
            ReadSettings.ReadMode oldMode = readSettings.getReadMode();
            ReadSettings.ReadMode mode;
            switch (checkedId) {
                case com.bratalia.R.id.read_mode_clean: {
                    mode = ReadSettings.ReadMode.CLEAN;
                    break;
                }
                case com.bratalia.R.id.read_mode_soft: {
                    mode = ReadSettings.ReadMode.SOFT;
                    break;
                }
                case com.bratalia.R.id.read_mode_light: {
                    mode = ReadSettings.ReadMode.LIGHT;
                    break;
                }
                case com.bratalia.R.id.read_mode_safe_eye: {
                    mode = ReadSettings.ReadMode.SAFE_EYE;
                    break;
                }
                case com.bratalia.R.id.read_mode_theme: {
                    if (ReadSettings.getInstance().getCustomProgress() == null) {
                        DialogHelper.showConfirmRes(this, com.bratalia.R.string.custom_read_bg_alert, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                startActivityForResult(new Intent(WapContentActivity.this,
                                        CustomReaderBgActivity.class), 0x0000006f);
                            }
                        });
                        return;
                    } else {
                        mode = ReadSettings.ReadMode.CUSTOM;
                        break;
                    }

                }
                default: {
                    mode = ReadSettings.ReadMode.SOFT;
                }
            }

            // Applies when the mode changed or night theme is on. In night theme the change also
            // leaves night mode through toggleNightMode; otherwise the page is just redrawn.
            if (oldMode != mode || ReadSettings.getInstance().isNightTheme()) {
                ReadSettings.getInstance().setReadMode(mode);
                if (ReadSettings.getInstance().isNightTheme()) {
                    toggleNightMode();
                } else {
                    pageView.refresh();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent req) {
        // Only result code -1, Activity.RESULT_OK, for request 111 from the background screen
        // switches to the CUSTOM mode.
        switch (resultCode) {
            case -1: {
                if (requestCode == 111) {
                    ReadSettings.getInstance().setReadMode(ReadSettings.ReadMode.CUSTOM);
                    if (ReadSettings.getInstance().isNightTheme()) {
                        toggleNightMode();
                    } else {
                        pageView.refresh();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void reloadContent() {
        if (shouldAutoTrans()) {
            readView.hide();
        }
    }

    /**
     * Callers treat true as leave to reload the current chapter so the flipped mode takes effect.
     */
    private boolean enableAutoTrans() {
        return toggleAutoTrans(false);
    }

    /**
     * Flips the read record's auto-transcode flag whatever the argument and sets
     * GO_TO_CHAPTER_LIST, so the reloaded chapter starts at page 0. Returns false, changing
     * nothing, when there is no user or read record.
     */
    private boolean toggleAutoTrans(boolean canceled) {
        boolean result = true;
        if (AppGlobals.userInfo != null && AppGlobals.userInfo.getReadRecord() != null) {
            boolean enable = AppGlobals.userInfo.getReadRecord().isAutoTrans();
            AppGlobals.userInfo.getReadRecord().updateIsAutoTrans(!enable);
            pendingJumpType = PageJumpType.GO_TO_CHAPTER_LIST;
        } else {
            result = false;
        }

        return result;
    }

    private void syncReaderView() {
        // Brings the views in line with shouldAutoTrans. On a switch the old toolbar is hidden and
        // its title carried over. Leaving transcoded mode also releases pageView and nulls it
        // before applyPageMode runs with the WebView page mode.
        if (shouldAutoTrans() && (readView == null || readView.getLayoutType() == 0)) {
            // 切换到转码视图
            ReadViewToolbar oldView = readView;
            setupReaderViews();
            if (oldView != null) {
                oldView.hide();
                readView.setTitle(oldView.getTitle());
            }
            applyPageMode(true, getPageMode());
        } else if (!shouldAutoTrans() && readView != null && readView.getLayoutType() == 1) {
            // 切换回网页视图
            ReadViewToolbar oldView = readView;
            setupReaderViews();
            if (oldView != null) {
                oldView.hide();
                readView.setTitle(oldView.getTitle());
            }

            if (pageView != null) {
                pageView.release();
            }
            pageView = null;
            applyPageMode(true, getPageMode());
        }
        // Touch is locked on every call, whether or not the mode changed.
        readView.setTouchLocked(true);
    }

    public void showClickGuide() {
        // A cache job of type 2 or 3 for this book is resumed after a network check and its
        // progress shown. A job of any other type is deleted with a busy message. With no job, the
        // toolbar shows the download preparation view.
        if (CacheJobManager.getInstance().hasJob(this.bookId)) {
            final CacheJob job = CacheJobManager.getInstance().getJob(this.bookId);
            // hasJob may be true while getJob returns null; then nothing happens.
            if (job == null) {
                return;
            }

            if (job.getJobType() == 3 || job.getJobType() == 2) {
                CacheJobManager.getInstance().downloadWithNetCheck(this, (CacheBookJob) job, new CacheJobManager.JobResultListener() {
                    @Override
                    public void onResult(boolean successful) {
                        onDownloadProgress(job.getProgress(), job.getStatus());
                    }
                });
                return;
            }

            job.delete();
            showToastText("该书正在执行其它类型任务，请稍后再试");
            return;
        }
        if (readView != null) {
            readView.showPrepareDownloading();
        }
    }

    private void startDownload(boolean downloadAll) {
        if (StringUtils.isEmpty(this.bookId) || chapterController == null) {
            return;
        }

        if (AppGlobals.userInfo == null || AppGlobals.userInfo.getChapterList() == null
                || AppGlobals.userInfo.getChapterList().size() == 0) {
            showToastRes(com.bratalia.R.string.err_download_unkown);
            return;
        }

        // Download-all starts at chapter 0, otherwise at the current chapter; e.g. reading chapter
        // 40 requests from index 40. The job type 2 passed here is one showClickGuide resumes.
        // userInfo.getBookMeta must be non-null.
        int chap = downloadAll ? 0 : chapterController.getCurrentChapterIndex();
        CacheJobManager.getInstance().requestDownload(this, bookId, chap, userInfo.getBookMeta().getSiteChn(), 2, new CacheJobManager.JobProgressListener() {
            @Override
            public void onProgress(int progress, CacheJob.Status status) {
                onDownloadProgress(progress, status);
            }
        });
    }

    private void onDownloadProgress(int progress, CacheJob.Status status) {
        // The receiver is registered once, on the first progress report, and accepts only this
        // book's id. It shows running progress and, on finish, a success or failure toast.
        if (!isFinishing()) {
            if (downloadReceiver == null) {
                downloadReceiver = new DownloadReceiver() {

                    @Override
                    public boolean acceptBookId(String bid) {
                        return !StringUtils.isEmpty(bid) && bid.equals(WapContentActivity.this.bookId);
                    }

                    @Override
                    public void onProgress(String bid, int progress) {
                        if (readView != null) {
                            readView.updateDownloadProgress(progress, CacheJob.Status.RUNNING);
                        }
                    }

                    @Override
                    public void onFinish(String bid, boolean success, CacheJob.Status status) {
                        if (readView != null && !isFinishing()) {
                            readView.dismissDownloading();

                            if (success) {
                                readView.updateDownloadProgress(100, CacheJob.Status.RUNNING);
                                showToastRes(com.bratalia.R.string.download_book_finished);
                            } else {
                                showToastRes(com.bratalia.R.string.download_book_failed);
                            }
                        }
                    }
                };
                registerReceiver(downloadReceiver, DownloadReceiver.getIntentFilter());
            }
            if (readView != null) {
                readView.showDownloading();
                readView.updateDownloadProgress(progress, status);
            }
        }
    }

    private void translateChapter(final Book.ChapterContent chapterContent, final int err) {
        // Only one translation runs at a time: an unfinished previous task is cancelled before the
        // new one starts.
        if (!AppUtils.isTaskFinished(transTask)) {
            AppUtils.cancelTask(transTask);
        }
        transTask = new AsyncTask() {
            private int errorCode = 0;

            @Override
            protected Object doInBackground(Object[] params) {
                return checkContent(params);
            }

            @Override
            protected void onCancelled(Object o) {
                onCancelledResult((Boolean) o);
            }

            @Override
            protected void onPostExecute(Object o) {
                onPostResult((Boolean) o);
            }

            // Runs off the main thread. Empty content fails with code 0, and type 1 passes. A URL
            // with no host rule fails with 400, and a failed or null translation with 401. On
            // success the content is replaced in place by the result's url and marked type 1.
            protected Boolean checkContent(Object[] params) {
                Boolean result;
                if (chapterContent == null || TextUtils.isEmpty(chapterContent.mContent)) {
                    result = false;
                } else if (chapterContent.mType == 1) {
                    result = true;
                } else {
                    RuleManager ruleManager = RuleManager.getInstance();
                    if (!ruleManager.hasHost(chapterContent.mUrl)) {
                        errorCode = 400;
                        result = false;
                    } else {
                        TransResult transResult = ruleManager.translate(chapterContent.mUrl, chapterContent.mContent);
                        if (transResult == null || !transResult.success) {
                            errorCode = 401;
                            result = false;
                        } else {
                            chapterContent.mContent = transResult.url;
                            chapterContent.mType = 1;
                            result = true;
                        }
                    }
                }
                return result;
            }

            // After delivery, the delayed transcoding toast is queued only when translation
            // succeeded.
            protected void onPostResult(Boolean result) {
                if (!WapContentActivity.this.isFinishing()) {
                    deliverResult();
                    if (result) {
                        showTransLoading();
                    }
                }
            }

            protected void onCancelledResult(Boolean result) {
                // A cancelled task delivers only if no newer task has replaced it, so a superseded
                // translation stays silent.
                if (!isFinishing() && transTask == this) {
                    deliverResult();
                }
            }

            private void deliverResult() {
                if (!isFinishing()) {
                    // Type 0 content or any error code goes back through onChapterContentLoaded
                    // with null content, which shows the error page; otherwise the translated
                    // chapter is shown. Either way the transcoding notice is disabled.
                    if (chapterContent != null && chapterContent.mType == 0 || errorCode != 0) {
                        onChapterContentLoaded(null, errorCode);
                    } else {
                        showChapter(chapterContent, errorCode);
                    }
                    noticeEnabled = false;
                }
            }
        };
        AppUtils.executeTask(transTask);
    }

    private void setMenuShown(boolean show) {
        // Only in web mode with the web toolbar does showing the menu lock page touches and hiding
        // it unlock them.
        if (!shouldAutoTrans() && readView != null && readView.getLayoutType() != 1) {
            readView.setTouchLocked(show);
        }
    }

    private void showGuideIfNeeded() {
        // pendingGuide stays true, so onGuideDismissed can show the guide later. The overlay
        // appears only in web mode, while no guide is up, and while flagBit6 is available; tapping
        // either part hides it and marks flagBit6 shown.
        pendingGuide = true;
        if (!shouldAutoTrans() && !clickGuideShown && DisposableResStore.getInstance().isAvailable(DisposableResStore.flagBit6)) {
            clickGuideShown = true;
            guideBackground = findViewById(com.bratalia.R.id.view_guide_trans_background);
            guideImage = (ImageView) findViewById(com.bratalia.R.id.img_view_guide_trans);
            guideBackground.setVisibility(View.VISIBLE);
            guideImage.setVisibility(View.VISIBLE);
            View.OnClickListener guideClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideGuide();
                }
            };

            guideBackground.setOnClickListener(guideClickListener);
            guideImage.setOnClickListener(guideClickListener);
        }
    }

    private void hideGuide() {
        // Nulling the views also tells onKeyDown that no guide is up.
        clickGuideShown = false;
        if (guideImage != null && guideBackground != null) {
            guideBackground.setVisibility(View.GONE);
            guideImage.setVisibility(View.GONE);
            DisposableResStore.getInstance().markShown(DisposableResStore.flagBit6);
            guideImage = null;
            guideBackground = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // While the guide is showing, any key just closes it and is consumed. Otherwise key code
        // 82, KEYCODE_MENU, opens the toolbar in transcoded mode, and other keys go to the base
        // class.
        if (guideBackground == null && guideImage == null) {
            if (keyCode == 82 && shouldAutoTrans() && readView != null) {
                readView.show();
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        } else {
            hideGuide();
        }
        return result;
    }

    @Override
    public void onGuideDismissed() {
        if (pendingGuide) {
            showGuideIfNeeded();
        }
    }

    private boolean isTransReadMode() {
        // && binds tighter than ||, so the read record check applies only when the global setting
        // is off. AppGlobals.userInfo must be non-null.
        return ReadSettings.getInstance().isAutoTransAllowed() ||
                AppGlobals.userInfo.getReadRecord() != null &&
                        AppGlobals.userInfo.getReadRecord().getReadMode() != 1;

    }

    private boolean shouldNoticeTrans() {
        // noticeEnabled lasts for this instance, while isNoticeTrans persists in the read record
        // and is cleared by the not-show-again button.
        return noticeEnabled && AppGlobals.userInfo.getReadRecord() != null
                && AppGlobals.userInfo.getReadRecord().isNoticeTrans();
    }

    private void showTransNotice(String url) {
        // Shown only when the page's host has a rule. Confirm switches transcoding and reloads;
        // not-show-again clears the record's notice flag. noticeEnabled is cleared as soon as the
        // dialog shows.
        if (shouldNoticeTrans()) {
            if (RuleManager.getInstance().hasHost(url)) {
                MessageDialog dialog = new MessageDialog(this);
                dialog.setTitle(com.bratalia.R.string.alert_title);
                dialog.setMessage(com.bratalia.R.string.guid_to_trans);
                dialog.setPositiveButton(com.bratalia.R.string.confirm, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (enableAutoTrans()) {
                            if (chapterController != null) {
                                chapterController.reloadCurrent(false);
                            }
                        }
                    }
                });
                dialog.setNegativeButtonColor();
                dialog.setNegativeButton(com.bratalia.R.string.not_show_again, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DBReadRecord readRecord = AppGlobals.userInfo.getReadRecord();
                        if (readRecord != null) {
                            readRecord.updateIsNoticeTrans(false);
                        }
                    }
                });
                dialog.setCanceledOnTouchOutside(false);
                dialog.setSkipWindowType(true);
                dialog.show();
                noticeEnabled = false;
            }
        }
    }

    /**
     * Created by the delayed runnable in showTransLoading and dismissed by cancelPendingTrans.
     */
    private MessageToast transToast = null;
    /**
     * Created in onCreate after super.onCreate; showTransLoading and cancelPendingTrans both
     * dereference it.
     */
    private Handler handler = null;

    public void showTransLoading() {
        // The toast appears after one second unless cancelPendingTrans removes the callback first,
        // and only if no toast exists yet and the activity is not destroyed.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (transToast == null && !destroyed) {
                    MessageToast.ToastOptions options = new MessageToast.ToastOptions();
                    options.position = MessageToast.Position.Top;
                    options.system = true;
                    transToast = MessageToast.make(WapContentActivity.this,
                            getString(com.bratalia.R.string.toast_transing), options);
                    transToast.show();
                }
            }
        }, 1000);
    }

    public void cancelPendingTrans() {
        // A null token removes every pending callback and message on this handler, not only the
        // toast runnable.
        handler.removeCallbacksAndMessages(null);
        if (transToast != null)
            transToast.dismiss();
    }

    @Override
    protected boolean isChapterLoaded() {
        return bottomBar != null && bottomBar.getVisibility() == View.VISIBLE;
    }

    public void prepareRetry() {
        // Hides the error page and ends any auto source switch with reason 0, which closes the
        // loader without a toast.
        bottomBar.reset();

        finishSourceSwitch(SOURCE_SWITCH_REFRESH_ONLY);
    }

    private void finishSourceSwitch(int reason) {
        // Resets all switch state and hides the loader before acting on the reason. Reason 3 shows
        // a network toast and opens the source list at index 0, and reason 2 shows a
        // no-suitable-source toast. Reason 0 or any other value does nothing more.
        sourceSwitching = false;
        retryCount = 0;
        lastChapterMeta = null;
        hideLoading();
        switch (reason) {
            case SOURCE_SWITCH_FAILED: {
                showToastText("网络异常或者当前章没有可用源");
                requestChapterAt(0);
                break;
            }
            case SOURCE_SWITCH_FINISHED: {
                showToastText("未找到合适源");
                break;
            }
        }
    }
}

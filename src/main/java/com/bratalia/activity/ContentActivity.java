/*
 * Runs the reading screen for one book. It takes the book id from the launching intent and builds
 * a ContentManager that loads the chapter list and each chapter's content. Each loaded chapter is
 * split into pages through ChapterPaginator and shown in the inherited page view. Results come
 * back through the ContentListener callbacks, which read pendingJumpType to choose the landing
 * page; every user action that starts a load sets that field first. The reader menu, chapter list
 * popup, source list dialog, end-page drawer and the CacheJobManager download flow all share the
 * userInfo and chapterManager fields, and they are rebound to the manager each time
 * showShareDialog replaces it.
 */
package com.bratalia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bratalia.AppGlobals;
import com.bratalia.R;
import com.bratalia.activity.readview.BaseReadViewActivity;
import com.bratalia.activity.readview.EndPage;
import com.bratalia.control.BookGetter;
import com.bratalia.control.BookshelfController;
import com.bratalia.control.CacheJobManager;
import com.bratalia.control.ContentManager;
import com.bratalia.control.DownloadReceiver;
import com.bratalia.control.MessageThread;
import com.bratalia.control.ThemeManager;
import com.bratalia.dialog.DialogHelper;
import com.bratalia.dialog.MessageDialog;
import com.bratalia.modal.Book.BookInfo;
import com.bratalia.modal.Book.ChapterContent;
import com.bratalia.modal.Book.ChapterMeta;
import com.bratalia.modal.CacheBookJob;
import com.bratalia.modal.CacheJob;
import com.bratalia.modal.DBBookMeta;
import com.bratalia.modal.DBReadRecord;
import com.bratalia.modal.UserInfo;
import com.bratalia.net.ChapterPaginator;
import com.bratalia.net.StringUtils;
import com.bratalia.settings.ReadSettings;
import com.bratalia.settings.ReadSettings.ReadMode;
import com.bratalia.view.ContentBarDialog;
import com.bratalia.view.IRadioGroup;
import com.bratalia.view.ReadPage;
import com.bratalia.view.SourceListDialog;
import com.bratalia.widget.ErrorView;
import com.utils.AppUtils;
import com.utils.DebugUtils;

/**
 * The activity is its own listener for clicks, seek-bar moves, source-list requests,
 * content-loading callbacks and radio-group changes, so the dialogs and the manager call straight
 * back into it.
 */
public class ContentActivity extends BaseReadViewActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, ChapterListPopupWindow.OnShowSourceList, ContentManager.ContentListener, IRadioGroup.CheckedChangeCallback {

    private static final String TAG = ContentActivity.class.getName();
    private TextView chapterSourceText = null;
    private View chapterSourceView = null;
    private SourceListDialog sourcePanel = null;
    private ContentBarDialog readerMenu = null;
    /**
     * True while the chapter source panel is up. The menu key and the Menu page action then hide
     * that panel instead of opening the reader menu.
     */
    private boolean chapterSourceShowing = false;


    // model
    private UserInfo userInfo = AppGlobals.userInfo;
    private String bookId = null;
    private ContentManager chapterManager = null;
    // download receiver
    private DownloadReceiver downloadReceiver = null;

    /**
     * Built lazily by ensureChapterListPopup. It is set to null whenever a new manager or a new
     * theme makes it stale, so the next use rebuilds it with the current listeners and colours.
     */
    private ChapterListPopupWindow chapterListPopup;
    // view
    private ImageView sourceChangeIcon = null;
    private EndPage endPage = null;
    private ErrorView errorView = null;

    private Animation fadeOutAnimation;
    private Animation slideUpAnimation;
    private String copyrightUrl; // 版权信息url
    /**
     * Activity contexts go through AppUtils.startActivity; any other context falls back to a plain
     * startActivity. The book id always travels under the "id" extra, which onCreate and
     * onNewIntent read back.
     */
    public static void launch(Context context, String bookId) {
        Intent intent = new Intent(context, ContentActivity.class);
        intent.putExtra("id", bookId);
        if (context instanceof Activity) {
            AppUtils.startActivity((Activity) context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    @Override
    protected void initMaskView() {
        // initViews must run before the paginator is fetched and before any later code touches
        // drawerLayout, rootView or pageContainer, because it is the step that looks them up.
        initContentView(R.layout.activity_content, false);
        initViews();
        initAnimations();
        displayHelper = ChapterPaginator.getInstance(this);
        displayHelper.setTitleHidden(false);
        ReadSettings.getInstance().setPendingSync(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DebugUtils.Logger.debug(TAG, "onCreate()");
        // The id is read as given; a missing extra yields null, which is passed on unchanged to
        // the settings and to the loader.
        bookId = getIntent().getStringExtra("id");
        ReadSettings.getInstance().addLastReadBookId(bookId);
        showShareDialog();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reuses this instance, so the book id is replaced and the whole load runs
        // again, just as in onCreate.
        bookId = intent.getStringExtra("id");
        ReadSettings.getInstance().addLastReadBookId(bookId);
        showShareDialog();
    }


    /**
     * Despite its name, this restarts reading for bookId. It shows the loading state and marks
     * FIRST_LOAD so the content callback opens the saved page. It releases any previous manager
     * before building a new one. It relies on AppGlobals.userInfo being non-null at this point.
     */
    public void showShareDialog() {
        showLoading();
        pendingJumpType = PageJumpType.FIRST_LOAD;
        userInfo = AppGlobals.userInfo;
        userInfo.setCurReadBook(bookId);

        if (chapterManager != null) {
            chapterManager.release();
        }

        chapterManager = new ContentManager(this);
        chapterManager.setView(this);
        chapterManager.loadChapterList(bookId);
        // Dropping the popup forces ensureChapterListPopup to rebuild it bound to the new manager
        // rather than the released one.
        chapterListPopup = null;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }



    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Only the book id is saved; everything else is rebuilt from it and from the global user
        // info.
        savedInstanceState.putString("id", bookId);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        bookId = savedInstanceState.getString("id");

        if (null != bookId) {
            // restore the user info if it was lost
            if (AppGlobals.userInfo == null) {
                AppGlobals.userInfo = new UserInfo();
                AppGlobals.userInfo.setCurReadBook(bookId);
            }

            // Keeps swipe-to-open disabled unless the drawer is already open, which matches the
            // lock the drawer listener sets on close.
            if (drawerLayout != null && !drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }

            // A visible end page is rebound to the current manager. Its actions are bound only
            // when the drawer is open, the same sequence onBookOpened uses.
            if (endPage != null && endPage.getVisibility() == View.VISIBLE) {
                endPage.setOnChapterSourceChangedListener(chapterManager);
                if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
                    endPage.bindActions(0);
                }
            }

            userInfo = AppGlobals.userInfo;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Assumes the manager exists, which showShareDialog guarantees after onCreate.
        chapterManager.release();
        if (null != readerMenu) {
            readerMenu.closeAll();
        }

        if (chapterListPopup != null) {
            chapterListPopup.dismiss();
        }

        // The receiver is only created and registered inside showDownloadProgress, so it is
        // unregistered only if a download was shown.
        if (downloadReceiver != null) {
            unregisterReceiver(downloadReceiver);
        }

        if (endPage != null) {
            endPage.cancelTasks();
        }
    }

    /**
     * Builds the error view on the first failed chapter load. Refresh retries through
     * reloadChapter, back closes the screen, and any touch opens the reader menu and consumes the
     * event.
     */
    protected void initReader() {
        errorView = new ErrorView(this);
        errorView.setBackButtonVisibility(true);
        errorView.setRefreshButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reloadChapter();
            }
        });

        errorView.setBackButtonLisntener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        errorView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                showClickGuide();
                return true;
            }
        });

    }

    /**
     * A ViewStub can be inflated only once, so showChapterSource calls this only while
     * chapterSourceView is still null. Both dialog buttons route to onClick.
     */
    private void initViewsChapterSource() {
        chapterSourceView = ((ViewStub) findViewById(R.id.stub_chapter_source)).inflate();
        chapterSourceView.findViewById(R.id.button_ok_copyright_dialog).setOnClickListener(this);
        chapterSourceView.findViewById(R.id.button_cancel_copyright_dialog).setOnClickListener(this);
        // consume touches so they do not reach the reader underneath
        chapterSourceView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        chapterSourceText = (TextView) chapterSourceView.findViewById(R.id.text_view_chapter_source);
    }

    private void initViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.layout_parent);
        // disable auto drawer open/close for swipe gesture
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        // Unlocking while the drawer is open lets the user swipe it closed. The lock returns on
        // close, so the drawer opens only from code such as onBookOpened.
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

        rootView = (ViewGroup) findViewById(R.id.layout_content);

        pageContainer = (FrameLayout) findViewById(R.id.view_reader);

        endPage = (EndPage) findViewById(R.id.end_page);



        readerMenu = new ContentBarDialog(this);

        // Both are cleared here so the source panel and chapter source view are rebuilt lazily on
        // first use.
        chapterSourceView = null;
        sourcePanel = null;

        if (null == sourceChangeIcon) {
            sourceChangeIcon = new ImageView(this);
            sourceChangeIcon.setImageResource(R.drawable.content_source_change);
        }

        updateChapterListHeight();
    }

    private void ensureChapterListPopup() {
        if (chapterListPopup == null) {
            // The popup is sized to the full screen height from displayMetrics and wired to the
            // current manager, both for chapter picks and for list changes. It also calls back
            // into this activity to open the source list.
            chapterListPopup = new ChapterListPopupWindow(this, rootView,
                    ViewGroup.LayoutParams.MATCH_PARENT, displayMetrics.heightPixels,
                    1);
            chapterListPopup.setOnChapterChosenListener(chapterManager);
            chapterListPopup.setOnChapterListChangeListener(chapterManager);
            chapterListPopup.setOnShowSourceListener(this);
        }
    }

    /**
     * After a configuration change the new height only takes effect visibly if a showing popup is
     * hidden and re-shown, which is done here without animation.
     */
    private void updateChapterListHeight() {
        if (chapterListPopup != null) {
            chapterListPopup.setHeight(displayMetrics.heightPixels);

            if (chapterListPopup.isShowing()) {
                chapterListPopup.hidePopup(false);
                chapterListPopup.showAnimated(false);
            }
        }
    }

    private void initAnimations() {
        // Moves from one own-height below its final spot (Y from 1.0 to 0.0) with no horizontal
        // shift, so the panel slides up into place over 300 ms.
        slideUpAnimation = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f,
                TranslateAnimation.RELATIVE_TO_SELF, 1.0f, TranslateAnimation.RELATIVE_TO_SELF, 0.0f);
        slideUpAnimation.setDuration(300);

        fadeOutAnimation = AnimationUtils.loadAnimation(this, R.anim.fade_out);
    }

    @Override
    public void onClick(View view) {
        DebugUtils.Logger.debug(TAG, "onClick()");
        // Navigation cases set pendingJumpType before asking the manager to load, because
        // onChapterContentLoaded reads it when the content arrives to pick the page and the turn
        // animation.
        switch (view.getId()) {
            case R.id.float_mode_icon:
                toggleNightMode();
                break;

            case R.id.float_mode_icon_left:
                finish();
                break;

            case R.id.button_pre_chapter:
                pendingJumpType = PageJumpType.GO_TO_LAST_CHAPTER;
                chapterManager.previousChapter();
                break;

            case R.id.button_next_chapter:
                pendingJumpType = PageJumpType.GO_TO_NEXT_CHAPTER;
                chapterManager.nextChapter();
                break;

            case R.id.button_chapter_list:
                // reloadContent only hides the reader menu, so the popup opens over a clear page.
                reloadContent();
                pendingJumpType = PageJumpType.GO_TO_CHAPTER_LIST;
                ensureChapterListPopup();
                chapterListPopup.show2();
                break;

            case R.id.button_change_source:
                pendingJumpType = PageJumpType.GO_TO_ANOTHER_SOURCE;
                onSourceSelected(-1);
                break;

            case R.id.btn_download:
                startDownload(null);
                break;

            case R.id.button_setting:
                openSettings();
                break;

            case R.id.button_cancel_copyright_dialog:
                hideChapterSource();
                break;

            case R.id.button_ok_copyright_dialog:
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(copyrightUrl)));

                break;

            case R.id.button_download_all:
            case R.id.button_download_after:
                // Both buttons share one path; the id alone decides between caching the whole book
                // and caching from the current chapter on.
                downloadChapters(view.getId() == R.id.button_download_all);
                break;

            case R.id.button_system_brightness:
                // The selected state mirrors "use system brightness". Turning it off reapplies the
                // stored custom brightness; turning it on hands brightness back to the system.
                if (view.isSelected()) {
                    view.setSelected(false);
                    int customBrightness = ReadSettings.getInstance().getBrightness();
                    ReadSettings.getInstance().setSystemBrightness(false);
                    AppUtils.setBrightness(this, customBrightness);
                } else {
                    view.setSelected(true);
                    ReadSettings.getInstance().setSystemBrightness(true);
                    AppUtils.resetBrightness(this);
                }

                break;

            case R.id.button_dec_font:
                adjustFontSize(false);
                break;

            case R.id.button_inc_font:
                adjustFontSize(true);
                break;

            case R.id.button_custom_bg:
                startActivity(new Intent(this, CustomReaderBgActivity.class));
                break;

            case R.id.button_dec_padding:
                adjustLineSpacing(false);
                break;

            case R.id.button_inc_padding:
                adjustLineSpacing(true);
                break;

            case R.id.button_read_setting:
                startActivity(new Intent(this, SettingActivity.class));
                reloadContent();
                break;
        }
    }

    @Override
    public void onCheckedChanged2(IRadioGroup group, int checkedId) {
        // pageIndex holds the last handled radio id here, so a repeated callback for the same
        // button does nothing.
        if (pageIndex != checkedId) {
            pageIndex = checkedId;

            ReadMode oldMode = ReadSettings.getInstance().getReadMode();
            ReadMode newMode;
            switch (checkedId) {
                case R.id.read_mode_safe_eye:
                    newMode = ReadMode.SAFE_EYE;
                    break;

                case R.id.read_mode_soft:
                    newMode = ReadMode.SOFT;
                    break;

                case R.id.read_mode_light:
                    newMode = ReadMode.LIGHT;
                    break;

                case R.id.read_mode_clean:
                    newMode = ReadMode.CLEAN;
                    break;

                case R.id.read_mode_theme:
                    // The custom theme needs a saved custom background. Without one, the user is
                    // asked to create it and the method returns with the mode unchanged; the
                    // result arrives in onActivityResult under request code 111.
                    if (ReadSettings.getInstance().getCustomProgress() == null) {
                        DialogHelper.showConfirmRes(this, R.string.custom_read_bg_alert, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(ContentActivity.this, CustomReaderBgActivity.class);
                                startActivityForResult(intent, 111);
                            }
                        });
                        return;
                    } else {
                        newMode = ReadMode.CUSTOM;
                    }
                    break;

                default:
                    newMode = ReadMode.SOFT;
                    break;
            }

            // Applies when the mode really changed or night theme is on. In night theme, toggling
            // turns night off so the chosen day mode shows; otherwise the dim timer is paused and
            // the page redrawn.
            if (oldMode != newMode || ReadSettings.getInstance().isNightTheme()) {
                ReadSettings.getInstance().setReadMode(newMode);
                if (ReadSettings.getInstance().isNightTheme()) {
                    toggleNightMode();
                } else {
                    readerMenu.suspendDim();
                    pageView.refresh();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a RESULT_OK for request 111 switches to the custom mode, following the same
        // night-or-refresh steps as the theme radio button.
        switch (resultCode) {
            case RESULT_OK:
                if (requestCode == 111) {
                    ReadSettings.getInstance().setReadMode(ReadMode.CUSTOM);
                    if (ReadSettings.getInstance().isNightTheme()) {
                        toggleNightMode();
                    } else {
                        readerMenu.suspendDim();
                        pageView.refresh();
                    }
                }

                break;

        }
    }


    @Override
    public void prevPage() {
        DebugUtils.Logger.info(TAG, "prePage()");
        pendingJumpType = PageJumpType.GO_TO_LAST_PAGE;
        if (!pageView.prevPage()) {
            chapterManager.previousChapter();
        }
    }

    @Override
    public void nextPage2() {
        DebugUtils.Logger.info(TAG, "nextPage()");
        pendingJumpType = PageJumpType.GO_TO_NEXT_PAGE;
        // At the end of a chapter this moves to the next one; when the manager reports there is
        // none, auto-reading mode is left.
        if (!pageView.nextPage()) {
            if (!chapterManager.nextChapter()) {
                exitAutoMode();
            }
        }
    }

    /**
     * Picks the animation from the pending jump. After prevPage it uses PRE_PAGE, after nextPage2
     * it uses NEXT_PAGE, and any other reason, such as FIRST_LOAD or a chapter list pick, is a
     * plain JUMP_PAGE.
     */
    public void jumpToPage(int pageNum) {
        ReadPage.PageTurnType turnType = ReadPage.PageTurnType.JUMP_PAGE;
        if (pendingJumpType == PageJumpType.GO_TO_LAST_PAGE) {
            turnType = ReadPage.PageTurnType.PRE_PAGE;
        } else if (pendingJumpType == PageJumpType.GO_TO_NEXT_PAGE) {
            turnType = ReadPage.PageTurnType.NEXT_PAGE;
        }
        pageView.goToPage(pageNum, turnType);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        DebugUtils.Logger.debug(TAG, "onKeyDown");
        // Any key press restarts the idle timer, even keys this method does not handle.
        resetIdleTimer();
        switch (keyCode) {
            case KeyEvent.KEYCODE_MENU:
                // The menu key opens the reader menu and is consumed, unless the source panel is
                // showing; then it falls through to the base handling.
                if (!chapterSourceShowing) {
                    showClickGuide();
                    return true;
                }
                break;

            default:
                break;
        }

        return super.onKeyDown(keyCode, event);

    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {

        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Every change pauses the menu's dim timer, but only user drags store and apply a
        // brightness, so setting the progress from code does not turn system brightness off.
        readerMenu.suspendDim();
        if(fromUser){
            readerMenu.setSystemBrightness(false);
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

    public void showClickGuide() {
        if (null != readerMenu)
            readerMenu.show();
    }


    @Override
    public void reloadContent() {
        if (null != readerMenu)
            readerMenu.hide();
    }

    private void openSettings() {
        if (null != readerMenu) {
            readerMenu.showToolbar();
        }

        checkReadTheme();
    }

    /**
     * The first call inflates the panel; later calls just make it visible again. Each call
     * restarts the slide-up animation and updates the text and the URL the OK button opens.
     */
    public void showChapterSource(String url) {
        copyrightUrl = url;
        if (null == chapterSourceView) {
            initViewsChapterSource();
        } else if (chapterSourceView.getVisibility() == View.GONE) {
            chapterSourceView.setVisibility(View.VISIBLE);
        }
        chapterSourceView.startAnimation(slideUpAnimation);
        chapterSourceText.setText(getString(R.string.content_source) + url);
        chapterSourceShowing = true;
    }

    private void hideChapterSource() {
        // The guard makes a second hide a no-op, so the fade does not replay on a panel that is
        // already gone.
        if (chapterSourceView != null && chapterSourceView.getVisibility() != View.GONE) {
            chapterSourceView.setVisibility(View.GONE);
            chapterSourceView.startAnimation(fadeOutAnimation);
            chapterSourceShowing = false;
        }
    }

    /**
     * Fills a two-slot array with estimated bytes: slot 0 for the whole book and slot 1 from the
     * current chapter to the end. Both use an integer average per chapter, so 1000 bytes over 3
     * chapters gives an average of 333 and slot 0 is 999; at chapter index 1, slot 1 is 333 × 2 =
     * 666. Negative results are clamped to 0. With no chapter list the array is left untouched.
     */
    private void fillCacheProgress(long[] progressResult) {
        // fill cache progress
        if (null != userInfo.getChapterList()) {
            long totalBytesChapter = userInfo.getChapterList().getTotalChapterSize();
            int totalChapterNum = userInfo.getChapterList().size();
            long avgBytesChapter = totalChapterNum > 0 ? totalBytesChapter / totalChapterNum : 0;
            progressResult[0] = avgBytesChapter * totalChapterNum;
            if (progressResult[0] < 0){
                progressResult[0] = 0;
            }
            int curChapter = chapterManager.getChapterIndex();
            progressResult[1] = avgBytesChapter * (totalChapterNum - curChapter);
            if (progressResult[1] < 0){
                progressResult[1] = 0;
            }
        }
    }

    public void startDownload(final String tip) {
        // An existing job for this book is resumed behind a network check and its progress shown.
        // Otherwise a size estimate is built and the prepare-download panel opened with it.
        if (CacheJobManager.getInstance().hasJob(bookId)) { // have cache job
            final CacheJob job = CacheJobManager.getInstance().getJob(bookId);
            if (job != null) {
                CacheJobManager.getInstance().downloadWithNetCheck(this, (CacheBookJob) job, new CacheJobManager.JobResultListener() {
                    @Override
                    public void onResult(boolean isDownloading) {
                        showDownloadProgress(job.getProgress(), job.getStatus());
                    }
                });
            }
        } else {
            long[] progressResult = {0, 0};
            fillCacheProgress(progressResult);
            String updateTip = tip;

            DBReadRecord record = userInfo.getReadRecord();
            // For a book already cached from some start chapter (cachedStart ≥ 0), the remaining
            // size is worked out again from the book info, not from the generic estimate.
            if (BookshelfController.getInstance().isBookCached(bookId) && record.getCachedStart() >= 0) {
                BookInfo bookInfo = null;
                if (!userInfo.getReadRecord().isLocalMode()) {
                    bookInfo = BookGetter.getInstance().getBookInfo(bookId, false);
                } else {
                    bookInfo = userInfo.getBookInfo();
                }

                if (null != bookInfo) {
                    // calculate difference chapters
                    if (AppGlobals.userInfo.isBookMetaValid() && AppGlobals.userInfo.getBookMeta().getIsGlobal() && userInfo.isChapterListMatchNewest()) {
                        if (chapterManager.getChapterIndex() > record.getCachedStart()) {
                            progressResult[1] = 0;
                        } else {
                            long diffChapter = record.getCachedStart() - chapterManager.getChapterIndex();
                            progressResult[1] = (bookInfo.mChapterList.getTotalChapterSize() / bookInfo.mChapterList.size()) * diffChapter;
                        }
                    } else {
                        // Otherwise chapters newly listed on the site are added to the uncached
                        // gap. With a list of 100, a site count of 120, current index 10 and
                        // cachedStart 25, the gap is 15 + 20 = 35 chapters, and the tip reports 20
                        // new ones.
                        int oldChapterCnt = bookInfo.mChapterList.size();
                        int newChapterCnt = bookInfo.mBookMeta.getSiteChn();
                        int diffChapter = 0;
                        if (chapterManager.getChapterIndex() < record.getCachedStart()) {
                            diffChapter = record.getCachedStart() - chapterManager.getChapterIndex();
                        }

                        if (newChapterCnt > oldChapterCnt) {
                            diffChapter += (newChapterCnt - oldChapterCnt);
                            progressResult[1] = (bookInfo.mChapterList.getTotalChapterSize() / oldChapterCnt) * diffChapter;
                            updateTip = "有" + (newChapterCnt - oldChapterCnt) + "章更新";
                        }

                        // In this branch the size is never shown as zero, so the panel always
                        // offers something to download.
                        if (progressResult[1] == 0) {
                            progressResult[1] = 1; // at least 1
                        }
                    }
                }
            }

            readerMenu.showPrepareDownload(progressResult, updateTip);
        }
    }


    private void showDownloadProgress(int progress, CacheJob.Status status) {
        if (null == downloadReceiver) {
            // Created and registered once per activity. It accepts only broadcasts for this
            // screen's book id. On success it shows full progress and reloads the book through
            // showShareDialog.
            downloadReceiver = new DownloadReceiver() {
                @Override
                public boolean acceptBookId(String bookId) {
                    return !StringUtils.isBlank(bookId) && bookId.equals(ContentActivity.this.bookId);
                }

                @Override
                public void onProgress(String bookId, int progress) {
                    readerMenu.updateDownloadProgress(progress, CacheJob.Status.RUNNING);
                }

                @Override
                public void onFinish(String bookId, boolean isSuccess, CacheJob.Status status) {
                    readerMenu.hideDownloading();
                    if (isSuccess) {
                        readerMenu.updateDownloadProgress(100, CacheJob.Status.RUNNING);
                        showToastRes(R.string.download_book_finished_then_in_local_mode);
                        showShareDialog();
                    } else {
                        showToastRes(R.string.download_book_failed);
                    }
                }
            };

            registerReceiver(downloadReceiver, DownloadReceiver.getIntentFilter());
        }

        readerMenu.showDownloading();
        readerMenu.updateDownloadProgress(progress, status);
    }

    /**
     * Three choices: recache the whole book, recache from the current chapter, or cancel with no
     * action.
     */
    private void showRecacheDialog(final BookInfo bookInfo) {
        MessageDialog tips = new MessageDialog(this);
        tips.setTitle(getString(R.string.alert_title));
        tips.setMessage(getString(R.string.need_to_recache));
        tips.setPositiveButton(R.string.recache_all, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recacheBook(bookInfo, true);
            }
        });
        tips.setNeutralButton(R.string.goforward, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                recacheBook(bookInfo, false);
            }
        });
        tips.setNegativeButton(getString(R.string.cancel), null);
        tips.show();
    }

    /**
     * Stores the fetched chapter list and resets the record's cache status to 0 before requesting
     * the download, so the job starts from the new list.
     */
    private void recacheBook(BookInfo bookInfo, boolean isAll) {
        BookGetter.getInstance().cacheChapterList(bookInfo.mBookMeta.getId(), bookInfo.mChapterList);
        userInfo.getReadRecord().updateCacheStatus(0);
        startCache(isAll);
    }

    private void downloadChapters(final boolean isAll) {
        if (StringUtils.isBlank(bookId)) {
            return;
        }

        // A book that is already cached first fetches the newest chapter list so the new cache
        // matches it. An uncached book starts caching at once.
        if (BookshelfController.getInstance().isBookCached(bookId)) {
            DBReadRecord record = userInfo.getReadRecord();
            BookInfo bookInfo = null;
            if (!record.isLocalMode()) {
                bookInfo = BookGetter.getInstance().getBookInfo(bookId, false);
            } else {
                bookInfo = userInfo.getBookInfo();
            }

            // Splitting means caching only part of the book. It is impossible when there is no
            // book info, no chapter list or no last-chapter id, and then the callback always
            // recaches everything.
            final boolean canSplit = bookInfo == null || bookInfo.isChapterListEmpty() ||
                    StringUtils.isBlank(bookInfo.mChapterList.getLastChapterURLId());

            BookGetter.ResultCallback<BookInfo> callback = new BookGetter.ResultCallback<BookInfo>() {
                @Override
                public void onSuccess(BookInfo info, boolean isCache, int sysCode) {
                    hideLoading();
                    if (info == null || info.mChapterList == null) {
                        showToastText("获取最新目录失败，请稍后重试");
                        return;
                    }

                    // The user is asked only when the list came from the network, is not marked as
                    // only-newest, a partial download was requested and splitting is possible; all
                    // other cases go straight to recacheBook.
                    if (!isCache && !info.mChapterList.isOnlyNewest() && !isAll && !canSplit) {
                        showRecacheDialog(info);
                    } else {
                        if (canSplit) {
                            DebugUtils.Logger.info(TAG, "can't split chapter but is first!");
                            recacheBook(info, true);
                        } else {
                            DebugUtils.Logger.info(TAG, "split success");
                            recacheBook(info, isAll);
                        }
                    }
                }

                @Override
                public void onError(int sysCode) {
                    hideLoading();
                    showToastText("获取最新目录失败，请稍后重试");
                }
            };


            showLoading();
            showToast("正在获取最新目录");
            BookGetter.getInstance().fetchChapterListAsync(userInfo.getReadRecord(), userInfo.getBookInfo(), callback);
        } else {
            startCache(isAll);
        }
    }


    private void startCache(boolean cacheAll) {
        // A full cache starts at chapter 0, a partial one at the current chapter. The end is the
        // site chapter count from the book meta.
        int startChapter = cacheAll ? 0 : chapterManager.getChapterIndex();

        CacheJobManager.getInstance().requestDownload(this, bookId, startChapter, userInfo.getBookMeta().getSiteChn(), 0, new CacheJobManager.JobProgressListener() {
            @Override
            public void onProgress(int progress, CacheJob.Status status) {
                showDownloadProgress(progress, status);
            }
        });
    }

    @Override
    public void onSourceSelected(int siteId) {
        // Built once and bound to the current manager on every call.
        if (sourcePanel == null) {
            sourcePanel = new SourceListDialog(ContentActivity.this);
        }
        sourcePanel.setSelectListener(chapterManager);

        // Nothing happens, not even hiding the menu, until the chapter list has loaded. An empty
        // site book id is sent when there is no book meta.
        if (userInfo.getChapterList() != null) {
            ChapterMeta meta = chapterManager.getCurrentChapterMeta();
            if (meta != null) {
                String siteBookId = "";
                if (userInfo.getBookMeta() != null) {
                    siteBookId = userInfo.getBookMeta().getSiteBookId();
                }
                sourcePanel.showSourcesAt(
                        userInfo.mCurBookId, siteBookId, meta, siteId);
            }

            reloadContent();
        }
    }

    @Override
    public void showToast(final String msg) {
        if (null != loadingDialog) {
            loadingDialog.setInfo(msg);
        }
    }

    @Override
    public void onChapterMetaLoaded(ChapterMeta meta) {
        showLoading();
        pageView.clearChapter();
    }

    @Override
    public void onChapterContentLoaded(ChapterContent content, int errorCode) {
        hideLoading();

        if (null == content) {
            // Null content with error code 1, 2, 4 or 8 shows the error view, each code with its
            // own string: 1 network, 8 crypt, 4 client, 2 server. Null content with any other code
            // is shown as an empty chapter with a blank title.
            if (errorCode == 1 || errorCode == 4 || errorCode == 2 || errorCode == 8) {
                if (null == errorView) {
                    initReader();
                }
                errorView.showError();

                // The saved page is reset to 0, except on a first load or a source change, where
                // the stored page index must survive so a retry can still reopen it.
                if (pendingJumpType != PageJumpType.FIRST_LOAD && pendingJumpType != PageJumpType.GO_TO_ANOTHER_SOURCE) {
                    chapterManager.setReadPage(0);
                }

                if (errorCode == 1) {
                    errorView.setText(getString(R.string.network_error_and_refresh));
                } else if (errorCode == 8) {
                    errorView.setText(getString(R.string.crypt_error));
                } else if (errorCode == 4) {
                    errorView.setText(getString(R.string.client_error));
                } else {
                    errorView.setText(getString(R.string.server_error));
                }

                // Passing a null chapter leaves the page view with no chapter while the error view
                // is up.
                pageView.goToChapter(null, chapterManager.getChapterCount());
                return;
            } else {
                content = new ChapterContent();
                content.mTitle = "";
            }
        }

        if (errorView != null) {
            errorView.hideError();
        }

        ChapterPaginator.ParsedChapter parsedChapter = displayHelper.parseChapter(content, chapterManager.getChapterIndex());
        pageView.goToChapter(parsedChapter, chapterManager.getChapterCount());

        // Picks the landing page. FIRST_LOAD and GO_TO_ANOTHER_SOURCE reopen the recorded page,
        // GO_TO_LAST_PAGE goes to the last page (12 pages gives index 11), and every other jump
        // opens page 0.
        int jumpPageIndex = 0;
        switch (pendingJumpType) {
            case GO_TO_ANOTHER_SOURCE:
            case FIRST_LOAD:
                jumpPageIndex = userInfo.getReadRecord().getPageIdx();
                break;

            case GO_TO_LAST_PAGE:
                jumpPageIndex = pageView.getTotalPageNum() - 1;
                break;

            default:
                break;
        }
        jumpToPage(jumpPageIndex);
        MessageThread.getInstance().sendMessage(MessageThread.MessageType.TASK_FINISH, Integer.valueOf(1));
    }

    @Override
    public void onBookInfoLoaded(BookInfo bookInfo, boolean isCache) {
        if (null != bookInfo && userInfo.getReadRecord().isLocalMode()) {
            DBBookMeta bookMeta = userInfo.getBookMeta();
            if (null != bookMeta && !bookInfo.isChapterListEmpty() && bookInfo.mChapterList.size() + 50 < bookMeta.getSiteChn()) {
                readerMenu.setPointIndicatorVisible(true);
                return;
            }
        }

        readerMenu.setPointIndicatorVisible(false);
    }

    /**
     * Without a chapter list the whole list is reloaded; otherwise only the current chapter is
     * fetched again.
     */
    private void reloadChapter() {
        DebugUtils.Logger.debug(TAG, "reloadChapterRequest()");
        if (null == userInfo.getChapterList()) {
            chapterManager.loadChapterList(bookId);
        } else {
            chapterManager.reloadCurrentChapter();
        }
    }

    /**
     * Flips the night flag, hides the menu, then reapplies the theme ThemeManager now reports.
     */
    private void toggleNightMode() {
        ReadSettings.getInstance().setNightTheme(!ReadSettings.getInstance().isNightTheme());
        reloadContent();
        applyTheme(ThemeManager.getInstance().currentTheme());
    }

    public ContentManager getChapterManager() {
        return chapterManager;
    }

    @Override
    public boolean applyTheme(ThemeManager.Theme theme) {
        super.applyTheme(theme);

        if (null != chapterListPopup) {
            if (chapterListPopup.isShowing()) {
                chapterListPopup.dismiss();
                chapterListPopup = null;
                ensureChapterListPopup();
                chapterListPopup.show2();
            } else {
                chapterListPopup = null;
            }
        }

        return true;
    }

    @Override
    protected void handleConfigChange(Configuration newConfig) {
        updateChapterListHeight();
    }


    @Override
    public boolean onMenuAction(ReadPage.MenuRequestListener.MenuAction menuAction) {
        if (super.onMenuAction(menuAction)) {
            return true;
        }

        boolean ret = true;
        switch (menuAction) {
            case Menu:
                if (!chapterSourceShowing) {
                    showClickGuide();
                } else {
                    hideChapterSource();
                }
                break;

            case CHANGE_SOURCE:
                pendingJumpType = PageJumpType.GO_TO_ANOTHER_SOURCE;
                onSourceSelected(-1);
                break;

            default:
                ret = false;
                break;
        }

        return ret;
    }

    @Override
    protected void loadChapter() {
        if (errorView != null) {
            errorView.showError();
        }
    }

    @Override
    protected boolean isChapterLoaded() {
        return errorView != null && errorView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onPageChanged(int chapterIndex, int readIndex) {
        if (chapterManager != null && chapterIndex == chapterManager.getChapterIndex()) {
            chapterManager.setReadPage(readIndex);
        }
    }

    @Override
    public void onBookOpened() {
        endPage.setOnChapterSourceChangedListener(chapterManager);
        drawerLayout.openDrawer(Gravity.RIGHT);
        endPage.bindActions(0);
    }

    @Override
    public void onSourceChanged() {
        drawerLayout.closeDrawers();
    }
}

/*
 * Opens a local plain-text book and lets the user page through it, add bookmarks, and change
 * reading settings. A launch intent is resolved to a book id, either from an explicit "bookid"
 * extra or from a VIEW intent on a .txt file. initReader then builds a LocalBookReader that
 * reports back to this activity. onBookInfoLoaded uses the book's parse state to decide whether to
 * start a background LocalBookLoader or resume reading. onChapterContentLoaded paginates each
 * chapter and picks the page to show from pendingJumpType, which every navigation path sets before
 * asking the reader for a chapter. Bookmarks and saved progress record a whole-book fraction, made
 * from the position inside the chapter plus the chapter index, divided by the chapter count.
 */
package com.bratalia.localreader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.bratalia.R;
import com.bratalia.activity.CustomReaderBgActivity;
import com.bratalia.activity.SettingActivity;
import com.bratalia.activity.readview.BaseReadViewActivity;
import com.bratalia.control.ContentManager;
import com.bratalia.control.DisposableResStore;
import com.bratalia.control.ThemeManager;
import com.bratalia.dialog.DialogHelper;
import com.bratalia.dialog.WaitingDialog;
import com.bratalia.localreader.modal.LocalBook;
import com.bratalia.localreader.modal.LocalBookMark;
import com.bratalia.modal.Book;
import com.bratalia.net.ChapterPaginator;
import com.bratalia.settings.ReadSettings;
import com.bratalia.view.IRadioGroup;
import com.bratalia.view.ReadPage;
import com.utils.AppUtils;
import com.utils.DebugUtils;

import java.io.File;
import java.util.List;

/**
 * One object receives view clicks, brightness seek bar changes, reader content callbacks, chapter
 * and bookmark popup selections, read-mode radio changes and page turn requests.
 */
public class LocalBookReaderActivity extends BaseReadViewActivity
        implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, ContentManager.ContentListener,
        ChapterBookmarkPopup.ChapterBookmarkListener, IRadioGroup.CheckedChangeCallback, ReadPage.PageController {
    private static final String TAG = LocalBookReaderActivity.class.getName();

    /**
     * The intent carries only the "bookid" extra and no action, which is the form handleIntent
     * treats as opening by id. An Activity context goes through AppUtils.startActivity; any other
     * context uses plain startActivity.
     */
    public static void startReader(Context context, int bookId) {
        Intent intent = new Intent(context, LocalBookReaderActivity.class);
        intent.putExtra("bookid", bookId);
        if (context instanceof Activity) {
            AppUtils.startActivity((Activity) context, intent);
        } else {
            context.startActivity(intent);
        }
    }

    private ReaderToolbarDialog toolbarDialog;
    private ChapterBookmarkPopup bookmarkPopup;
    /**
     * Bookmark whose chapter is being loaded; onChapterContentLoaded reads it only when
     * pendingJumpType is GO_TO_BOOKMARK.
     */
    private LocalBookMark pendingBookmark;
    /**
     * Current background chapter loader; onBookInfoLoaded cancels it before replacing it, and
     * onDestroy cancels it.
     */
    private LocalBookLoader loader;
    private Animation slideAnimation;
    private int bookId;
    /**
     * While true, the menu key and the menu action do not open the toolbar; nextPage2 leaves this
     * mode when no next chapter exists.
     */
    private boolean autoMode = false;
    /**
     * Replaced with a new instance on every initReader call.
     */
    private LocalBookReader reader = null;
    /**
     * Receives loader progress; on both completion and partial updates it reloads the reader's
     * chapter list, so chapters found so far become visible.
     */
    private LocalBookLoader.LoadCallback loadCallback = new LocalBookLoader.LoadCallback() {

        @Override
        public void onDone() {
            reader.reloadChapters();
        }

        @Override
        public void onPartialUpdate() {
            reader.reloadChapters();
        }

        // Reloads chapters, resumes at the saved position, closes the waiting dialog, then starts
        // a new loader for the same book with this same callback.
        @Override
        public void onReparse() {
            reader.reloadChapters();
            reader.resumeReading();
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            loader = new LocalBookLoader();
            loader.loadChapters(reader.getBook(), loadCallback);
        }

        // Only closes the dialog and shows the failure message; the activity stays open.
        @Override
        public void onError(String message) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
            }
            showToastText(getString(R.string.message_read_fail));
        }
    };

    /**
     * An unusable intent shows an error and finishes before initReader runs, so no reader is ever
     * created.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        DebugUtils.Logger.debug(TAG, "onCreate():" + this);
        super.onCreate(bundle);
        if (handleIntent(getIntent())) {
            initReader();
        } else {
            showToastText(getString(R.string.message_localbook_open_error));
            finish();
        }
    }

    /**
     * super.onNewIntent runs only for a valid intent; an invalid one finishes the activity instead
     * of keeping the old book.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (handleIntent(intent)) {
            super.onNewIntent(intent);
            initReader();
        } else {
            showToastText(getString(R.string.message_localbook_open_error));
            finish();
        }
    }

    /**
     * Returns true only after bookId has been set to a book that can be opened; any throwable is
     * logged and treated as failure, and actions other than empty or VIEW are rejected. For
     * example, a missing extra gives -1 and returns false, and a VIEW URI for "Notes.TXT" passes
     * because the suffix check is case-insensitive.
     */
    private boolean handleIntent(Intent intent) {
        boolean result = false;
        try {
            // No action means the launch came from startReader.
            if (TextUtils.isEmpty(intent.getAction())) {
                this.bookId = intent.getIntExtra("bookid", -1);
                if (this.bookId >= 0) {
                    LocalBookDao dao = LocalBookDao.getInstance();
                    LocalBook book = dao.findBookById(bookId);
                    // The database record is not enough; the file must still exist on disk,
                    // otherwise the record is deleted and the book's name is shown in the error.
                    if (book != null && new File(book.getPath()).exists()) {
                        result = true;
                    } else {
                        dao.deleteBook(book);
                        if (book != null) {
                            showToastText("<" + book.getName() + ">" + getString(R.string.message_file_not_exists));
                        }
                    }
                }
            } else if (intent.getAction().equals(Intent.ACTION_VIEW)) {
                Uri fileUri = intent.getData();
                if (fileUri != null) {
                    File file = new File(fileUri.getPath());
                    if (file.isFile() && file.getName().toLowerCase().endsWith(".txt")) {
                        // findOrCreateBook yields the database book for this file, and its id is
                        // used from here on.
                        LocalBook book = new LocalBookLoader().findOrCreateBook(file);
                        if (book != null) {
                            this.bookId = book.getId();
                            result = true;
                        }
                    }
                }
            }
        } catch (Throwable e) {
            DebugUtils.Logger.error(TAG, e);
        }
        return result;
    }

    /**
     * Shows the waiting dialog, sets FIRST_LOAD so the first chapter opens at the saved read
     * position, and drops any bookmark popup, because that popup was built around the previous
     * reader. reloadBook then leads to onBookInfoLoaded. loadingDialog is used without a null
     * check, so it must already exist from initMaskView.
     */
    public void initReader() {
        loadingDialog.show();
        pendingJumpType = PageJumpType.FIRST_LOAD;
        if (bookmarkPopup != null) {
            bookmarkPopup.dismiss();
            bookmarkPopup = null;
        }
        reader = new LocalBookReader(this);
        reader.setCallback(this);
        reader.reloadBook(bookId);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        // Keeps the drawer locked closed (lock mode 1) unless the right-gravity (5) drawer is
        // currently open.
        if (drawerLayout != null && !drawerLayout.isDrawerOpen(5)) {
            drawerLayout.setDrawerLockMode(1);
        }
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Saved so onRestoreInstanceState can put it back; getInt returns 0 there if the key is
        // absent.
        bundle.putInt("bookid", this.bookId);
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
        this.bookId = bundle.getInt("bookid");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancels any running chapter loader, closes the popup, and releases the toolbar dialog.
        super.onDestroy();
        if (loader != null) {
            loader.cancel();
        }
        if (bookmarkPopup != null) {
            bookmarkPopup.dismiss();
        }
        if (toolbarDialog != null) {
            toolbarDialog.dismissAndRelease();
        }
    }

    /**
     * Builds the content view and page container, sets up a paginator that hides chapter titles,
     * clears the pending sync flag, and creates the waiting dialog that initReader later shows.
     */
    @Override
    protected void initMaskView() {
        initContentView(R.layout.activity_content, false);
        initViews();
        initAnimation();
        displayHelper = ChapterPaginator.getInstance(this);
        displayHelper.setTitleHidden(true);
        ReadSettings.getInstance().setPendingSync(false);
        loadingDialog = new WaitingDialog(this);
    }

    private void initViews() {
        drawerLayout = (DrawerLayout) findViewById(R.id.layout_parent);
        // Lock mode 1 keeps the drawer closed from the start; onResume reapplies this.
        drawerLayout.setDrawerLockMode(1);
        rootView = (ViewGroup) findViewById(R.id.layout_content);
        pageContainer = (FrameLayout) findViewById(R.id.view_reader);
        toolbarDialog = new ReaderToolbarDialog(this);
        // Does nothing at this point unless a bookmark popup already exists.
        updatePopupHeight();
    }

    /**
     * Created lazily with width -1 and the full screen height, bound to the current reader;
     * initReader nulls it so the next call rebinds it to a new reader.
     */
    private void ensureBookmarkPopup() {
        if (bookmarkPopup == null) {
            bookmarkPopup = new ChapterBookmarkPopup(this, rootView, -1, displayMetrics.heightPixels, reader);
            bookmarkPopup.setSelectListener(this);
        }
    }

    /**
     * After a configuration change, resizes the popup to the new screen height; a visible popup is
     * dismissed and shown again so the new height takes effect.
     */
    private void updatePopupHeight() {
        if (bookmarkPopup != null) {
            bookmarkPopup.setHeight(displayMetrics.heightPixels);
            if (bookmarkPopup.isShowing()) {
                bookmarkPopup.dismiss();
                bookmarkPopup.showWindow(false);
            }
        }
    }

    private void initAnimation() {
        // Relative-to-self offsets move the view from one full height below its place up to its
        // place, with no horizontal movement.
        this.slideAnimation = new TranslateAnimation(1, 0.0F, 1, 0.0F, 1, 1.0F, 1, 0.0F);
        this.slideAnimation.setDuration(300L);
    }

    /**
     * Dispatches toolbar and reader buttons by view id.
     */
    @Override
    public void onClick(View view) {
        DebugUtils.Logger.debug(TAG, "onClick()");
        switch (view.getId()) {
            case R.id.btn_back_actionbar:
                finish();
                break;
            case R.id.float_mode_icon:
                toggleNightTheme();
                break;
            case R.id.button_pre_chapter:
                // Set before the call so onChapterContentLoaded knows how the new chapter was
                // reached; chapter-button jumps fall to its default case and open on page 0.
                pendingJumpType = PageJumpType.GO_TO_LAST_CHAPTER;
                reader.previousChapter();
                break;
            case R.id.button_next_chapter:
                pendingJumpType = PageJumpType.GO_TO_NEXT_CHAPTER;
                reader.nextChapter();
                break;
            case R.id.button_chapter_list:
                // The list opens only when there is no book or parse state is 0; any other state
                // shows the chapters-not-done message instead.
                if (reader.getBook() == null || reader.getBook().getParseState() == 0) {
                    reloadContent();
                    pendingJumpType = PageJumpType.GO_TO_CHAPTER_LIST;
                    ensureBookmarkPopup();
                    bookmarkPopup.show();
                    return;
                }
                showToastText(getString(R.string.message_handle_chapters_not_done));
                break;
            case R.id.button_setting:
                showSettingPanel();
                break;
            case R.id.btn_bookmark:
                toggleBookmark();
                break;
            case R.id.button_system_brightness:
                // Selected means the system brightness is in use; deselecting reapplies the
                // brightness stored in ReadSettings.
                if (view.isSelected()) {
                    view.setSelected(false);
                    int brightness = ReadSettings.getInstance().getBrightness();
                    ReadSettings.getInstance().setSystemBrightness(false);
                    AppUtils.setBrightness(this, brightness);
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
                // Hides the toolbar while the settings screen is shown.
                reloadContent();
                break;
        }
    }

    /**
     * pageIndex here holds the last checked radio id, so re-checking the same option is ignored.
     * The custom-theme option requires a saved custom background. Without one, it asks for
     * confirmation, launches CustomReaderBgActivity with request code 111, and resets pageIndex to
     * NO_ID so the option can be picked again. Unknown ids fall back to SOFT.
     */
    @Override
    public void onCheckedChanged2(IRadioGroup radioGroup, int checkedId) {
        if (this.pageIndex != checkedId) {
            this.pageIndex = checkedId;
            ReadSettings.ReadMode oldMode = ReadSettings.getInstance().getReadMode();
            ReadSettings.ReadMode mode;
            switch (checkedId) {
                case R.id.read_mode_safe_eye:
                    mode = ReadSettings.ReadMode.SAFE_EYE;
                    break;
                case R.id.read_mode_soft:
                    mode = ReadSettings.ReadMode.SOFT;
                    break;
                case R.id.read_mode_light:
                    mode = ReadSettings.ReadMode.LIGHT;
                    break;
                case R.id.read_mode_clean:
                    mode = ReadSettings.ReadMode.CLEAN;
                    break;
                case R.id.read_mode_theme:
                    if (ReadSettings.getInstance().getCustomProgress() == null) {
                        DialogHelper.showConfirmRes(this, R.string.custom_read_bg_alert, new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                LocalBookReaderActivity.this.startActivityForResult(new Intent(LocalBookReaderActivity.this, CustomReaderBgActivity.class), 111);
                            }
                        });
                        this.pageIndex = View.NO_ID;
                        return;
                    }
                    mode = ReadSettings.ReadMode.CUSTOM;
                    break;
                default:
                    mode = ReadSettings.ReadMode.SOFT;
            }
            // A new mode is applied, or night theme is on. For example, picking SOFT while already
            // in SOFT during the day does nothing, while the same pick at night switches back to
            // day. toggleNightTheme flips the flag and reapplies the theme; otherwise only the
            // page is redrawn.
            if (oldMode != mode || ReadSettings.getInstance().isNightTheme()) {
                ReadSettings.getInstance().setReadMode(mode);
                if (ReadSettings.getInstance().isNightTheme()) {
                    toggleNightTheme();
                } else {
                    this.pageView.refresh();
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            // -1 is the OK result; request 111 comes from the custom-background confirmation, so a
            // saved background switches the mode to CUSTOM and leaves night theme the same way
            // onCheckedChanged2 does.
            case -1:
                if (requestCode == 111) {
                    ReadSettings.getInstance().setReadMode(ReadSettings.ReadMode.CUSTOM);
                    if (ReadSettings.getInstance().isNightTheme()) {
                        toggleNightTheme();
                    } else {
                        this.pageView.refresh();
                    }
                }
                break;
        }
    }

    @Override
    public void prevPage() {
        DebugUtils.Logger.info(TAG, "prePage()");
        // If the page view cannot go back within the chapter, the previous chapter is loaded, and
        // GO_TO_LAST_PAGE makes it open on its last page.
        pendingJumpType = PageJumpType.GO_TO_LAST_PAGE;
        if (!this.pageView.prevPage()) {
            this.reader.previousChapter();
        }
    }

    @Override
    public void nextPage2() {
        DebugUtils.Logger.info(TAG, "nextPage()");
        // At the end of a chapter the next chapter is requested; when nextChapter reports none,
        // auto mode is left.
        pendingJumpType = PageJumpType.GO_TO_NEXT_PAGE;
        if (!this.pageView.nextPage() && !this.reader.nextChapter()) {
            exitAutoMode();
        }
    }

    /**
     * The turn animation follows pendingJumpType: GO_TO_LAST_PAGE gives PRE_PAGE, GO_TO_NEXT_PAGE
     * gives NEXT_PAGE, and anything else gives JUMP_PAGE.
     */
    public void turnToPage(int page) {
        ReadPage.PageTurnType type = ReadPage.PageTurnType.JUMP_PAGE;
        if (pendingJumpType == PageJumpType.GO_TO_LAST_PAGE) {
            type = ReadPage.PageTurnType.PRE_PAGE;
        } else if (pendingJumpType == PageJumpType.GO_TO_NEXT_PAGE) {
            type = ReadPage.PageTurnType.NEXT_PAGE;
        }
        this.pageView.goToPage(page, type);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        DebugUtils.Logger.debug(TAG, "onKeyDown");
        // Every key press restarts the idle timer, including keys that are passed on.
        resetIdleTimer();
        boolean handled = true;
        // 82 is the menu key
        if (keyCode != 82 || this.autoMode) {
            handled = super.onKeyDown(keyCode, keyEvent);
        } else {
            // Consumed: the menu key returns true without reaching super.
            showReaderToolbar();
        }
        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent) {
        return super.onKeyUp(keyCode, keyEvent);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags change and store brightness; programmatic progress updates are ignored.
        if (fromUser) {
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

    private void showSettingPanel() {
        if (this.toolbarDialog != null) {
            this.toolbarDialog.showToolbar();
        }
        // checkReadTheme runs even when there is no toolbar dialog.
        checkReadTheme();
    }

    public void showToast(String content) {
        // Only the exact string "error" produces a message; any other content is ignored.
        if ("error".equals(content)) {
            showToastText(getString(R.string.message_read_fail));
        }
    }

    /**
     * A previous loader is always cancelled before a decision is made. Parse state 0 with no
     * chapters starts a loader behind the waiting dialog, and its close button cancels it and
     * finishes. State 0 with chapters resumes at once. State 1 loads in the background while
     * reading resumes. State 2 loads behind the dialog. Any other state does nothing. The dialog
     * shown in initReader stays up until a loader callback dismisses it or onChapterContentLoaded
     * calls hideLoading.
     */
    @Override
    public void onBookInfoLoaded(Book.BookInfo bookInfo, boolean flag) {
        if (reader.getBook() != null) {
            if (loadingDialog == null) {
                this.loadingDialog = new WaitingDialog(this);
            }
            if (loader != null) {
                loader.cancel();
            }
            switch (reader.getBook().getParseState()) {
                case 0:
                    if (reader.getBook().getChapterCount() == 0) {
                        loader = new LocalBookLoader();
                        loader.loadChapters(reader.getBook(), loadCallback);
                        this.loadingDialog.setInfo(getString(R.string.message_handle_chapters));
                        this.loadingDialog.setCloseListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                if (LocalBookReaderActivity.this.loader != null) {
                                    LocalBookReaderActivity.this.loader.cancel();
                                }
                                LocalBookReaderActivity.this.finish();
                            }
                        });
                    } else {
                        reader.resumeReading();
                    }
                    break;
                case 1:
                    loader = new LocalBookLoader();
                    loader.loadChapters(reader.getBook(), loadCallback);
                    reader.resumeReading();
                    break;
                case 2:
                    loader = new LocalBookLoader();
                    loader.loadChapters(reader.getBook(), loadCallback);
                    this.loadingDialog.setInfo(getString(R.string.message_handle_chapters));
                    this.loadingDialog.setCloseListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (LocalBookReaderActivity.this.loader != null) {
                                LocalBookReaderActivity.this.loader.cancel();
                            }
                            LocalBookReaderActivity.this.finish();
                        }
                    });
                    break;
            }
        }
    }

    @Override
    public void onChapterMetaLoaded(Book.ChapterMeta chapterMeta) {

    }

    /**
     * Null content only hides the loading state. Otherwise the chapter is paginated and handed to
     * the page view, and the start page is chosen from pendingJumpType. First load or another
     * source uses the saved position, clamped so -1 becomes 0. GO_TO_LAST_PAGE with 12 pages gives
     * 11. GO_TO_BOOKMARK gives the page holding the bookmark offset. Every other type, including
     * next page and chapter jumps, gives page 0.
     */
    @Override
    public void onChapterContentLoaded(Book.ChapterContent chapterContent, int index) {
        int pageIndex = 0;
        hideLoading();
        if (chapterContent != null) {
            ChapterPaginator.ParsedChapter chapter = this.displayHelper.parseChapter(chapterContent, reader.getCurrentChapterIndex());
            this.pageView.goToChapter(chapter, this.reader.getChapterCount());
            switch (pendingJumpType) {
                case FIRST_LOAD:
                case GO_TO_ANOTHER_SOURCE:
                    pageIndex = this.reader.getBook().getReadPosition();
                    if (pageIndex < 0) {
                        pageIndex = 0;
                    }
                    break;
                case GO_TO_LAST_PAGE:
                    pageIndex = this.pageView.getTotalPageNum() - 1;
                    break;
                case GO_TO_BOOKMARK:
                    if (this.pendingBookmark != null) {
                        pageIndex = findPageForOffset(chapter, this.pendingBookmark.getOffset());
                    }
                    break;
            }
            turnToPage(pageIndex);
            if (this.toolbarDialog != null && this.toolbarDialog.isShowing()) {
                // Keeps the bookmark icon in step with the newly shown page.
                this.toolbarDialog.updateBookmarkIcon();
            }
        }
    }

    @Override
    protected void loadChapter() {

    }

    @Override
    protected boolean isChapterLoaded() {
        return false;
    }

    public void showReaderToolbar() {
        if (this.toolbarDialog != null) {
            this.toolbarDialog.show();
        }
    }

    @Override
    public void showToastText(String msg) {
        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Applies whichever theme ThemeManager reports as current after the flag flip, and hides the
     * toolbar through reloadContent.
     */
    private void toggleNightTheme() {
        ReadSettings.getInstance().setNightTheme(!ReadSettings.getInstance().isNightTheme());
        reloadContent();
        applyTheme(ThemeManager.getInstance().currentTheme());
    }

    /**
     * Removes the bookmark on the current page if there is one. Otherwise it adds one at the start
     * of the page's first line, with that line's trimmed text as its snippet.
     */
    private void toggleBookmark() {
        LocalBookMark bookMark = findCurrentBookmark();
        if (bookMark != null) {
            reader.removeBookmark(bookMark);
            toolbarDialog.setBookmarked(false);
            showToastText(getString(R.string.message_imported_deleted));
        } else {
            ChapterPaginator.ParsedChapter chapter = pageView.getCurChapter();
            // Returns before the toolbar is hidden, so nothing changes on screen.
            if (chapter == null || chapter.content == null) {
                return;
            }
            ChapterPaginator.Page curPage = chapter.getPage(pageView.getCurPageIdx());
            int offset = chapter.lines[curPage.startLine].startOffset;
            int offset2 = chapter.lines[curPage.startLine].endOffset;
            String snippet = chapter.content.subSequence(offset, offset2).toString().trim();
            // On the first page, skip the chapter title line if there is another line
            if (pageView.getCurPageIdx() == 0 && snippet.contains(reader.getCurrentChapter().getTitle()) && curPage.startLine + 1 < curPage.endLine) {
                offset = chapter.lines[curPage.startLine + 1].startOffset;
                offset2 = chapter.lines[curPage.startLine + 1].endOffset;
                snippet = chapter.content.subSequence(offset, offset2).toString().trim();
            }
            // Offsets are measured from the first line's start, so the fraction is the position
            // inside the chapter text. For example, halfway through chapter 2 of 10 gives (0.5 +
            // 2) / 10 = 0.25 of the whole book.
            int count = chapter.lines[0].startOffset;
            double d = (((double) offset) - count) / (((double) chapter.lines[chapter.lines.length - 1].endOffset) - count);
            d += reader.getCurrentChapterIndex();
            d /= reader.getChapters().size();
            reader.addBookmark(offset, snippet, d);
            toolbarDialog.setBookmarked(true);
            // The first-time message is shown once; markShown clears the flag, so later additions
            // show the normal message.
            if (DisposableResStore.getInstance().isAvailable(DisposableResStore.flagBit3)) {
                showToastText(getString(R.string.message_bookmark_added_first_time));
                DisposableResStore.getInstance().markShown(DisposableResStore.flagBit3);
            } else {
                showToastText(getString(R.string.message_bookmark_added));
            }
        }
        toolbarDialog.hide();
    }

    @Override
    public void onChapterSelected(int index) {
        // pendingJumpType is not changed here; the list button set it to GO_TO_CHAPTER_LIST, so
        // the chapter opens on page 0.
        reader.jumpToChapter(index);
    }

    @Override
    public void onBookmarkSelected(LocalBookMark mark) {
        // A bookmark in the loaded chapter turns the page directly. A bookmark in another chapter
        // is stored, and its page is resolved once that chapter's content arrives.
        if (mark.getChapterIndex() == reader.getCurrentChapterIndex()) {
            turnToPage(findPageForOffset(pageView.getCurChapter(), mark.getOffset()));
            return;
        }
        pendingJumpType = PageJumpType.GO_TO_BOOKMARK;
        pendingBookmark = mark;
        reader.jumpToChapter(mark.getChapterIndex());
    }

    private int findPageForOffset(ChapterPaginator.ParsedChapter chapter, long offset) {
        if (chapter == null || chapter.lines == null || chapter.pages == null) {
            return 0;
        }

        List<ChapterPaginator.Page> pages = chapter.pages;
        ChapterPaginator.Line[] lines = chapter.lines;

        int markLine = 0;
        for (int i = 0; i < lines.length; ++i) {
            if (offset < (long) lines[i].startOffset || offset >= (long) lines[i].endOffset) {
                continue;
            }
            markLine = i;
            break;
        }

        for (int pageIndex = 0; pageIndex < pages.size(); ++pageIndex) {
            if (markLine >= pages.get(pageIndex).startLine && markLine < pages.get(pageIndex).endLine) {
                return pageIndex;
            }
        }
        return 0;
    }

    public LocalBookMark findCurrentBookmark() {
        if (pageView.getCurChapter() != null) {
            ChapterPaginator.Line[] lines = pageView.getCurChapter().lines;
            // The page range runs from the first line's start to the end of line endLine - 1,
            // because endLine is exclusive. The first bookmark of the current chapter inside that
            // range is returned.
            ChapterPaginator.Page page = pageView.getCurChapter().pages.get(pageView.getCurPageIdx());
            int offset = lines[page.startLine].startOffset;
            int offset2 = lines[page.endLine - 1].endOffset;

            for (LocalBookMark bookMark : reader.getBookmarks()) {
                if (bookMark.getOffset() >= offset && bookMark.getOffset() < offset2
                        && bookMark.getChapterIndex() == reader.getCurrentChapterIndex()) {
                    return bookMark;
                }
            }
        }
        return null;
    }

    /**
     * Needs a current chapter on the page view, since it is used without a null check. It uses the
     * end of the page's last line, so the last page of a chapter counts as fully read. For
     * example, a page ending three quarters into chapter 0 of 4 gives (0.75 + 0) / 4 = 0.1875.
     * With no chapter list the result is 0.
     */
    private double computeProgress() {
        double progress;
        ChapterPaginator.ParsedChapter chapter = pageView.getCurChapter();
        ChapterPaginator.Page curPage = chapter.getPage(pageView.getCurPageIdx());
        progress = ((double) chapter.lines[curPage.endLine - 1].endOffset - (double) chapter.lines[0].startOffset)
                / ((double) chapter.lines[chapter.lines.length - 1].endOffset - (double) chapter.lines[0].startOffset);
        if (reader.getChapters() == null) {
            progress = 0;
        } else {
            progress = (progress + (double) reader.getCurrentChapterIndex()) / (double) reader.getChapters().size();
        }
        return progress;
    }

    public String getBookTitle() {
        // Returns an empty title before the reader has a book.
        return reader.getBook() != null ? reader.getBook().getName() : "";
    }

    @Override
    protected void onPageChanged(int chapter, int page) {
        if (this.reader != null) {
            // Stores the chapter, the page and the whole-book fraction; page changes before the
            // reader exists are not saved.
            reader.saveProgress(chapter, page, computeProgress());
        }
    }

    @Override
    protected void handleConfigChange(Configuration newConfig) {
        // Only the bookmark popup needs resizing when the screen changes.
        updatePopupHeight();
    }

    @Override
    public boolean onMenuAction(ReadPage.MenuRequestListener.MenuAction action) {
        boolean result = false;
        // The menu action is reported as handled even in auto mode, where the toolbar stays
        // hidden; other actions go to super.
        if (action == ReadPage.MenuRequestListener.MenuAction.Menu) {
            if (!this.autoMode) {
                showReaderToolbar();
            }
            result = true;
        } else {
            result = super.onMenuAction(action);
        }
        return result;
    }

    @Override
    public void reloadContent() {
        // Here only the toolbar is hidden; theme toggles, the chapter list and the settings button
        // rely on this.
        if (toolbarDialog != null) {
            toolbarDialog.hide();
        }
    }

}

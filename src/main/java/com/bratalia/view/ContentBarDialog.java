/*
 * Runs the reading screen's overlay controls in a full-screen, transparent, undimmed dialog over
 * ContentActivity: a top action bar and a bottom bar, plus a settings toolbar, a download-progress
 * panel and a download-choice panel. The toolbar and the two download panels replace one another
 * through hideAllPanels; the two download panels are inflated from ViewStubs on first use. show()
 * first hides everything, then 150 ms later slides the action bar in and reveals the bottom bar.
 * hide() fades out every visible panel and slides the action bar up; the end of that slide calls
 * dismiss(), which closes the window 100 ms later. Most controls pass their clicks to the
 * activity, while the action bar reads and writes the shared AppGlobals.userInfo reading record
 * and ReadSettings.
 */
package com.bratalia.view;

import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bratalia.AppGlobals;
import com.bratalia.R;
import com.bratalia.activity.BookIntroPage;
import com.bratalia.activity.ContentActivity;
import com.bratalia.activity.WebViewActivity;
import com.bratalia.activity.readview.AutoSpeakButton;
import com.bratalia.activity.readview.RotationLockButton;
import com.bratalia.activity.readview.ToolbarButtonBinder;
import com.bratalia.control.BookGetter;
import com.bratalia.dialog.ActivityDialog;
import com.bratalia.dialog.DialogHelper;
import com.bratalia.dialog.MessageDialog;
import com.bratalia.modal.Book;
import com.bratalia.modal.CacheJob;
import com.bratalia.net.ScreenUtils;
import com.bratalia.settings.ReadSettings;
import com.utils.AppUtils;
import com.utils.config.UrlConfigManager;
import com.utils.Logger;

public class ContentBarDialog extends ActivityDialog {
    /**
     * Built in initBottomBar; owns the top bar and the local/update mode radio group.
     */
    ActionBarController actionBar;
    View toolbar;
    View bottomBar;

    /**
     * Both stay null until showPrepareDownload or showDownloading first inflates its ViewStub,
     * which is why every use checks them for null first.
     */
    View prepareDownloadView = null;
    View downloadingView = null;

    ContentActivity activity;
    /**
     * Created by the first suspendDim call and reused after that, so pending restore messages can
     * be cancelled.
     */
    FlagResetHandler flagResetHandler = null;

    /**
     * Shown from ActionBarController.refresh and hidden for good once tapped.
     */
    View guideView = null;

    private Animation showAnimation, hideAnimation, fadeInAnimation, fadeOutAnimation;
    private TextView systemBrightnessButton = null;
    private AutoSpeakButton autoSpeakHelper;
    private RotationLockButton rotationHelper;
    private ToolbarButtonBinder autoRefreshHelper;
    private View pointIndicator;

    /**
     * Set by setPointIndicatorVisible but applied to the view only when the action bar next
     * refreshes, i.e. on the next show().
     */
    private boolean pointIndicatorVisible = false;

    /**
     * The activity is kept as the listener for most buttons, the brightness seek bar and the
     * read-mode group, so those clicks are handled there and not here.
     */
    public ContentBarDialog(ContentActivity activity) {
        super(activity, R.style.CustomDialog);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.log(Logger.TAG, "这里是contentBarDialog.java");

        // The no-title request has to come before setContentView, because Android rejects window
        // features requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_content_bar);

        // The animations are built before any bar so that show() and hide() always find them
        // ready.
        initAnimations();

        initBottomBar();

        // The window is stretched to match the screen, with a dim amount of 0, so the overlay
        // covers the page without darkening it; onWindowAttributesChanged applies the edited
        // params.
        Window win = getWindow();
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.dimAmount = 0;

        onWindowAttributesChanged(lp);
        win.setBackgroundDrawableResource(R.color.transparent);
    }

    /**
     * Clears the dim-behind flag now and restores it 800 ms later through FlagResetHandler message
     * 50. Removing pending messages first restarts the timer: calls at 0 ms and 500 ms restore the
     * flag at 1300 ms, not at 800 ms.
     */
    public void suspendDim() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.flags &= ~ WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        onWindowAttributesChanged(lp);

        if(flagResetHandler == null) {
            flagResetHandler = new FlagResetHandler();
        }
        flagResetHandler.removeMessages(50);
        flagResetHandler.sendEmptyMessageDelayed(50, 800);
    }

    /**
     * Does nothing before onCreate has found the button, or when the value matches the button's
     * current state, so a repeated value never rewrites ReadSettings.
     */
    public void setSystemBrightness(boolean bValue) {
        if(systemBrightnessButton != null && bValue != systemBrightnessButton.isSelected()) {
            systemBrightnessButton.setSelected(bValue);

            ReadSettings.getInstance().setSystemBrightness(bValue);
        }
    }

    /**
     * Wires the bottom bar, then the top action bar, the tap-outside-to-hide root, the toolbar and
     * the cache guide; all of these need setContentView to have run.
     */
    private void initBottomBar() {
        bottomBar = findViewById(R.id.layout_bottom_actionbar);
        bottomBar.findViewById(R.id.button_pre_chapter).setOnClickListener(activity);
        bottomBar.findViewById(R.id.button_next_chapter).setOnClickListener(activity);
        bottomBar.findViewById(R.id.button_chapter_list).setOnClickListener(activity);
        bottomBar.findViewById(R.id.button_change_source).setOnClickListener(activity);
        bottomBar.findViewById(R.id.button_setting).setOnClickListener(activity);
        bottomBar.findViewById(R.id.btn_download).setOnClickListener(activity);

        pointIndicator = bottomBar.findViewById(R.id.point_indicator);

        ImageView modeIcon = (ImageView) bottomBar.findViewById(R.id.float_mode_icon);
        modeIcon.setOnClickListener(activity);
        // Each mode icon is picked once here from the theme in effect at creation.
        modeIcon.setImageResource(ReadSettings.getInstance().isNightTheme()?R.drawable.content_float_mode_icon_night:R.drawable.content_float_mode_icon_day);

        modeIcon = (ImageView) bottomBar.findViewById(R.id.float_mode_icon_left);
        modeIcon.setOnClickListener(activity);
        modeIcon.setImageResource(ReadSettings.getInstance().isNightTheme()?R.drawable.ic_mode_wap_night:R.drawable.ic_mode_wap);

        // Consuming every touch on the bar's background keeps it from falling through to the
        // dialog_bars root, whose click would hide the overlay.
        bottomBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        View titleBar = findViewById(R.id.layout_top_actionbar);
        actionBar = new ActionBarController(titleBar);

        titleBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        // A tap on the empty area around the bars hides the overlay, but only while the dialog is
        // showing.
        findViewById(R.id.dialog_bars).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isShowing()) {
                    hide();
                }
            }
        });

        initToolbar();

        // Tapping the guide hides it and stores the choice, so refresh will not show it again.
        guideView = findViewById(R.id.guide_view);
        guideView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                guideView.setVisibility(View.GONE);
                ReadSettings.getInstance().setShowCacheGuide(false);
            }
        });
    }

    /**
     * showAnimation slides from 1.1 of the view's own height above down into place, and
     * hideAnimation slides up by one full height. fadeInAnimation is also a slide, starting one
     * height below, while fadeOutAnimation comes from the fade_out resource. All code-built
     * animations take 150 ms.
     */
    private void initAnimations() {
        showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -1.1f, Animation.RELATIVE_TO_SELF, 0f);
        showAnimation.setDuration(150);

        hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1.0f);
        hideAnimation.setDuration(150);
        hideAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The slide-up of the action bar is what ends the dialog; dismiss() then adds
                // another 100 ms before the window closes.
                dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        fadeInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0f);
        fadeInAnimation.setDuration(150);

        fadeOutAnimation = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
    }

    /**
     * Clears the toolbar and both download panels along with the bottom bar, but leaves the action
     * bar alone.
     */
    private void hideAllPanels() {
        if(prepareDownloadView != null)
            prepareDownloadView.setVisibility(View.GONE);
        if(downloadingView != null)
            downloadingView.setVisibility(View.GONE);
        if(bottomBar != null)
            bottomBar.setVisibility(View.GONE);
        if(toolbar != null)
            toolbar.setVisibility(View.GONE);
    }

    @Override
    public void show() {
        // super.show() runs first so the views are attached before any visibility or animation
        // work.
        super.show();

        // The action bar starts hidden so that refresh can slide it in after the delay.
        if(actionBar.container != null) {
            actionBar.container.setVisibility(View.GONE);
        }

        hideAllPanels();

        // After a 150 ms delay, the same length as the animations, the action bar refreshes and
        // the bottom bar slides in. The title is set only when the book meta is valid.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                actionBar.refresh();

                bottomBar.setVisibility(View.VISIBLE);
                bottomBar.startAnimation(fadeInAnimation);

                if(AppGlobals.userInfo.isBookMetaValid() && actionBar != null)
                    actionBar.setTitle(AppGlobals.userInfo.getBookMeta().getName());
            }
        }, 150);
    }

    /**
     * Drives the top bar: back, menu, cache-clean and recache buttons, the title that expands the
     * mode group, and the local/update mode radio group.
     */
    class ActionBarController implements View.OnClickListener, IRadioGroup.CheckedChangeCallback {
        private ItemSelectDialog popupMenu;
        /**
         * The order here defines the indexes 0 to 3 that the menu listener in showMenu switches
         * on.
         */
        private int[] menuItems = {R.string.intro_page_name, R.string.source, R.string.wap_content_more_menu_share, R.string.community};

        private View container;
        private TextView titleView;
        private ImageView backButton;
        private IRadioGroup modeGroup;

        public ActionBarController(View titleBar) {
            container = titleBar;
            titleView = (TextView) titleBar.findViewById(R.id.text_view_title_on_actionbar);

            // The mode group is shown and hidden by toggleSourcePanel; checking a button reaches
            // onCheckedChanged2.
            modeGroup = (IRadioGroup) titleBar.findViewById(R.id.local_mode_radio_group);
            modeGroup.setOnCheckedChangeListener(this);

            titleBar.findViewById(R.id.btn_back_actionbar).setOnClickListener(this);
            titleBar.findViewById(R.id.btn_menu_actionbar).setOnClickListener(this);
            titleBar.findViewById(R.id.btn_clean_cached_data).setOnClickListener(this);
            titleBar.findViewById(R.id.btn_recache_book).setOnClickListener(this);

            autoRefreshHelper = new ToolbarButtonBinder();
            autoRefreshHelper.bind(titleBar.findViewById(R.id.btn_auto_refresh), activity);

            autoSpeakHelper = new AutoSpeakButton();
            autoSpeakHelper.bind(titleBar.findViewById(R.id.btn_auto_speak), activity);

            backButton = (ImageView) titleBar.findViewById(R.id.btn_back_actionbar);

            // The popup menu is built on the first showMenu call and then reused.
            popupMenu = null;
        }

        /**
         * Called from show()'s delayed runnable. It syncs the radio group with the reading record,
         * starts the slide-in, then updates the title arrow, guide, point indicator and back icon
         * before making the bar visible.
         */
        public void refresh() {
            setLocalModeChecked(AppGlobals.userInfo.getReadRecord().isLocalMode());
            container.startAnimation(showAnimation);

            // Only a book with a local copy gets the down arrow and a clickable title. The cache
            // guide appears only if it has not been dismissed and the screen is in portrait.
            if(BookGetter.getInstance().hasLocalBook(AppGlobals.userInfo.mCurBookId)) {
                titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, activity.getResources().getDrawable(R.drawable.actionbar_down), null);
                titleView.setCompoundDrawablePadding(ScreenUtils.dpToPx(5));
                titleView.setOnClickListener(this);

                if(ReadSettings.getInstance().isShowCacheGuide() && getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                    guideView.setVisibility(View.VISIBLE);
                }
            } else {
                titleView.setCompoundDrawables(null, null, null, null);
                titleView.setOnClickListener(null);
            }

            if(pointIndicatorVisible)
                pointIndicator.setVisibility(View.VISIBLE);
            else
                pointIndicator.setVisibility(View.GONE);

            backButton.setImageResource(ReadSettings.getInstance().isNightTheme()?R.drawable.ic_trans_night:R.drawable.ic_trans);

            container.setVisibility(View.VISIBLE);
        }

        /**
         * Hiding the bar starts the slide whose end dismisses the dialog. An open mode group is
         * folded back, so the next show starts collapsed.
         */
        public void hideActionBar() {
            container.setVisibility(View.GONE);

            container.startAnimation(hideAnimation);

            if(modeGroup.getVisibility() == View.VISIBLE)
                toggleSourcePanel();
        }

        public void setTitle(CharSequence title) {
            titleView.setText(title);
        }

        /**
         * Checks one of the two radio buttons. onCheckedChanged2 acts only when the checked mode
         * differs from the reading record, so checking the button that matches the record changes
         * nothing.
         */
        public void setLocalModeChecked(boolean bChecked) {
            ((RadioButton) modeGroup.findViewById(bChecked?R.id.rb_local_mode:R.id.rb_update_mode)).setChecked(true);
        }

        @Override
        public void onClick(View v) {
            if(v == container) {
                toggleSourcePanel();

            } else {
                switch (v.getId()) {
                    case R.id.btn_back_actionbar:
                        // The back button only shows a toast.
                        activity.showToastText("当前模式不支持查看源网页");
                        break;
                    case R.id.btn_menu_actionbar:
                        showMenu();
                        break;

                    case R.id.text_view_title_on_actionbar:
                        toggleSourcePanel();
                        break;

                    case R.id.btn_clean_cached_data:
                        confirmCleanCache();
                        break;

                    case R.id.btn_recache_book:
                        recacheBook();
                        break;
                }
            }
        }

        /**
         * Switching to local mode needs a local copy of the book; without one the overlay hides
         * and a download starts with an explanatory message. Each branch does nothing if the
         * record is already in the chosen mode; otherwise it updates the record, toasts, opens the
         * share dialog and hides.
         */
        @Override
        public void onCheckedChanged2(IRadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.rb_local_mode:
                    if(!AppGlobals.userInfo.getReadRecord().isLocalMode()) {
                        if(!(BookGetter.getInstance().hasLocalBook(AppGlobals.userInfo.mCurBookId))) {
                            hide();
                            activity.startDownload(activity.getString(R.string.download_before_go_to_local_mode));
                            return;
                        }
                        AppGlobals.userInfo.getReadRecord().updateLocalMode(true);
                        activity.showToastText(activity.getString(R.string.in_local_mode));
                        activity.showShareDialog();
                        hide();
                    }
                    break;
                case R.id.rb_update_mode:
                    if(AppGlobals.userInfo.getReadRecord().isLocalMode()) {
                        AppGlobals.userInfo.getReadRecord().updateLocalMode(false);
                        activity.showToastText(activity.getString(R.string.in_update_mode));
                        activity.showShareDialog();
                        hide();
                    }
                    break;
            }
        }

        /**
         * Flips the mode group's visibility and swaps the title's arrow between up (open) and down
         * (closed) with 5 dp padding.
         */
        private void toggleSourcePanel() {
            if(modeGroup.getVisibility() == View.GONE) {
                titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, activity.getResources().getDrawable(R.drawable.actionbar_up), null);
                titleView.setCompoundDrawablePadding(ScreenUtils.dpToPx(5));
                modeGroup.setVisibility(View.VISIBLE);
            } else {
                titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, activity.getResources().getDrawable(R.drawable.actionbar_down), null);
                titleView.setCompoundDrawablePadding(ScreenUtils.dpToPx(5));
                modeGroup.setVisibility(View.GONE);
            }
        }

        /**
         * On first use the menu is built 130 dp wide, anchored top-end 15 dp in from the edge. Its
         * top sits at the action-bar height minus 2 dp, so it overlaps the bar by 2 dp, and
         * dimming is turned off. Later calls just show it again.
         */
        private void showMenu() {
            if(popupMenu == null) {
                popupMenu = new ItemSelectDialog(activity, menuItems);
                popupMenu.setSkipWindowType(true);

                WindowManager.LayoutParams lp = popupMenu.getWindow().getAttributes();
                lp.width = AppUtils.dpToPx(130);
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                lp.gravity = Gravity.END | Gravity.TOP;
                lp.x = AppUtils.dpToPx(15);
                lp.y = activity.getResources().getDimensionPixelSize(R.dimen.actionbar_height) - AppUtils.dpToPx(2);
                lp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;

                popupMenu.setItemSelectListener(new ItemSelectDialog.ItemSelectListener() {
                    @Override
                    public void onItemSelected(int v) {
                        // The overlay is hidden before each menu action runs.
                        hide();

                        switch (v) {
                            case 0://简介页
                                BookIntroPage.launch(activity, AppGlobals.userInfo.mCurBookId, "content");
                                break;

                            case 1://网页
                                // The source page opens only when a current chapter meta exists;
                                // otherwise the pick does nothing beyond hiding.
                                Book.ChapterMeta cm = activity.getChapterManager().getCurrentChapterMeta();
                                if(cm != null) {
                                    String chapterUrl = cm.url;
                                    activity.showChapterSource(chapterUrl);
                                }
                                break;

                            case 2://分享
                                activity.share();
                                break;

                            case 3://社区
                                // The community page URL is built from the BOOKREVIEW_URL config
                                // entry with the current book id.
                                WebViewActivity.start(
                                        activity,
                                        UrlConfigManager.getInstance().formatUrl("BOOKREVIEW_URL", new Object[]{AppGlobals.userInfo.mCurBookId}));
                                break;
                        }
                    }
                });
            }

            popupMenu.show();
        }

        /**
         * On confirm, the mode group is folded, and if a local copy exists it is reset, the cached
         * chapter range is set to -1 at both ends and the radio goes back to update mode. The
         * "cleaned" toast and hide happen even when there was nothing to clear.
         */
        private void confirmCleanCache() {
            MessageDialog dlg = new MessageDialog(activity);
            dlg.setTitle(activity.getString(R.string.alert_title));
            dlg.setMessage(activity.getString(R.string.clean_cache_check_message));
            dlg.setPositiveButton(activity.getString(R.string.confirm), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSourcePanel();
                    if(BookGetter.getInstance().hasLocalBook(AppGlobals.userInfo.mCurBookId)) {
                        BookGetter.getInstance().resetLocalBook(AppGlobals.userInfo.mCurBookId);
                        AppGlobals.userInfo.getChapterList().mCachedStart = AppGlobals.userInfo.getChapterList().mCachedEnd = -1;
                        setLocalModeChecked(false);
                    }
                    activity.showToastText(activity.getString(R.string.cache_has_cleaned));
                    hide();
                }
            });

            dlg.setNegativeButton(activity.getString(R.string.cancel), null);
            dlg.show();
        }

        /**
         * Shows loading, then fetches book info for the current record. A null result or an empty
         * chapter list is treated like a network failure. On success the book info is replaced,
         * the record switches to update mode and a download starts with no notice. Loading is
         * hidden on every callback path.
         */
        private void recacheBook() {
            activity.showLoading();

            BookGetter.ResultCallback<Book.BookInfo> callback = new BookGetter.ResultCallback<Book.BookInfo>() {
                @Override
                public void onSuccess(Book.BookInfo result, boolean remote, int statusCode) {
                    activity.hideLoading();
                    if(result == null || result.isChapterListEmpty()) {
                        activity.showToastText(activity.getString(R.string.recached_failed_as_network));
                        hide();
                    } else {
                        AppGlobals.userInfo.updateBookInfo(result);
                        AppGlobals.userInfo.getReadRecord().updateLocalMode(false);
                        setLocalModeChecked(false);
                        activity.startDownload(null);
                    }
                }

                @Override
                public void onError(int statusCode) {
                    activity.hideLoading();
                    activity.showToastText(activity.getString(R.string.recached_failed_as_network));
                    hide();
                }
            };

            BookGetter.getInstance().getRecordBookInfoAsync(AppGlobals.userInfo.getReadRecord(), AppGlobals.userInfo.getBookInfo(), callback);
        }
    }

    /**
     * Replaces any other panel with the toolbar, but only while the dialog is showing.
     */
    public void showToolbar() {
        if(isShowing()) {
            hideAllPanels();
            toolbar.setVisibility(View.VISIBLE);
            toolbar.startAnimation(fadeInAnimation);
        }
    }

    /**
     * The first call inflates the ViewStub, and inflating makes the panel visible; later calls
     * only re-show a panel that was set to GONE.
     */
    public void showDownloading() {
        if(isShowing()) {
            hideAllPanels();

            if (downloadingView == null) {
                ViewStub viewStub = (ViewStub) findViewById(R.id.stub_downloading);
                downloadingView = viewStub.inflate();
            } else if (downloadingView.getVisibility() == View.GONE) {
                downloadingView.setVisibility(View.VISIBLE);
            }
            downloadingView.startAnimation(fadeInAnimation);
        }
    }

    /**
     * Hides the whole overlay, and only when the download panel is currently visible.
     */
    public void hideDownloading() {
        if(downloadingView != null && downloadingView.getVisibility() != View.GONE) {
            hide();
        }
    }

    /**
     * Has no effect until showDownloading has inflated the panel. The percent drives both the bar
     * and the label, e.g. 42 gives progress 42 and "42%". The WAITING and PAUSE statuses change
     * the caption; any other status keeps the downloading text.
     */
    public void updateDownloadProgress(int percent, CacheJob.Status status) {
        if(downloadingView != null) {
            ((ProgressBar) downloadingView.findViewById(R.id.progress_bar_book_downloading)).setProgress(percent);
            ((TextView) downloadingView.findViewById(R.id.text_view_downloading_percent)).setText(percent + "%");

            String text = getContext().getString(R.string.book_downloading);
            switch (status) {
                case WAITING:
                    text = getContext().getString(R.string.book_waiting);
                    break;

                case PAUSE:
                    text = getContext().getString(R.string.book_paused);
                    break;
            }

            ((TextView) downloadingView.findViewById(R.id.text_view_book_downloading)).setText(text);
        }
    }


    /**
     * sizes needs at least two entries: sizes[0] is the size shown on the download-all button and
     * sizes[1] the size shown on the from-this-chapter button. When sizes[1] is 0, that button
     * reads as already cached and its click only shows a toast instead of reaching the activity. A
     * null notice hides the tip line.
     */
    public void showPrepareDownload(long[] sizes, String notice) {
        if(isShowing()) {
            hideAllPanels();

            if (prepareDownloadView == null) {
                ViewStub viewStub = (ViewStub) findViewById(R.id.stub_prepare_downloading);
                prepareDownloadView = viewStub.inflate();
            } else if (prepareDownloadView.getVisibility() == View.GONE) {
                prepareDownloadView.setVisibility(View.VISIBLE);
            }
            prepareDownloadView.startAnimation(fadeInAnimation);

            TextView downloadAll = (TextView) prepareDownloadView.findViewById(R.id.button_download_all);
            downloadAll.setOnClickListener(activity);

            downloadAll.setText(String.format("%s(%s)", activity.getString(R.string.download_all_book), activity.getString(R.string.total) + AppUtils.formatFileSize(sizes[0])));

            TextView tv = (TextView) prepareDownloadView.findViewById(R.id.button_download_after);
            if (sizes[1] != 0) {
                tv.setText(String.format("%s(%s)", activity.getString(R.string.download_book_from_this_chapter), activity.getString(R.string.total) + AppUtils.formatFileSize(sizes[1])));
                tv.setOnClickListener(activity);
            } else {
                tv.setText(String.format("%s(%s)", activity.getString(R.string.download_book_from_this_chapter), activity.getString(R.string.book_has_cached)));
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.showToastText(activity.getString(R.string.book_has_cached));
                    }
                });
            }

            TextView textViewNotice = (TextView) prepareDownloadView.findViewById(R.id.text_view_tip);
            if(notice == null) {
                textViewNotice.setVisibility(View.GONE);
            } else {
                textViewNotice.setText(notice);
                textViewNotice.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Dismisses at once through the superclass, skipping the 100 ms delay, then unbinds the
     * rotation, auto-refresh and auto-speak helpers.
     */
    public void closeAll() {
        super.dismiss();
        if(rotationHelper != null)
            rotationHelper.unbind();

        if(autoRefreshHelper != null) {
            autoRefreshHelper.unbind();
        }
        if(autoSpeakHelper != null) {
            autoSpeakHelper.unbind();
        }
    }

    /**
     * Every dismissal, including the one from the end of hideAnimation, is pushed back by 100 ms
     * on a new Handler.
     */
    @Override
    public void dismiss() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ContentBarDialog.super.dismiss();
            }
        }, 100);
    }

    /**
     * Never calls the superclass hide. Each visible panel is set to GONE and fades out, and the
     * action bar's slide-up then triggers the delayed dismiss.
     */
    @Override
    public void hide() {
        if (bottomBar != null && bottomBar.getVisibility() != View.GONE) {
            bottomBar.setVisibility(View.GONE);
            bottomBar.startAnimation(fadeOutAnimation);
        }
        if (toolbar != null && toolbar.getVisibility() != View.GONE) {
            toolbar.setVisibility(View.GONE);
            toolbar.startAnimation(fadeOutAnimation);
        }
        if (downloadingView != null && downloadingView.getVisibility() != View.GONE) {
            downloadingView.setVisibility(View.GONE);
            downloadingView.startAnimation(fadeOutAnimation);
        }
        if (prepareDownloadView != null && prepareDownloadView.getVisibility() != View.GONE) {
            prepareDownloadView.setVisibility(View.GONE);
            prepareDownloadView.startAnimation(fadeOutAnimation);
        }
        if(actionBar != null) {
            actionBar.hideActionBar();
        }
    }

    /**
     * The toolbar swallows touches like the other bars. Its buttons, brightness seek bar and
     * read-mode group all report to the activity, and their initial states come from ReadSettings.
     */
    private void initToolbar() {
        toolbar = findViewById(R.id.layout_content_toolbar);
        toolbar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        findViewById(R.id.button_inc_font).setOnClickListener(activity);
        findViewById(R.id.button_dec_font).setOnClickListener(activity);
        findViewById(R.id.button_custom_bg).setOnClickListener(activity);
        findViewById(R.id.button_dec_padding).setOnClickListener(activity);
        findViewById(R.id.button_inc_padding).setOnClickListener(activity);
        findViewById(R.id.button_rotation).setOnClickListener(activity);
        findViewById(R.id.button_read_setting).setOnClickListener(activity);

        // Binds the rotation button to a helper that closeAll later unbinds.
        rotationHelper = new RotationLockButton();
        rotationHelper.bind(findViewById(R.id.button_rotation), activity);

        SeekBar brightSeekBar = (SeekBar) findViewById(R.id.seek_bar_brightness);
        brightSeekBar.setOnClickListener(activity);
        brightSeekBar.setOnSeekBarChangeListener(activity);
        // The brightness scale runs from 0 to 242.
        brightSeekBar.setMax(242);
        brightSeekBar.setProgress(ReadSettings.getInstance().getBrightness());

        systemBrightnessButton = (TextView) findViewById(R.id.button_system_brightness);
        systemBrightnessButton.setOnClickListener(activity);
        systemBrightnessButton.setSelected(ReadSettings.getInstance().isSystemBrightness());

        int brightness = ReadSettings.getInstance().getBrightness();
        if(brightness >= 0) {
            brightSeekBar.setProgress(brightness);
        }

        IRadioGroup readModeRG = (IRadioGroup) findViewById(R.id.read_mode_radio_group);
        // The read-mode group opens on the button id stored with the current read mode.
        readModeRG.check(ReadSettings.getInstance().getReadMode().buttonId);
        readModeRG.setOnCheckedChangeListener(activity);
        readModeRG.setSameCheckedEnable(true);
    }

    /**
     * Puts the dim-behind flag back when suspendDim's delayed message 50 arrives; any other
     * message is ignored.
     */
    private class FlagResetHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what == 50) {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                onWindowAttributesChanged(lp);
            }
        }
    }

    /**
     * Only stores the flag; refresh applies it the next time the overlay is shown.
     */
    public void setPointIndicatorVisible(boolean visible) {
        pointIndicatorVisible = visible;
    }

    /**
     * The back key goes to the activity, which decides whether to close the overlay; other keys
     * get the default dialog handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        /* 处理后退键动作 */
        if(activity != null && keyCode == KeyEvent.KEYCODE_BACK) {
            return activity.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
}

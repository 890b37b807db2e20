/*
 * Builds the reading screen's toolbars: a top bar and a bottom bar found in a container view, a
 * row of floating buttons, and a sliding dialog that holds either the settings panel, the download
 * prompt or the download progress panel. setContainer must run before any method that uses the
 * dialog, since it binds the bars, creates the dialog and applies night-theme icons. Clicks on
 * every bound control go to the activity, which acts as the shared listener. Inside the dialog
 * only one panel is visible at a time: each show method hides the other panels without animation
 * before it animates its own panel in.
 */
package com.bratalia.activity.readview;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.activity.WapContentActivity;
import com.bratalia.dialog.SlideDialog;
import com.bratalia.modal.CacheJob;
import com.bratalia.settings.ReadSettings;

public class ReadViewToolbars implements ReadViewToolbar {
    /**
     * Created in setContainer and null before it, so the methods that call it without a check need
     * setContainer to have run.
     */
    WapToolbarDialog dialog;
    WapContentActivity activity;

    // bars
    private ViewGroup topBar;
    private ViewGroup bottomBar;
    private ViewGroup floatButtons;

    private TextView titleView;
    private View menuButton;
    private View refreshButton;

    private HorizontalScrollView scrollView;
    private ImageView bookshelfButton;
    private ImageView backButton;

    public ReadViewToolbars (WapContentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void hide() {
        // Only a showing dialog is dismissed, and the dialog's own dismiss delays the close rather
        // than closing at once.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    @Override
    public void setTouchLocked(boolean locked) {
        if (floatButtons != null) {
            // Locking shows the floating buttons and unlocking hides them. The visibility guards
            // stop the show or hide animation from replaying when the state is already right, and
            // the animation is skipped before the dialog exists.
            if (locked && floatButtons.getVisibility() != View.VISIBLE) {
                floatButtons.setVisibility(View.VISIBLE);
                if (dialog != null) {
                    floatButtons.startAnimation(dialog.getShowAnimation());
                }
            }

            if (!locked && floatButtons.getVisibility() == View.VISIBLE) {
                floatButtons.setVisibility(View.GONE);
                if (dialog != null) {
                    floatButtons.startAnimation(dialog.getHideAnimation());
                }
            }
        }
    }

    @Override
    public void show() {
    }

    @Override
    public void reset() {
        if (dialog != null) {
            dialog.refreshFullscreen();
        }
    }

    @Override
    public void setTitle(String title) {
        titleView.setText(title);
    }

    @Override
    public String getTitle() {
        // Falls back to an empty string when the title view is not bound yet or holds no text, so
        // callers never receive null.
        String title = "";
        if (titleView != null) {
            title = titleView.getText().toString();
            if (TextUtils.isEmpty(title)) {
                title = "";
            }
        }
        return title;
    }

    @Override
    public void setSystemBrightness(boolean systemBrightness) {
        // Also persists the choice, but only when it differs from the button's current selected
        // state.
        dialog.setSystemBrightness(systemBrightness);
    }

    @Override
    public void showContentToolbar() {
        dialog.showToolbar();
    }

    @Override
    public void showPrepareDownloading() {
        dialog.showPrepareDownloading();
    }

    @Override
    public void showDownloading() {
        dialog.showDownloadingView();
    }

    @Override
    public void dismissDownloading() {
        dialog.hideDownloadingView();
    }

    @Override
    public void release() {
        if (dialog != null) {
            // Unlike hide(), this closes the dialog without the delayed dismiss and also releases
            // the rotation button binding, so it suits final teardown.
            dialog.dismissToolbar();
        }
    }

    @Override
    public int getLayoutType() {
        return 0;
    }

    public int getBottomBarHeight() {
        // Measured heights are 0 until a layout pass has measured the bars, and the bars must
        // already be bound by setContainer.
        return bottomBar.getMeasuredHeight();
    }

    public int getTopBarHeight() {
        return topBar.getMeasuredHeight();
    }

    void initTopBar(ViewGroup parent) {
        // Sets backButton here, which setContainer relies on when it later assigns its click
        // listener and icon.
        topBar = (ViewGroup)parent.findViewById(R.id.layout_top_actionbar);
        titleView = (TextView)topBar.findViewById(R.id.text_view_title_on_actionbar);
        backButton = (ImageView) topBar.findViewById(R.id.btn_back_actionbar);
        menuButton = topBar.findViewById(R.id.btn_menu_actionbar);
        menuButton.setOnClickListener(activity);
        refreshButton = topBar.findViewById(R.id.btn_refresh_or_stop);
        refreshButton.setOnClickListener(activity);

        scrollView = (HorizontalScrollView)topBar.findViewById(R.id.scroll);
        // Turned off so that it does not respond to the user.
        scrollView.setEnabled(false);

        // Consuming every touch that reaches the bar itself keeps taps on its empty areas from
        // falling through to the reading content underneath.
        topBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;  // disable the event dispatch.
            }
        });
    }

    void initBottomBar(ViewGroup parent) {
        bottomBar = (ViewGroup)parent.findViewById(R.id.layout_bottom_actionbar);
        // Each bottom-bar button sends its click to the activity, which tells them apart by view
        // id.
        bottomBar.findViewById(R.id.button_pre_chapter).setOnClickListener(activity);
        bottomBar.findViewById(R.id.button_next_chapter).setOnClickListener(activity);
        bottomBar.findViewById(R.id.button_chapter_list).setOnClickListener(activity);
        bottomBar.findViewById(R.id.button_change_source).setOnClickListener(activity);
        bottomBar.findViewById(R.id.button_setting).setOnClickListener(activity);
        bottomBar.findViewById(R.id.button_book_review).setOnClickListener(activity);
        bottomBar.findViewById(R.id.btn_download).setOnClickListener(activity);
        // The float-mode icon in this bar is not used by this toolbar, so it is removed from
        // layout.
        bottomBar.findViewById(R.id.float_mode_icon).setVisibility(View.GONE);

        bottomBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;  // disable the event dispatch.
            }
        });
    }

    @Override
    public void updateDownloadProgress(int progress, CacheJob.Status status) {
        dialog.updateDownloadProgress(progress, status);
    }

    @Override
    public void setContainer(ViewGroup parent) {
        // The bars are bound first because backButton, used further down, is only assigned in
        // initTopBar.
        initTopBar(parent);
        initBottomBar(parent);
        dialog = new WapToolbarDialog(activity);
        floatButtons = (ViewGroup)parent.findViewById(R.id.layout_float_buttons);

        final ImageView iconChangeMode = (ImageView)parent.findViewById(R.id.img_button_trans);
        iconChangeMode.setOnClickListener(activity);
        // Icons are picked from the night-theme setting once, at setup; nothing in this class
        // swaps them again if the theme changes later.
        iconChangeMode.setImageResource(ReadSettings.getInstance().isNightTheme() ?
                R.drawable.ic_mode_wap_night : R.drawable.ic_mode_wap);

        final ImageView iconChangeTheme =  (ImageView)parent.findViewById(R.id.img_button_night);
        iconChangeTheme.setOnClickListener(activity);
        iconChangeTheme.setImageResource(ReadSettings.getInstance().isNightTheme() ?
                R.drawable.content_float_mode_icon_night : R.drawable.content_float_mode_icon_day);

        backButton.setOnClickListener(activity);
        backButton.setImageResource(ReadSettings.getInstance().isNightTheme() ?
                R.drawable.ic_to_trans_night : R.drawable.ic_to_trans);

        bookshelfButton = (ImageView)parent.findViewById(R.id.img_button_bookshelf);
        bookshelfButton.setOnClickListener(activity);
        bookshelfButton.setImageResource(ReadSettings.getInstance().isNightTheme() ?
                R.drawable.ic_add_bookshelf_night : R.drawable.ic_add_bookshelf);

    }

    @Override
    public void setFloatIconVisible(boolean visible) {
        // bookshelfButton is null until setContainer runs, so calls made earlier are ignored.
        if (bookshelfButton != null) {
            bookshelfButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void hideFloatIcon() {
        if (bookshelfButton != null && bookshelfButton.getVisibility() == View.VISIBLE) {
            bookshelfButton.setVisibility(View.GONE);
        }
    }

    /**
     * Inner dialog that reads the outer activity field and uses the enter and exit animations it
     * inherits from SlideDialog for every panel it shows or hides.
     */
    class WapToolbarDialog extends SlideDialog{
        View toolbarLayout;
        private RotationLockButton rotationHelper;
        View downloadingPrepareView = null;
        View downloadingView = null;

        private TextView brightnessSystemButton = null;

        WapToolbarDialog(Context context) {
            super(context);
        }

        protected void refreshFullscreen() {
            applyFullscreenFlags();
        }

        /**
         * Adds or clears the fullscreen and inset-decor window flags together, following the
         * current full-screen setting.
         */
        private void applyFullscreenFlags() {
            if (ReadSettings.getInstance().isFullScreen()) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
            }

        }

        @Override
        protected void initContent() {
            // The views are bound before the fullscreen flags are applied, and refreshFullscreen
            // can re-apply the flags later when the setting changes.
            setContentView(R.layout.wap_content_wap_toolbar);
            bindToolbarViews();
            applyFullscreenFlags();
        }

        private void bindToolbarViews() {
            toolbarLayout = findViewById(R.id.layout_content_toolbar);
            // Consuming touches on the toolbar background keeps them from reaching views behind
            // the panel.
            toolbarLayout.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;  // disable
                }
            });
            SeekBar seekBar = (SeekBar) findViewById(R.id.seek_bar_brightness);
            seekBar.setOnClickListener(activity);
            seekBar.setOnSeekBarChangeListener(activity);
            // The seek bar runs from 0 to 242, and its starting position is the stored brightness.
            seekBar.setMax(242);
            seekBar.setProgress(ReadSettings.getInstance().getBrightness());


            // hide theme button.
            findViewById(R.id.read_mode_radio_group).setVisibility(View.GONE);
            // These controls are hidden here but still get click listeners further down, so they
            // stay wired if they are ever shown.
            findViewById(R.id.button_custom_bg).setVisibility(View.GONE);
            findViewById(R.id.button_inc_padding).setVisibility(View.GONE);
            findViewById(R.id.button_dec_padding).setVisibility(View.GONE);

            // use system brightness
            brightnessSystemButton = (TextView)findViewById(R.id.button_system_brightness);
            brightnessSystemButton.setOnClickListener(activity);
            brightnessSystemButton.setSelected(ReadSettings.getInstance().isSystemBrightness());

            findViewById(R.id.button_rotation).setOnClickListener(activity);
            rotationHelper = new RotationLockButton();
            // The rotation button is also bound to the helper, which dismissToolbar unbinds.
            rotationHelper.bind(findViewById(R.id.button_rotation), activity);

            findViewById(R.id.button_inc_font).setOnClickListener(activity);
            findViewById(R.id.button_dec_font).setOnClickListener(activity);
            findViewById(R.id.button_custom_bg).setOnClickListener(activity);
            findViewById(R.id.button_dec_padding).setOnClickListener(activity);
            findViewById(R.id.button_inc_padding).setOnClickListener(activity);
            findViewById(R.id.button_read_setting).setOnClickListener(activity);
        }

        public void setSystemBrightness(boolean system) {
            // Skipped before the views are bound, and also when the state is unchanged, so no
            // redundant write reaches the settings.
            if (brightnessSystemButton != null && system != brightnessSystemButton.isSelected()) {
                brightnessSystemButton.setSelected(system);
                ReadSettings.getInstance().setSystemBrightness(system);
            }
        }

        public void dismissToolbar() {
            super.dismiss();
            if (rotationHelper != null) {
                rotationHelper.unbind();
            }
        }

        @Override
        public void dismiss() {
            // Every plain dismiss of this dialog goes through dismissDelayed with 100 instead of
            // closing at once.
            dismissDelayed(100);
        }

        @Override
        public void hide() {
            // Each panel that is still shown is set GONE and then given the exit animation; panels
            // already gone are left untouched. The dialog then closes through dismissDelayed with
            // 250 rather than 100.
            if (toolbarLayout != null && toolbarLayout.getVisibility() != View.GONE) {
                toolbarLayout.setVisibility(View.GONE);
                toolbarLayout.startAnimation(exitToBottomAnimation);
            }

            if (downloadingView != null && downloadingView.getVisibility() != View.GONE) {
                downloadingView.setVisibility(View.GONE);
                downloadingView.startAnimation(exitToBottomAnimation);
            }

            if (downloadingPrepareView != null
                    && downloadingPrepareView.getVisibility() != View.GONE) {
                downloadingPrepareView.setVisibility(View.GONE);
                downloadingPrepareView.startAnimation(exitToBottomAnimation);
            }

            dismissDelayed(250);
        }

        /**
         * Hides the panels with no animation, so a show method can then animate in only the panel
         * it wants.
         */
        private void hideAllBars() {
            if (downloadingPrepareView != null) {
                downloadingPrepareView.setVisibility(View.GONE);
            }

            if (downloadingView != null) {
                downloadingView.setVisibility(View.GONE);
            }

            if (toolbarLayout != null) {
                toolbarLayout.setVisibility(View.GONE);
            }
        }

        public void showToolbar() {

            // The null check below is needed because toolbarLayout stays null until
            // bindToolbarViews has run.
            super.show();
            hideAllBars();

            if (toolbarLayout != null) {
                toolbarLayout.setVisibility(View.VISIBLE);
                toolbarLayout.startAnimation(enterFromBottomAnimation);
            }
        }

        public void showDownloadingView() {
            super.show();
            hideAllBars();
            // The stub is inflated only on the first call, because inflating replaces it in the
            // hierarchy; later calls reuse the cached view. Since hideAllBars has just set it
            // GONE, the else branch always makes it visible again.
            if (downloadingView == null) {
                downloadingView = ((ViewStub)findViewById(R.id.stub_downloading)).inflate();
            } else if (downloadingView.getVisibility() == View.GONE) {
                downloadingView.setVisibility(View.VISIBLE);
            }
            downloadingView.startAnimation(enterFromBottomAnimation);
        }

        public void hideDownloadingView() {
            // Acts only while the progress panel is shown, and then closes the whole dialog
            // through hide() rather than just that panel.
            if (downloadingView != null && downloadingView.getVisibility() != View.GONE) {
                hide();
            }
        }

        public void updateDownloadProgress(int progress, CacheJob.Status status) {
            // Does nothing until showDownloadingView has inflated the panel. For example, progress
            // 42 with status PAUSE shows "42%" with the paused label; any status other than
            // WAITING or PAUSE keeps the downloading label.
            if (downloadingView != null) {
                ProgressBar bar = (ProgressBar)downloadingView.findViewById(R.id.progress_bar_book_downloading);
                bar.setProgress(progress);

                TextView progressText = (TextView) downloadingView.findViewById(R.id.text_view_downloading_percent);

                progressText.setText(progress + "%");

                String title = getContext().getString(R.string.book_downloading);
                switch(status) {
                    case WAITING:
                        title = getContext().getString(R.string.book_waiting);
                        break;
                    case PAUSE:
                        title = getContext().getString(R.string.book_paused);
                        break;
                    default:
                        break;
                }

                TextView label = (TextView)downloadingView.findViewById(R.id.text_view_book_downloading);
                label.setText(title);
            }
        }

        public void showPrepareDownloading() {
            super.show();

            hideAllBars();

            if (downloadingPrepareView == null) {
                // Inflated lazily as in showDownloadingView. The button texts, listeners and tip
                // are set again on every call, so they are correct whether the view is new or
                // reused.
                downloadingPrepareView = ((ViewStub)findViewById(R.id.stub_prepare_downloading)).inflate();
            } else if (downloadingPrepareView.getVisibility() == View.GONE) {
                downloadingPrepareView.setVisibility(View.VISIBLE);
            }

            downloadingPrepareView.startAnimation(enterFromBottomAnimation);

            TextView buttonText;
            buttonText = (TextView)downloadingPrepareView.findViewById(R.id.button_download_all);
            buttonText.setOnClickListener(activity);
            buttonText.setText(activity.getString(R.string.download_all_book));

            buttonText = (TextView)downloadingPrepareView.findViewById(R.id.button_download_after);
            buttonText.setText(activity.getString(R.string.download_book_from_this_chapter));
            buttonText.setOnClickListener(activity);

            TextView descriptionText = (TextView) downloadingPrepareView.findViewById(R.id.text_view_tip);
            descriptionText.setVisibility(View.VISIBLE);
            descriptionText.setText(R.string.wap_cache_tips);
        }

        /**
         * These expose the same inherited animation objects the panels use, so setTouchLocked can
         * animate the floating buttons in the same way.
         */
        public Animation getShowAnimation() {
            return enterFromBottomAnimation;
        }

        public Animation getHideAnimation() {
            return exitToBottomAnimation;
        }

    }


}

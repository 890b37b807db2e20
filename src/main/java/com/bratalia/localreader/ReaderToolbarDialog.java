/*
 * Displays a full-screen, transparent dialog over the reader that holds a top bar (back, title,
 * bookmark), a bottom bar (chapter navigation and settings) and a reading-settings toolbar, with
 * every button sending its clicks to the reader activity. show opens the dialog with the bars
 * hidden and slides the top and bottom bars in after 200 ms. hide animates away whichever bars are
 * visible, and the end of the top bar's exit animation dismisses the dialog after a further 100
 * ms. dismissAndRelease closes the dialog at once and unbinds the helper controls created in
 * onCreate.
 */
package com.bratalia.localreader;

import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.activity.readview.AutoSpeakButton;
import com.bratalia.activity.readview.RotationLockButton;
import com.bratalia.activity.readview.ToolbarButtonBinder;
import com.bratalia.dialog.ActivityDialog;
import com.bratalia.settings.ReadSettings;
import com.bratalia.view.IRadioGroup;

public class ReaderToolbarDialog extends ActivityDialog {
    /**
     * Receives clicks, seek bar changes, radio group changes and the back key, and answers
     * bookmark and title lookups.
     */
    LocalBookReaderActivity activity;
    View topBar;
    View bottomBar;
    View toolbar;
    private ImageView bookmarkButton;
    private Animation topBarEnter;
    private Animation topBarExit;
    private Animation bottomBarExit;
    private Animation enterFromBottom;
    private RotationLockButton rotationControl;
    private AutoSpeakButton autoSpeakControl;
    private ToolbarButtonBinder autoRefreshControl;
    private TextView systemBrightnessButton = null;

    public ReaderToolbarDialog(LocalBookReaderActivity activity) {
        super(activity, R.style.CustomDialog);
        this.activity = activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.localbook_dialog_content_bar);

        initAnimations();
        initBars();


        // Full size with no dimming and a transparent background, so the reader stays visible
        // around the bars.
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        lp.dimAmount = 0f;
        onWindowAttributesChanged(lp);
        window.setBackgroundDrawableResource(R.color.transparent);
    }

    @Override
    public void show() {
        // super.show runs first so onCreate has built the views before the bars are hidden for
        // their entrance.
        super.show();
        topBar.setVisibility(View.GONE);
        hideBars();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The bookmark icon is refreshed just before the bars appear, from the activity's
                // current bookmark lookup.
                bookmarkButton.setImageResource(activity.findCurrentBookmark() == null ? R.drawable.ic_bookmark : R.drawable.ic_bookmarked);
                topBar.startAnimation(topBarEnter);
                topBar.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                bottomBar.startAnimation(enterFromBottom);
            }
        }, 200);
    }

    @Override
    public void hide() {
        if (bottomBar != null && bottomBar.getVisibility() != View.GONE) {
            bottomBar.setVisibility(View.GONE);
            bottomBar.startAnimation(bottomBarExit);
        }
        if (toolbar != null && toolbar.getVisibility() != View.GONE) {
            toolbar.setVisibility(View.GONE);
            toolbar.startAnimation(bottomBarExit);
        }

        // Only this branch closes the dialog, through topBarExit's end listener; if the top bar is
        // already gone, hide leaves the dialog open.
        if (topBar != null && topBar.getVisibility() != View.GONE) {
            topBar.setVisibility(View.GONE);
            topBar.startAnimation(topBarExit);
        }
    }

    private void initBars() {
        bottomBar = findViewById(R.id.layout_bottom_actionbar);
        bottomBar.findViewById(R.id.button_pre_chapter).setOnClickListener(activity);
        bottomBar.findViewById(R.id.button_next_chapter).setOnClickListener(activity);
        bottomBar.findViewById(R.id.button_chapter_list).setOnClickListener(activity);
        bottomBar.findViewById(R.id.button_setting).setOnClickListener(activity);

        ImageView imageView = (ImageView) bottomBar.findViewById(R.id.float_mode_icon);
        imageView.setOnClickListener(activity);
        imageView.setImageResource(ReadSettings.getInstance().isNightTheme() ?
                R.drawable.content_float_mode_icon_night : R.drawable.content_float_mode_icon_day);
        // Consuming every touch keeps taps on the bar from reaching the backdrop below, whose
        // click hides the dialog.
        bottomBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        topBar = findViewById(R.id.layout_top_actionbar);
        bookmarkButton = (ImageView) findViewById(R.id.btn_bookmark);
        topBar.findViewById(R.id.btn_back_actionbar).setOnClickListener(activity);
        TextView title = (TextView) (topBar.findViewById(R.id.text_view_title_on_actionbar));
        title.setText(activity.getBookTitle());
        bookmarkButton.setOnClickListener(activity);
        topBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        autoRefreshControl = new ToolbarButtonBinder();
        autoRefreshControl.bind(findViewById(R.id.btn_auto_refresh), activity);
        autoSpeakControl = new AutoSpeakButton();
        autoSpeakControl.bind(findViewById(R.id.btn_auto_speak), activity);

        // A tap on the backdrop outside the bars animates them away, which then dismisses the
        // dialog.
        findViewById(R.id.dialog_bars).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (isShowing()) {
                            hide();
                        }
                    }
                });

        initToolbar();
    }

    public void setBookmarked(boolean bookmarked) {
        bookmarkButton.setImageResource(bookmarked ? R.drawable.ic_bookmarked : R.drawable.ic_bookmark);
    }

    private void initAnimations() {
        // Type 1 is Animation.RELATIVE_TO_SELF, so the values are fractions of the bar's own size:
        // the top bar slides from 1.1 heights above its place down to it.
        topBarEnter = new TranslateAnimation(1,
                0, 1, 0, 1, -1.1f, 1, 0f);
        topBarEnter.setDuration(300);

        topBarExit = new TranslateAnimation(1,
                0, 1, 0, 1, 0, 1, -1.0f);
        topBarExit.setDuration(300);
        topBarExit.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Closing is tied to the top bar's exit, so the dialog waits the 300 ms slide
                // before dismissing.
                ReaderToolbarDialog.this.dismiss();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Slides in from one full height below, for both the bottom bar and the toolbar.
        enterFromBottom = new TranslateAnimation(
                1,
                0, 1, 0, 1, 1.0f, 1, 0f);
        enterFromBottom.setDuration(300);

        bottomBarExit = AnimationUtils.loadAnimation(activity, R.anim.fade_out);
    }

    /**
     * Calls the base dismiss directly, skipping the 100 ms delay of dismiss; each control is
     * null-checked because it exists only after onCreate.
     */
    public void dismissAndRelease() {
        super.dismiss();
        if (rotationControl != null) {
            rotationControl.unbind();
        }

        if (autoRefreshControl != null) {
            autoRefreshControl.unbind();
        }

        if (autoSpeakControl != null) {
            autoSpeakControl.unbind();
        }
    }

    @Override
    public void dismiss() {
        // Postpones the real dismissal by 100 ms on the calling thread's looper.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ReaderToolbarDialog.super.dismiss();
            }
        }, 100);
    }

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
        findViewById(R.id.button_read_setting).setOnClickListener(activity);
        findViewById(R.id.button_custom_bg).setOnClickListener(activity);
        findViewById(R.id.button_dec_padding).setOnClickListener(activity);
        findViewById(R.id.button_inc_padding).setOnClickListener(activity);

        rotationControl = new RotationLockButton();
        rotationControl.bind(findViewById(R.id.button_rotation), activity);

        SeekBar seekBar = (SeekBar) findViewById(R.id.seek_bar_brightness);
        seekBar.setOnClickListener(activity);
        seekBar.setOnSeekBarChangeListener(activity);
        seekBar.setMax(242);
        seekBar.setProgress(ReadSettings.getInstance().getBrightness());

        systemBrightnessButton = (TextView) findViewById(R.id.button_system_brightness);
        systemBrightnessButton.setOnClickListener(activity);
        // The selected state mirrors whether the system brightness setting is on.
        systemBrightnessButton.setSelected(ReadSettings.getInstance().isSystemBrightness());

        int brightness = ReadSettings.getInstance().getBrightness();
        if (brightness >= 0) {
            seekBar.setProgress(brightness);
        }

        IRadioGroup radioGroup = (IRadioGroup) findViewById(R.id.read_mode_radio_group);
        int readMode = ReadSettings.getInstance().getReadMode().buttonId;
        // Checks the button tied to the saved read mode before the listener is attached, so
        // restoring the state does not notify the activity.
        radioGroup.check(readMode);
        radioGroup.setOnCheckedChangeListener(activity);
        radioGroup.setSameCheckedEnable(true);
    }

    /**
     * Hides the bars without animation, ready for an entrance animation.
     */
    private void hideBars() {
        bottomBar.setVisibility(View.GONE);
        toolbar.setVisibility(View.GONE);
    }

    /**
     * Replaces the bottom bar with the settings toolbar, sliding it up; does nothing while the
     * dialog is not showing.
     */
    public void showToolbar() {
        if (isShowing()) {
            hideBars();
            toolbar.setVisibility(View.VISIBLE);
            toolbar.startAnimation(enterFromBottom);
        }
    }

    public void updateBookmarkIcon() {
        bookmarkButton.setImageResource(activity.findCurrentBookmark() != null ? R.drawable.ic_bookmarked : R.drawable.ic_bookmark);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes to the activity, whose result is returned as is, instead of the
        // dialog's default handling.
        if (activity != null && keyCode == KeyEvent.KEYCODE_BACK) {
            return activity.onKeyDown(keyCode, event);
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

}

/*
 * ReadViewToolbar is implemented here as a SlideDialog over WapContentActivity. It has a top bar,
 * a bottom bar, a content settings bar, and two download panels inflated lazily from ViewStubs.
 * initContent builds the layout and sends most button clicks to the activity, while three helper
 * objects drive the auto refresh, auto speak and rotation buttons. show reveals the top and bottom
 * bars with animations after a short delay. showContentToolbar, showDownloading and
 * showPrepareDownloading each swap in one bottom panel at a time, and hide animates out the bars.
 * release closes the dialog at once and unbinds the helpers.
 */
package com.bratalia.activity.readview;

import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.activity.WapContentActivity;
import com.bratalia.dialog.SlideDialog;
import com.bratalia.modal.CacheJob;
import com.bratalia.settings.ReadSettings;
import com.bratalia.view.IRadioGroup;

public class WapReadToolbar extends SlideDialog implements ReadViewToolbar {

	/**
	 * Receives most click events, plus the seek bar and radio group callbacks.
	 */
	WapContentActivity activity;
	private TextView titleView;
	private ImageView backButton;
	private View topBar;
	View bottomBar;
	View contentBar;
	private RotationLockButton rotationController;
	private AutoSpeakButton autoSpeakController;
	private ToolbarButtonBinder autoRefreshController;
	private String title;
	private boolean floatIconVisible;
	private ImageView floatIcon;
	/**
	 * Both panels stay null until the first showPrepareDownloading or showDownloading call
	 * inflates its ViewStub.
	 */
	View prepareDownloadView = null;
	View downloadingView = null;
	private TextView systemBrightnessButton = null;

	public WapReadToolbar(WapContentActivity activity) {
		super(activity);
		this.activity = activity;
	}

	@Override
	public void setTitle(String title) {
		// The title is kept in a field as well as shown, because show writes titleView again from
		// this field after its delay.
		this.title = title;
		if (titleView != null) {
			titleView.setText(this.title);
		}
	}

    @Override
    public String getTitle() {
        // Reads the shown text rather than the field, so the result is empty until the content
        // view exists.
        if (titleView == null) {
            return "";
        }
        String tmpText = titleView.getText().toString();
        if (TextUtils.isEmpty(tmpText)) {
            return "";
        }
        return tmpText;
    }

	@Override
	public void setSystemBrightness(boolean isSystem) {
		if(systemBrightnessButton != null) {
			// ReadSettings is written only when the state differs from the button's, so repeated
			// calls with the same value change nothing. Before initContent creates the button, the
			// call is ignored.
			if(isSystem != systemBrightnessButton.isSelected()) {
				systemBrightnessButton.setSelected(isSystem);
				ReadSettings.getInstance().setSystemBrightness(isSystem);
			}
		}
	}

	@Override
	protected void initContent() {
		setContentView(R.layout.wap_content_trans_toolbar);
		// Order matters: initBottomBar sets the image of backButton, which initTopBar looks up in
		// the top bar.
		initTopBar();
		initBottomBar();
		initContentBar();
	}

    @Override
    public void reset() {
    }

	private void initTopBar() {
		topBar = findViewById(R.id.layout_top_actionbar);
		titleView = (TextView)topBar.findViewById(R.id.text_view_title_on_actionbar);
		backButton = (ImageView)topBar.findViewById(R.id.btn_back_actionbar);
		backButton.setOnClickListener(activity);
		View menuButton = topBar.findViewById(R.id.btn_menu_actionbar);
		menuButton.setOnClickListener(activity);
		autoRefreshController = new ToolbarButtonBinder();
		autoRefreshController.bind(topBar.findViewById(R.id.btn_auto_refresh), activity);
		autoSpeakController = new AutoSpeakButton();
		autoSpeakController.bind(topBar.findViewById(R.id.btn_auto_speak), activity);
		// Returning true consumes every touch on the bar, so touches do not fall through to the
		// parent.
		topBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	private void initBottomBar() {
		bottomBar = findViewById(R.id.layout_bottom_actionbar);
		View preChapterButton = bottomBar.findViewById(R.id.button_pre_chapter);
		preChapterButton.setOnClickListener(activity);
		View nextChapterButton = bottomBar.findViewById(R.id.button_next_chapter);
		nextChapterButton.setOnClickListener(activity);
		View chapterListButton = bottomBar.findViewById(R.id.button_chapter_list);
		chapterListButton.setOnClickListener(activity);
		// 换源按钮
		View changeSource = bottomBar.findViewById(R.id.button_change_source);
		changeSource.setOnClickListener(activity);
		View settingButton = bottomBar.findViewById(R.id.button_setting);
		settingButton.setOnClickListener(activity);
		View reviewButton = bottomBar.findViewById(R.id.button_book_review);
		reviewButton.setOnClickListener(activity);
		bottomBar.findViewById(R.id.btn_download).setOnClickListener(activity);
		// This field holds the float_mode_icon_mid view. The local floatIcon declared below is a
		// different view, and setFloatIconVisible never touches it.
		floatIcon = (ImageView) bottomBar.findViewById(R.id.float_mode_icon_mid);
		floatIcon.setOnClickListener(activity);
		floatIcon.setImageResource(ReadSettings.getInstance().isNightTheme() ? R.drawable.ic_add_bookshelf_night :  R.drawable.ic_add_bookshelf);
		// Applies any visibility that was requested before this view existed.
		setFloatIconVisible(floatIconVisible);
		ImageView floatIcon = (ImageView) bottomBar.findViewById(R.id.float_mode_icon);
		floatIcon.setOnClickListener(activity);
		floatIcon.setImageResource(ReadSettings.getInstance().isNightTheme() ? R.drawable.content_float_mode_icon_night : R.drawable.content_float_mode_icon_day);
		ImageView floatIconLeft = (ImageView) bottomBar.findViewById(R.id.float_mode_icon_left);
		floatIconLeft.setOnClickListener(activity);
		floatIconLeft.setImageResource(ReadSettings.getInstance().isNightTheme() ? R.drawable.ic_mode_wap_night : R.drawable.ic_mode_wap);
		backButton.setImageResource(ReadSettings.getInstance().isNightTheme() ? R.drawable.ic_trans_night : R.drawable.ic_trans);
		bottomBar.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	/**
	 * Leaves topBar alone; each caller decides what happens to it.
	 */
	private void hideAllPanels() {
		if(prepareDownloadView != null) {
			prepareDownloadView.setVisibility(View.GONE);
		}
		if(downloadingView != null) {
			downloadingView.setVisibility(View.GONE);
		}
		if(bottomBar != null) {
			bottomBar.setVisibility(View.GONE);
		}
		if(contentBar != null) {
			contentBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void show() {
		super.show();
		// 先隐藏各栏，稍后再以动画显示顶部栏和底部栏
		if (topBar != null) {
			// Everything is hidden first, so a reopened dialog does not show panels left from the
			// last session.
			topBar.setVisibility(View.GONE);
		}
		hideAllPanels();

		// After 150 ms, the top and bottom bars appear with their enter animations and the title
		// is applied again. A non-null topBar means initContent ran, so bottomBar and titleView
		// are set too. The download and content panels stay hidden.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (topBar != null) {
					topBar.setVisibility(View.VISIBLE);
					topBar.startAnimation(enterFromTopAnimation);
					bottomBar.setVisibility(View.VISIBLE);
					bottomBar.startAnimation(enterFromBottomAnimation);
					titleView.setText(title);
				}
			}
		}, 150);
	}

	@Override
	public void setContainer(ViewGroup container) {

	}

	@Override
	public int getLayoutType() {
		return 1;
	}

    @Override
    public void dismiss() {
        // A normal dismissal waits 100 ms through dismissDelayed, whereas release calls
        // super.dismiss to close at once.
        dismissDelayed(100);
    }

	@Override
	public void showContentToolbar() {
		// Does nothing unless the dialog is showing. The content bar replaces the bottom panels,
		// and the top bar keeps its current state.
		if(isShowing()) {
			hideAllPanels();
			contentBar.setVisibility(View.VISIBLE);
			contentBar.startAnimation(enterFromBottomAnimation);
		}
	}

	@Override
	public void showDownloading() {
		if(isShowing()) {
			hideAllPanels();
			// inflate replaces the stub in the layout, so a later lookup by the stub id would find
			// nothing. The inflated view is therefore cached and reused on later calls.
			if(downloadingView == null) {
				ViewStub stub = (ViewStub)findViewById(R.id.stub_downloading);
				downloadingView = stub.inflate();
			} else {
				if(downloadingView.getVisibility() == View.GONE) {
					downloadingView.setVisibility(View.VISIBLE);
				}
			}
			downloadingView.startAnimation(enterFromBottomAnimation);
		}
	}

	@Override
	public void dismissDownloading() {
		// Acts only while the downloading panel is visible, and then hides every bar, the top bar
		// included, while the dialog stays open.
		if(downloadingView != null && downloadingView.getVisibility() != View.GONE) {
			hide();
		}
	}

	@Override
	public void updateDownloadProgress(int progress, CacheJob.Status status) {
		// Ignored until showDownloading has inflated the panel. For example, progress 40 with
		// status PAUSE shows 40% and the paused text. Any status other than WAITING or PAUSE shows
		// the downloading text.
		if(downloadingView != null) {
			ProgressBar progressBar = (ProgressBar)downloadingView.findViewById(R.id.progress_bar_book_downloading);
			progressBar.setProgress(progress);
			TextView textView = (TextView)downloadingView.findViewById(R.id.text_view_downloading_percent);
			textView.setText(progress + "%");
			String text = getContext().getString(R.string.book_downloading);
			switch (status) {
				case WAITING:
					text = getContext().getString(R.string.book_waiting);
					break;
				case PAUSE:
					text = getContext().getString(R.string.book_paused);
					break;
				default:
					break;
			}
			TextView statusText = (TextView)downloadingView.findViewById(R.id.text_view_book_downloading);
			statusText.setText(text);
		}
	}

	@Override
	public void showPrepareDownloading() {
		if(isShowing()) {
			hideAllPanels();
			if(prepareDownloadView == null) {
				ViewStub stub = (ViewStub)findViewById(R.id.stub_prepare_downloading);
				prepareDownloadView = stub.inflate();
			} else {
				if(prepareDownloadView.getVisibility() == View.GONE) {
					prepareDownloadView.setVisibility(View.VISIBLE);
				}
			}
			// The listeners and texts are applied again on every call, whether the panel was just
			// inflated or reused.
			prepareDownloadView.startAnimation(enterFromBottomAnimation);
			TextView downloadBook1 = (TextView)prepareDownloadView.findViewById(R.id.button_download_all);
			downloadBook1.setOnClickListener(activity);
			downloadBook1.setText(activity.getString(R.string.download_all_book));
			TextView downloadBook = (TextView)prepareDownloadView.findViewById(R.id.button_download_after);
			downloadBook.setText(activity.getString(R.string.download_book_from_this_chapter));
			downloadBook.setOnClickListener(activity);
			TextView downloadTip = (TextView)prepareDownloadView.findViewById(R.id.text_view_tip);
			downloadTip.setVisibility(View.VISIBLE);
			downloadTip.setText(R.string.wap_cache_tips);
		}
	}

    @Override
    public void release() {
	    // Closes at once, skipping the delayed dismiss override, then unbinds the helpers so the
	    // rotation observer is unregistered.
	    super.dismiss();
	    if(rotationController != null) {
            rotationController.unbind();
        }
        if(autoRefreshController != null) {
            autoRefreshController.unbind();
        }
        if(autoSpeakController != null) {
            autoSpeakController.unbind();
        }
    }

    @Override
    public void hide() {
	    // Each bottom panel is hidden and animated out only if it is still visible, so repeated
	    // calls do not replay its exit animation. The top bar is always hidden and animated. The
	    // dialog itself stays showing.
	    if(bottomBar != null && bottomBar.getVisibility() != View.GONE) {
		    bottomBar.setVisibility(View.GONE);
		    bottomBar.startAnimation(exitToBottomAnimation);
	    }
	    if(contentBar != null && contentBar.getVisibility() != View.GONE) {
		    contentBar.setVisibility(View.GONE);
		    contentBar.startAnimation(exitToBottomAnimation);
	    }
	    if(downloadingView != null && downloadingView.getVisibility() != View.GONE) {
		    downloadingView.setVisibility(View.GONE);
		    downloadingView.startAnimation(exitToBottomAnimation);
	    }
	    if(prepareDownloadView != null && prepareDownloadView.getVisibility() != View.GONE) {
		    prepareDownloadView.setVisibility(View.GONE);
		    prepareDownloadView.startAnimation(exitToBottomAnimation);
	    }

	    if(topBar != null) {
		    topBar.setVisibility(View.GONE);
		    topBar.startAnimation(exitToTopAnimation);
	    }
    }

	private void initContentBar() {
		contentBar = findViewById(R.id.layout_content_toolbar);
		contentBar.setOnTouchListener(new View.OnTouchListener() {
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
		// This listener is replaced when rotationController.bind below sets its own click listener
		// on the same view.
		findViewById(R.id.button_rotation).setOnClickListener(activity);
		findViewById(R.id.button_read_setting).setOnClickListener(activity);
		rotationController = new RotationLockButton();
		rotationController.bind(findViewById(R.id.button_rotation), activity);
		SeekBar seekBar = (SeekBar)findViewById(R.id.seek_bar_brightness);
		seekBar.setOnClickListener(activity);
		seekBar.setOnSeekBarChangeListener(activity);
		// The brightness slider runs from 0 to 242, and its progress comes from the stored
		// brightness.
		seekBar.setMax(242);
		seekBar.setProgress(ReadSettings.getInstance().getBrightness());
		systemBrightnessButton = (TextView) findViewById(R.id.button_system_brightness);
		systemBrightnessButton.setOnClickListener(activity);
		systemBrightnessButton.setSelected(ReadSettings.getInstance().isSystemBrightness());
		int brightness = ReadSettings.getInstance().getBrightness();
		// A negative stored brightness is not reapplied to the slider.
		if(brightness >= 0) {
			seekBar.setProgress(brightness);
		}
		IRadioGroup group = (IRadioGroup)findViewById(R.id.read_mode_radio_group);
		// Checks the radio button that matches the stored read mode.
		group.check(ReadSettings.getInstance().getReadMode().buttonId);
		group.setOnCheckedChangeListener(activity);
		group.setSameCheckedEnable(true);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the activity only while the bottom bar is visible. Otherwise, and for every
		// other key, the dialog handles it itself.
		if(activity != null && keyCode == KeyEvent.KEYCODE_BACK) {
			if(bottomBar != null && bottomBar.getVisibility() == View.VISIBLE) {
				return activity.onKeyDown(keyCode, event);
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	@Override
	public void setTouchLocked(boolean lock) {

	}

	@Override
	public void setFloatIconVisible(boolean visible) {
		// Stored first so the value survives until initBottomBar creates the icon and applies it.
		floatIconVisible = visible;
		if(floatIcon != null) {
			floatIcon.setVisibility(visible ? View.VISIBLE : View.GONE);
		}

	}

	@Override
	public void hideFloatIcon() {
		// Only the float_mode_icon_mid view is hidden, and only when it is currently visible.
		if(floatIcon != null && floatIcon.getVisibility() == View.VISIBLE) {
			setFloatIconVisible(false);
		}
	}
}

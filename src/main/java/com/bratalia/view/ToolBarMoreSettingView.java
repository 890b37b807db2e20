/*
 * Builds the reader toolbar's extra-settings panel: a rotation toggle, entries that start auto
 * speak or auto refresh on the host reading activity, and a plugin download panel that replaces
 * the settings panel while item 5001 downloads. The two panels swap through hideAnimation:
 * whichever one is visible slides down, and the animation's end listener hides it and slides the
 * other one in. Download state is read from the PluginManager singleton, and a DownloadMonitor
 * passes each status change to setProgress. Rotation state lives in ReadSettings and is re-read
 * whenever the system auto-rotate setting changes while the view is attached.
 */
package com.bratalia.view;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.activity.readview.BaseReadViewActivity;
import com.bratalia.control.PluginManager;
import com.bratalia.control.PluginManager.DownloadMonitor;
import com.bratalia.control.PluginManager.DownloadStatus;
import com.bratalia.net.ScreenUtils;
import com.bratalia.settings.ReadSettings;
import com.utils.AppUtils;

public class ToolBarMoreSettingView extends FrameLayout {

	private View moreLayout;

	private TextView rotationText;

	private TextView autoSpeakTips;

	private View autoSpeakView;

	private View autoRefreshView;

	private String verticalText;

	private String horizontalText;

	private String lockText;

	private String unlockText;

	private String downloadTips;

	private String progressTips;

	private String progressTipsWithSize;

	private View pluginDownloadLayout;

	private View exitView;

	private TextView downloadingText;

	private ProgressBar downloadingProgress;

	private Animation showAnimation;

	private Animation hideAnimation;

	private DownloadMonitor progressListener = null;

	/**
	 * Passes every status change for the tracked download to setProgress.
	 */
	private class DownloadListener2 extends DownloadMonitor {

		public DownloadListener2(int id) {
			super(ToolBarMoreSettingView.this.getContext(), id);
		}

		@Override
		public void onStatusChanged(DownloadStatus status) {
			setProgress(status);
		}

	}

	/**
	 * A single span, reused to gray the "/total" part of the downloading label.
	 */
	private ForegroundColorSpan grayColorSpan = null;

	/**
	 * Fires when the system auto-rotate setting changes; the Handler is created with the view, so
	 * callbacks arrive on the looper of the thread that built it.
	 */
	private ContentObserver settingObserver = new ContentObserver(
			new Handler()) {

		@Override
		public void onChange(boolean selfChange) {
			updateRotationText();
		}

	};

	/**
	 * Host reading activity. When it is null, auto refresh and download-exit taps do nothing, and
	 * auto speak always falls back to starting the download.
	 */
	private BaseReadViewActivity readActivity;

	public ToolBarMoreSettingView(Context context) {
		super(context);
		initView(context);
	}

	public ToolBarMoreSettingView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public ToolBarMoreSettingView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	public ToolBarMoreSettingView(Context context, AttributeSet attrs,
			int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		initView(context);
	}

    /**
     * Each constructor calls this once, so layout, strings, listeners and animations are set up
     * the same way however the view is created.
     */
    private void initView(Context context) {
		inflate(context, R.layout.toolbar_setting_more, this);

		moreLayout = findViewById(R.id.layout_more);
		rotationText = (TextView) findViewById(R.id.textview_rotaion);
		autoSpeakView = findViewById(R.id.textview_auto_speak);
		autoSpeakTips = (TextView) findViewById(R.id.textview_auto_speak_tips);
		autoRefreshView = findViewById(R.id.textview_auto_refresh);

		verticalText = context.getResources().getString(
				R.string.more_setting_rotation_vertical);
		horizontalText = context.getResources().getString(
				R.string.more_setting_rotation_horizontal);
		lockText = context.getResources().getString(
				R.string.more_setting_rotation_lock);
		unlockText = context.getResources().getString(
				R.string.more_setting_rotation_unlock);

		downloadTips = context.getResources().getString(
				R.string.more_setting_plugin_download_tips);
		progressTips = context.getResources().getString(
				R.string.more_setting_plugin_progress_tips);
		progressTipsWithSize = context.getResources().getString(
				R.string.more_setting_plugin_progress_tips_2);

		autoSpeakView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Without a host, or when item 5001 fails PluginManager's checksum check, the tap
				// starts the download instead of entering auto speak.
				if (readActivity == null || !isPluginReady()) {
					startPluginDownload();
				} else {
					readActivity.enterAutoSpeek();
					readActivity.reloadContent();
				}
			}

		});

		autoRefreshView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				if (readActivity != null) {
					readActivity.enterAutoRefresh();
					readActivity.reloadContent();
				}
			}

		});

		// Slides in from one own height below its resting place over 150 ms; hideAnimation does
		// the reverse.
		showAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF,
				0.0f);
		showAnimation.setDuration(150);

		hideAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				1.0f);
		hideAnimation.setDuration(150);
		hideAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The swap happens only while the toolbar itself is visible; if it was hidden
				// before the animation ended, both panels stay as they are.
				if (getVisibility() == View.VISIBLE) {
					if (moreLayout.getVisibility() == View.VISIBLE) {
						// A null status brings the invalid-plugin toast, yet the download panel
						// still opens and setProgress shows the failure text in it.
						DownloadStatus status = PluginManager.getInstance()
								.getDownloadStatus(5001);
						if (status == null && readActivity != null) {
							readActivity.showToastRes(R.string.more_setting_plugin_invalid);
						}

						moreLayout.setVisibility(View.GONE);
						// The download panel is built lazily, the first time it is needed.
						if (pluginDownloadLayout == null) {
							initPluginDownloadView();
						}

						pluginDownloadLayout.setVisibility(View.VISIBLE);
						pluginDownloadLayout.startAnimation(showAnimation);
						setProgress(status);
					} else if (pluginDownloadLayout != null && pluginDownloadLayout
							.getVisibility() == View.VISIBLE) {
						pluginDownloadLayout.setVisibility(View.GONE);
						moreLayout.setVisibility(View.VISIBLE);
						moreLayout.startAnimation(showAnimation);

						// The tips line is hidden while isPluginDownloading holds. Otherwise it
						// shows the percentage, or the plain download prompt at 0%.
						if (readActivity != null && isPluginDownloading()) {
							autoSpeakTips.setVisibility(View.GONE);
						} else {
							int progress = getProgress();
							if (progress != 0) {
								autoSpeakTips.setText(
										ToolBarMoreSettingView.this.progressTips + progress + "%");
							} else {
								autoSpeakTips.setText(ToolBarMoreSettingView.this.downloadTips);
							}
						}
					}
				}
			}

		});

		grayColorSpan = new ForegroundColorSpan(getResources().getColor(
				R.color.gray));
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);

		// Each time the toolbar is shown it resets to the settings panel, hiding any download
		// panel left open. The tips line follows the same rule as after a panel swap.
		if (visibility == View.VISIBLE) {
			if (readActivity == null || !isPluginDownloading()) {
				int progress = getProgress();
				if (progress != 0) {
					autoSpeakTips.setText(progressTips + progress + "%");
				} else {
					autoSpeakTips.setText(downloadTips);
				}
				autoSpeakTips.setVisibility(View.VISIBLE);
			} else {
				autoSpeakTips.setVisibility(View.GONE);
			}
			moreLayout.setVisibility(View.VISIBLE);
			if (pluginDownloadLayout != null){
				pluginDownloadLayout.setVisibility(View.GONE);
			}
		}
	}

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registering on attach and unregistering on detach keeps the observer tied to the window.
        // The immediate update covers setting changes made while detached.
        getContext().getContentResolver().registerContentObserver(
                Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
                false, settingObserver);
        updateRotationText();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getContext().getContentResolver().unregisterContentObserver(settingObserver);
    }

    private void updateRotationText() {
		if (rotationText != null) {
			// With system auto-rotate on, the button toggles an in-app rotation lock; with it off,
			// it toggles portrait and landscape. The label names the state a tap switches to, so a
			// locked view reads unlockText. The click listener is replaced on each call so it
			// matches the current mode.
			if (ScreenUtils.isAutoRotateEnabled()) {
				if (ReadSettings.getInstance().isLockRotation()) {
					rotationText.setText(unlockText);
				} else {
					rotationText.setText(lockText);
				}
				rotationText.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						ReadSettings settings = ReadSettings.getInstance();
						boolean isLocked = settings.isLockRotation();
						settings.setLockRotation(!isLocked);
						// isLocked holds the value before the toggle, so false means the view is
						// now locked and the label offers unlock.
						if (!isLocked) {
							rotationText.setText(unlockText);
						} else {
							rotationText.setText(lockText);
						}

						if (readActivity != null) {
							readActivity.updateOrientation();
						}
					}
				});
			} else {
				if (ReadSettings.getInstance().isPortrait()) {
					rotationText.setText(horizontalText);
				} else {
					rotationText.setText(verticalText);
				}
				rotationText.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {

						ReadSettings settings = ReadSettings.getInstance();
						boolean isPortrait = settings.isPortrait();
						settings.setPortrait(!isPortrait);
						// isPortrait holds the old value, so true means the view has just left
						// portrait and the label offers vertical.
						if (isPortrait) {
							rotationText.setText(verticalText);
						} else {
							rotationText.setText(horizontalText);
						}

						if (readActivity != null) {
							readActivity.updateOrientation();
						}
					}
				});
			}
		}
	}

	/**
	 * Returns PluginManager's isFileIntact check for item 5001; callers treat true as a download
	 * in progress and hide the tips line.
	 */
	private boolean isPluginDownloading() {
		return PluginManager.getInstance().isFileIntact(5001);
	}

	private boolean isPluginReady() {
		return PluginManager.getInstance().isChecksumValid(5001);
	}

	/**
	 * One monitor is created and reused across repeated taps. The settings panel then slides out,
	 * and the end of hideAnimation swaps in the download panel.
	 */
	private void startPluginDownload() {
		if (progressListener == null) {
			progressListener = new DownloadListener2(5001);
		}
		PluginManager.getInstance().prepareDownload(5001, progressListener);
		if (moreLayout != null) {
			moreLayout.startAnimation(hideAnimation);
		}
	}

	private void cancelPluginDownload() {
		PluginManager.getInstance().cancelDownload(5001);
	}

	/**
	 * Percentage of item 5001 downloaded, or 0 when there is no status or the total is 0. The
	 * float math keeps bytesSoFar * 100 from overflowing; for example 512 of 2048 bytes gives 25.
	 */
	private int getProgress() {
		DownloadStatus status = PluginManager.getInstance().getDownloadStatus(
				5001);
		int progress = 0;
		if (status != null && status.totalSize != 0) {
			progress = (int) ((status.bytesSoFar * 100.0f) / status.totalSize);
		}
		return progress;
	}

	private void setProgress(DownloadStatus status) {
		// With no status, the label shows the failure text and the bar empties, while both panels
		// stay as they are.
		if (status == null) {
			if (downloadingText != null) {
				downloadingText.setText(getContext().getString(
						R.string.more_setting_plugin_download_fail));
			}
			if (downloadingProgress != null) {
				downloadingProgress.setProgress(0);
			}

			return;
		}

		// A bytesSoFar of -1 marks a failed download: the host shows a toast, then the download
		// panel slides out if it is on screen. If it is not on screen, the code falls through to
		// the label update below.
		if (status.bytesSoFar == -1) {
			if (readActivity != null) {
				readActivity.showToastRes(R.string.more_setting_plugin_download_fail);
			}
			if (getVisibility() == View.VISIBLE && pluginDownloadLayout != null
					&& pluginDownloadLayout.getVisibility() == View.VISIBLE) {
				pluginDownloadLayout.startAnimation(hideAnimation);
				return;
			}
		} else if(status.bytesSoFar == status.totalSize){
			if(readActivity!= null) {
				readActivity.showToastRes(R.string.more_setting_plugin_finish);
				if(getVisibility() == View.VISIBLE && pluginDownloadLayout != null
						&& pluginDownloadLayout.getVisibility() == View.VISIBLE) {
					pluginDownloadLayout.startAnimation(hideAnimation);
					return;
				}
			}
		}

		// The label is the size prefix, then the downloaded size, then "/" and the total. The span
		// starts at the recorded length, so only "/" and the formatted total are gray.
		if (downloadingText != null) {
			SpannableStringBuilder builder = new SpannableStringBuilder(
					progressTipsWithSize);
			builder.append(AppUtils.formatFileSize(status.bytesSoFar));

			int length = builder.length();
			builder.append("/");

			builder.append(AppUtils.formatFileSize(status.totalSize));
			builder.setSpan(grayColorSpan, length, builder.length(),
					Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
			downloadingText.setText(builder);
		}

		if (downloadingProgress != null) {
			// Uses the same percentage formula as getProgress; for example 3 of 4 bytes gives 75.
			downloadingProgress.setProgress((int) ((status.bytesSoFar * 100.0f)
					/ status.totalSize));
		}
	}

    /**
     * Reuses a download panel already present in the inflated layout, or else inflates one into
     * this view. The panel starts hidden until the hideAnimation end listener reveals it.
     */
    private void initPluginDownloadView(){
		pluginDownloadLayout = findViewById(R.id.layout_plugin_download);
		if (pluginDownloadLayout == null) {
			inflate(getContext(), R.layout.layout_plugin_downloading, this);
			pluginDownloadLayout = findViewById(R.id.layout_plugin_download);
		}
		exitView = findViewById(R.id.text_view_exit);
		downloadingText = (TextView) findViewById(R.id.text_view_downloading);
		downloadingProgress = (ProgressBar) findViewById(R.id.progress_bar_downloading);

		exitView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Exit cancels the download and reloads the content, but only when a host activity
				// is present.
				if (readActivity != null) {
					cancelPluginDownload();
					readActivity.reloadContent();
				}
			}

		});

		pluginDownloadLayout.setVisibility(View.GONE);
	}
}

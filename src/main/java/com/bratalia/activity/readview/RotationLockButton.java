/*
 * A single TextView becomes a button whose job depends on the system auto rotate setting. With
 * auto rotate on, it locks or unlocks rotation. With auto rotate off, it flips between portrait
 * and landscape. bind loads four label strings, sets the label and click action through
 * updateLabel, and registers a ContentObserver on the accelerometer rotation setting, so the
 * button changes mode whenever auto rotate is toggled. Each click writes the flipped flag to
 * ReadSettings, updates the label, and asks the activity to reapply its orientation. unbind must
 * be called to unregister the observer.
 */
package com.bratalia.activity.readview;

import android.database.ContentObserver;
import android.os.Handler;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.activity.BaseActivity;
import com.bratalia.net.ScreenUtils;
import com.bratalia.settings.ReadSettings;

public class RotationLockButton {

	private BaseActivity activity;
	private TextView textView;
	private String verticalLabel;
	private String horizontalLabel;
	private String lockLabel;
	private String unlockLabel;

	public RotationLockButton() {
	}

	public void bind(View view, BaseActivity activity) {
		this.textView = (TextView) view;
		this.activity = activity;
		verticalLabel = activity.getResources().getString(
				R.string.more_setting_rotation_vertical);
		horizontalLabel = activity.getResources().getString(
				R.string.more_setting_rotation_horizontal);
		lockLabel = activity.getResources().getString(
				R.string.more_setting_rotation_lock);
		unlockLabel = activity.getResources().getString(
				R.string.more_setting_rotation_unlock);

		// The labels must be loaded before this call, because updateLabel sets them as the button
		// text.
		updateLabel();

		activity.getContentResolver().registerContentObserver(
				Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION),
				false, rotationObserver);
	}

	public void unbind() {
		if (activity != null && rotationObserver != null) {
			activity.getContentResolver().unregisterContentObserver(
					rotationObserver);
		}
	}

	/**
	 * Rebuilds both the text and the click listener, so a change in auto rotate state also swaps
	 * which setting a click toggles.
	 */
	private void updateLabel() {
		if (textView != null) {
			if (ScreenUtils.isAutoRotateEnabled()) {
				if (ReadSettings.getInstance().isLockRotation()) {
					textView.setText(unlockLabel);
				} else {
					textView.setText(lockLabel);
				}
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final ReadSettings readSettings = ReadSettings.getInstance();
						boolean isLocked = readSettings.isLockRotation();
						readSettings.setLockRotation(!isLocked);
						// The label names the action the next click would take. For example, if
						// isLocked was false, rotation is now locked and the unlock label is
						// shown.
						if (!isLocked) {
							textView.setText(unlockLabel);
						} else {
							textView.setText(lockLabel);
						}
						if (activity != null) {
							activity.updateOrientation();
						}
					}
				});
			} else {
				if (ReadSettings.getInstance().isPortrait()) {
					textView.setText(horizontalLabel);
				} else {
					textView.setText(verticalLabel);
				}
				textView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final ReadSettings readSettings = ReadSettings.getInstance();
						boolean isPortrait = readSettings.isPortrait();
						readSettings.setPortrait(!isPortrait);
						// For example, if isPortrait was true the setting is now landscape, so the
						// label offers the vertical option.
						if (isPortrait) {
							textView.setText(verticalLabel);
						} else {
							textView.setText(horizontalLabel);
						}
						if (activity != null) {
							activity.updateOrientation();
						}
					}
				});
			}
		}
	}

	/**
	 * Calls updateLabel on each change of the auto rotate setting, which rewrites both the label
	 * and the click action.
	 */
	private ContentObserver rotationObserver = new ContentObserver(new Handler()) {
		@Override
		public void onChange(boolean selfChange) {
			updateLabel();
		}
	};
}

/*
 * Runs a four-digit PIN keypad in a dialog and leaves storage of the PIN to a subclass through
 * hasPassword, checkPassword and savePassword. showDialog picks the mode: with no stored PIN the
 * user types it twice and it is saved only if both entries match; otherwise a single entry is
 * checked. Digit clicks go to handleDigit, which builds firstPin or confirmPin with pressCount as
 * the next position from 0 to 3, while the touch listener draws an asterisk in slot pressCount
 * when a key is released. Outcomes reach PasswordCallback or a toast, and resetInput returns entry
 * to its start.
 */
package com.bratalia.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bratalia.R;
import com.bratalia.dialog.ActivityDialog;
import com.utils.DebugUtils;

public abstract class PasswordDialog {
	public interface PasswordCallback {
		public void onSuccess();

		public void onCancel();
	}

	private Dialog dialog = null;
	TextView quitView = null;
	TextView clearView = null;
	TextView titleView = null;
	Context context = null;
	/**
	 * Ordered so that each index equals the digit on its button; handleDigit reads the digit from
	 * that index.
	 */
	private int[] buttonIds = { R.id.btn_password_0, R.id.btn_password_1,
			R.id.btn_password_2, R.id.btn_password_3, R.id.btn_password_4,
			R.id.btn_password_5, R.id.btn_password_6, R.id.btn_password_7,
			R.id.btn_password_8, R.id.btn_password_9 };
	final int digitCount = 10;

	private int[] textIds = { R.id.tv_num_1, R.id.tv_num_2, R.id.tv_num_3,
			R.id.tv_num_4 };

	final int pinLength = 4;
	StringBuilder firstPin = null;
	StringBuilder confirmPin = null;
	boolean firstSetup = false;
	boolean confirming = false;
	/**
	 * Position of the next digit, 0 to 3; reset to 0 after each fourth digit.
	 */
	int pressCount = 0;
	KeyClickListener clickListener = null;
	KeyTouchListener touchListener = null;
	PasswordCallback callback = null;
	TextView[] pinViews;
	Button[] digitButtons;
	boolean keyPressed = false;
	int downX = 0;
	int downY = 0;

	public PasswordDialog(Context context) {
		this.context = context;
		dialog = new ActivityDialog(context, R.style.OperatorBookDialog);
		dialog.setContentView(R.layout.dialog_password);
		Window window = dialog.getWindow();

		// 获取密码框
		pinViews = new TextView[pinLength];
		for (int i = 0; i < pinLength; i++) {
			pinViews[i] = (TextView) window.findViewById(textIds[i]);
		}

		clickListener = new KeyClickListener();
		touchListener = new KeyTouchListener();

		quitView = (TextView) window.findViewById(R.id.btn_password_quit);
		clearView = (TextView) window.findViewById(R.id.btn_password_clear);
		quitView.setOnClickListener(clickListener);
		clearView.setOnClickListener(clickListener);

		digitButtons = new Button[digitCount];
		for (int i = 0; i < digitCount; i++) {
			digitButtons[i] = (Button) window.findViewById(buttonIds[i]);
			digitButtons[i].setOnClickListener(clickListener);
			digitButtons[i].setOnTouchListener(touchListener);
		}

		titleView = (TextView) window
				.findViewById(R.id.text_dialog_password_title);

	}

	public void showDialog() {
		// Reset runs before firstSetup is recomputed, and the title is set afterwards, so text
		// left from the previous mode is replaced.
		resetInput();

		if (!hasPassword()) {
			firstSetup = true;
			titleView.setText(context
					.getString(R.string.password_window_first_set_hint));
		} else {
			firstSetup = false;
			titleView.setText(context
					.getString(R.string.password_window_login_hint));
		}
		dialog.show();
	}

	public void hideDialog() {
		dialog.hide();
	}

	public void setCallback(PasswordCallback callback) {
		this.callback = callback;
	}

	private void resetInput() {
		confirming = false;
		pressCount = 0;
		// In setup mode the title goes back to the first-entry hint, so after a mismatch the user
		// starts over with the first PIN.
		if (firstSetup) {
			titleView.setText(context
					.getString(R.string.password_window_first_set_hint));
		}
		if (firstPin != null) {
			firstPin.delete(0, firstPin.length());
		}
		if (confirmPin != null) {
			confirmPin.delete(0, confirmPin.length());
		}

		for (int i = 0; i < pinLength; i++) {
			pinViews[i].setText("");
		}
	}

	private class KeyClickListener implements View.OnClickListener {
		public KeyClickListener() {
		}

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			// 数字键
			case R.id.btn_password_1:
			case R.id.btn_password_2:
			case R.id.btn_password_3:
			case R.id.btn_password_4:
			case R.id.btn_password_5:
			case R.id.btn_password_6:
			case R.id.btn_password_7:
			case R.id.btn_password_8:
			case R.id.btn_password_9:
			case R.id.btn_password_0:
				handleDigit(v.getId());
				keyPressed = true;
				break;

			case R.id.btn_password_quit:
				hideDialog();
				if (callback != null) {
					callback.onCancel();
				}
				break;
			case R.id.btn_password_clear:
				resetInput();
				break;
			}
		}
	}

	private class KeyTouchListener implements View.OnTouchListener {
		public KeyTouchListener() {
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				DebugUtils.Logger.debug("debug", "down");
				keyPressed = false;
				downX = (int) event.getX();
				downY = (int) event.getY();
				break;
			case MotionEvent.ACTION_UP:
				int eventX = (int) event.getX();
				int eventY = (int) event.getY();
				// A release within 50 pixels of the press on both axes draws the asterisk: down at
				// (10, 10) and up at (40, 55) differ by 30 and 45, so it draws; up at (70, 10)
				// differs by 60 and does not. This runs before the click, so pressCount still
				// names the slot of the digit being typed.
				if (Math.abs(eventX - downX) < 50
						&& Math.abs(eventY - downY) < 50) {
					pinViews[pressCount].setText("*");
				}
				DebugUtils.Logger.debug("debug", "up");
				break;
			case MotionEvent.ACTION_MOVE:
				DebugUtils.Logger.debug("debug", "move");
				break;
			case MotionEvent.ACTION_OUTSIDE:
				DebugUtils.Logger.debug("debug", "outside");
				break;
			case MotionEvent.ACTION_CANCEL:
				DebugUtils.Logger.debug("debug", "cancel");
				break;
			default:
				DebugUtils.Logger.debug("debug", "other:" + event.getAction());
			}
			// Returning false lets the button go on to deliver its click to KeyClickListener.
			return false;
		}
	}

	private void handleDigit(int id) {
		// 获取是几号键
		int digit = 0;
		// Looks the id up in buttonIds; the index is the digit, e.g. btn_password_7 sits at index
		// 7.
		for (int m = 0; m < digitCount; m++) {
			if (id == buttonIds[m]) {
				digit = m;
				break;
			}
		}
		DebugUtils.Logger.debug("debug", "press_num:" + pressCount);

		if (firstSetup) { // First password setup
			if (!confirming) {
				switch (pressCount) {
				case 0:
					firstPin = new StringBuilder();
					firstPin.append(digit);
					pressCount++;
					break;
				case 1:
					firstPin.append(digit);
					pressCount++;
					break;
				case 2:
					firstPin.append(digit);
					pressCount++;
					break;
				case 3:
					firstPin.append(digit);
					// After the fourth digit the slots clear and the same counter restarts for the
					// confirming entry.
					pressCount = 0;
					confirming = true;
					titleView.setText(context
							.getString(R.string.password_window_second_set_hint));
					for (int i = 0; i < pinLength; i++) {
						pinViews[i].setText("");
					}
					break;
				}
			} else {
				switch (pressCount) {
				case 0:
					confirmPin = new StringBuilder();
					confirmPin.append(digit);
					pressCount++;
					break;
				case 1:
					confirmPin.append(digit);
					pressCount++;
					break;
				case 2:
					confirmPin.append(digit);
					pressCount++;
					break;
				case 3:
					confirmPin.append(digit);
					pressCount = 0;
					confirming = false;

					// Example: 1234 then 1234 saves and succeeds; 1234 then 1243 resets to the
					// first entry and shows the mismatch toast.
					if (confirmPin.toString().equals(firstPin.toString())) {
						savePassword(confirmPin.toString());
						if (callback != null) {
							callback.onSuccess();
						}
						hideDialog();
					} else// 输入不一致
					{
						resetInput();
						Toast.makeText(
								context,
								context.getString(R.string.password_window_second_error_hint),
								Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}
		} else {// 已存在密码
			switch (pressCount) {
			case 0:
				firstPin = new StringBuilder();
				firstPin.append(digit);
				pressCount++;
				break;
			case 1:
				firstPin.append(digit);
				pressCount++;
				break;
			case 2:
				firstPin.append(digit);
				pressCount++;
				break;
			case 3:
				firstPin.append(digit);
				pressCount = 0;
				// The four typed digits go to the subclass for comparison; on failure the entry is
				// cleared for another try.
				if (checkPassword(firstPin.toString())) {
					if (callback != null) {
						callback.onSuccess();
					}
					hideDialog();
				} else// 输入与存储的密码不一致
				{
					Toast.makeText(
							context,
							context.getString(R.string.password_window_login_fail_hint),
							Toast.LENGTH_SHORT).show();
					resetInput();
				}
				break;
			}
		}
	}

	// /////////////// Callbacks implemented by extended class
	protected abstract boolean hasPassword();

	/**
	 * Receives the four digits as a string, e.g. "0427"; leading zeros are kept since digits are
	 * appended as text.
	 */
	protected abstract boolean checkPassword(String confirmed);

	/**
	 * Called with the entry that matched its repeat, before onSuccess and hideDialog.
	 */
	protected abstract void savePassword(String confirmed);
}

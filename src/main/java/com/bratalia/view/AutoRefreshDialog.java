/*
 * Shows a full-width popup at the bottom of the screen that lets the reader lower or raise the
 * automatic refresh speed and leave that mode. Each tap reads the speed from the ReadSettings
 * singleton and writes it back, keeping it between 1 and 20. The label is rebuilt as the prefix
 * string followed by the number. The listener set through setListener is told when the dialog is
 * shown, when it stops and when exit is tapped.
 */
package com.bratalia.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.settings.ReadSettings;

public class AutoRefreshDialog extends Dialog {

	private TextView speedText;

	private String speedPrefix;

	public interface AutoRefreshListener {
		void onDialogStopped();

		void onDialogShown();

		void onExitClicked();
	}

	private AutoRefreshListener listener = null;

	public AutoRefreshDialog(Context context) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_auto_refresh);

		Window window = getWindow();
		WindowManager.LayoutParams attribute = window.getAttributes();
		attribute.width = ViewGroup.LayoutParams.MATCH_PARENT;
		attribute.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		attribute.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
		// Applying the changed attributes pins the window to the bottom edge at full width and
		// wrapped height.
		onWindowAttributesChanged(attribute);
		window.setBackgroundDrawableResource(R.color.transparent);
		window.setWindowAnimations(R.style.BottomPopupAnimation);
		setCanceledOnTouchOutside(true);

		speedPrefix = context.getString(R.string.auto_refresh_speed);

		speedText = (TextView) findViewById(R.id.text_view_speed);

		findViewById(R.id.text_view_decelerate).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						int speed = ReadSettings.getInstance().getRefreshSpeed();
						// Lower bound of 1: at speed 1 the tap does nothing, so the stored value
						// never drops below 1.
						if (speed > 1) {
							ReadSettings.getInstance().setRefreshSpeed(speed - 1);
							AutoRefreshDialog.this.speedText
									.setText(speedPrefix + (speed - 1));
						}
					}

				});

		findViewById(R.id.text_view_accelerate).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						int speed = ReadSettings.getInstance().getRefreshSpeed();
						// Upper bound of 20: for example 19 becomes 20, and a further tap leaves
						// it at 20.
						if (speed < 20) {
							ReadSettings.getInstance().setRefreshSpeed(speed + 1);
							AutoRefreshDialog.this.speedText
									.setText(speedPrefix + (speed + 1));
						}
					}

				});

		findViewById(R.id.text_view_exit).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The host hears about exit before dismiss runs, so its handler runs ahead
						// of onStop and onDialogStopped.
						listener.onExitClicked();
						dismiss();
					}

				});
	}

	public void setListener(AutoRefreshListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onStop() {
		if (listener != null) {
			listener.onDialogStopped();
		}
	}

	@Override
	public void show() {
		// A repeated show while the dialog is visible is ignored, so onDialogShown fires once per
		// appearance. The label is re-read from settings because the speed may have changed since
		// the last showing.
		if (!isShowing()) {
			super.show();

			if (speedText != null) {
				speedText.setText(speedPrefix
						+ ReadSettings.getInstance().getRefreshSpeed());
			}

			if (listener != null) {
				listener.onDialogShown();
			}
		}
	}

}

/*
 * Builds in code a full-screen page with an icon, a message, a refresh button and a hidden back
 * button at the top left, and starts out hidden with GONE. showError attaches the page to the
 * activity's content view at full size on first use, raises it above its siblings and shows it.
 * hideError only hides it, so the view stays attached and is reused. Callers supply the refresh
 * and back actions through listeners.
 */
package com.bratalia.widget;

import android.app.Activity;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratalia.R;
import com.utils.AppUtils;

/**
 * Full-screen error page laid over the content of an activity: a message, a refresh button and an
 * optional back button. It adds itself to the activity when first shown.
 */
public class ErrorView extends FrameLayout {
	/**
	 * Kept so showError can find the content view to attach to.
	 */
	private final Activity activity;
	private final TextView messageView;
	private final Button refreshButton;
	private final ImageButton backButton;

	public ErrorView(Activity activity) {
		super(activity);
		this.activity = activity;
		setBackgroundColor(getResources().getColor(R.color.bg_gray_white));
		// Touches stop here, so the page under the error cannot be used.
		setClickable(true);
		setVisibility(GONE);

		LinearLayout center = new LinearLayout(activity);
		center.setOrientation(LinearLayout.VERTICAL);
		center.setGravity(Gravity.CENTER_HORIZONTAL);

		ImageView icon = new ImageView(activity);
		icon.setImageResource(R.drawable.ic_load_error);
		center.addView(icon, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		messageView = new TextView(activity);
		messageView.setTextColor(getResources().getColor(R.color.gray));
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		messageView.setGravity(Gravity.CENTER);
		messageView.setText(R.string.network_error_and_refresh);
		LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textParams.topMargin = AppUtils.dpToPx(15.0f);
		center.addView(messageView, textParams);

		refreshButton = new Button(activity);
		refreshButton.setText(R.string.refresh);
		refreshButton.setBackgroundResource(R.drawable.button);
		LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(AppUtils.dpToPx(120.0f), AppUtils.dpToPx(40.0f));
		buttonParams.topMargin = AppUtils.dpToPx(20.0f);
		center.addView(refreshButton, buttonParams);

		addView(center, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

		backButton = new ImageButton(activity);
		backButton.setImageResource(R.drawable.ic_actionbar_back);
		backButton.setBackgroundColor(Color.TRANSPARENT);
		// The back button starts hidden; setBackButtonVisibility shows it.
		backButton.setVisibility(GONE);
		// Added after the centred column, so it is drawn over the column where the two overlap.
		addView(backButton, new LayoutParams(AppUtils.dpToPx(48.0f), AppUtils.dpToPx(48.0f), Gravity.TOP | Gravity.LEFT));
	}

	public void setText(String text) {
		messageView.setText(text);
	}

	public void setRefreshButtonListener(View.OnClickListener listener) {
		refreshButton.setOnClickListener(listener);
	}

	public void setBackButtonVisibility(boolean visible) {
		backButton.setVisibility(visible ? VISIBLE : GONE);
	}

	public void setBackButtonLisntener(View.OnClickListener listener) {
		backButton.setOnClickListener(listener);
	}

	public void showError() {
		// The first show attaches the page; if the activity has no content view yet, the call
		// returns and nothing is shown.
		if (getParent() == null) {
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			if (content == null) {
				return;
			}
			// MATCH_PARENT in both directions, so the page covers the whole content area.
			content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// Keeps the page above views added to the content after it.
		bringToFront();
		setVisibility(VISIBLE);
	}

	public void hideError() {
		// The page is only hidden, not removed, so the next showError skips attaching.
		setVisibility(GONE);
	}
}

/*
 * Builds an overlay page in code: a centred message above a list of action rows. The page is added
 * to the activity's content view on the first setText and is otherwise switched between VISIBLE
 * and GONE. Each row carries its action code as its tag; onClick copies that tag to this view and
 * calls performClick, so one OnClickListener on the page gets every choice and reads it with
 * getTag. applyColors repaints the background, the message and the row text for day or night mode
 * after each rebuild.
 */
package com.bratalia.widget;

import android.app.Activity;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratalia.R;
import com.utils.AppUtils;

/**
 * Error page of the web reader, laid over the activity content between its toolbars. It shows a
 * message and one row per action; a tap on a row puts the action code in this view's tag and
 * then calls its OnClickListener.
 */
public class ErrorPageView extends FrameLayout implements View.OnClickListener {

	/**
	 * One row of the page: code is reported through the page's tag on a tap, and nameRes and
	 * infoRes are string resources for the row's two lines.
	 */
	public static class ErrorAction {
		public final int code;
		public final int nameRes;
		public final int infoRes;

		public ErrorAction(int code, int nameRes, int infoRes) {
			this.code = code;
			this.nameRes = nameRes;
			this.infoRes = infoRes;
		}
	}

	private final Activity activity;
	private final LinearLayout body;
	private final TextView messageView;
	private final LinearLayout actionsLayout;
	private boolean nightMode = false;

	public ErrorPageView(Activity activity) {
		super(activity);
		this.activity = activity;
		// Clickable, so touches on the visible page stop here instead of reaching views beneath
		// it.
		setClickable(true);
		setVisibility(GONE);

		body = new LinearLayout(activity);
		body.setOrientation(LinearLayout.VERTICAL);
		body.setGravity(Gravity.CENTER_HORIZONTAL);
		int padding = AppUtils.dpToPx(20.0f);
		body.setPadding(padding, padding, padding, padding);

		messageView = new TextView(activity);
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		messageView.setGravity(Gravity.CENTER);
		body.addView(messageView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

		actionsLayout = new LinearLayout(activity);
		actionsLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams actionsParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		actionsParams.topMargin = padding;
		body.addView(actionsLayout, actionsParams);

		addView(body, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		applyColors();
	}

	/**
	 * One row per non-null action, in order. The mode only names which set the caller picked.
	 */
	public void setActions(ErrorAction[] actions, int mode) {
		// Old rows are removed first, so a null array, or one holding only nulls, leaves the list
		// empty.
		actionsLayout.removeAllViews();
		if (actions == null) {
			return;
		}
		for (ErrorAction action : actions) {
			if (action == null) {
				continue;
			}
			LinearLayout row = new LinearLayout(getContext());
			row.setOrientation(LinearLayout.VERTICAL);
			row.setBackgroundResource(R.drawable.clickable);
			int padding = AppUtils.dpToPx(10.0f);
			row.setPadding(padding, padding, padding, padding);
			row.setTag(action.code);
			row.setOnClickListener(this);

			TextView name = new TextView(getContext());
			name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			name.setText(action.nameRes);
			row.addView(name);
			TextView info = new TextView(getContext());
			info.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			info.setText(action.infoRes);
			row.addView(info);
			actionsLayout.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		// New rows are created with default text colours, so they are repainted here to match the
		// current mode.
		applyColors();
	}

	@Override
	public void onClick(View row) {
		// The tag must be set before performClick, because the page's listener reads the chosen
		// code from getTag.
		setTag(row.getTag());
		performClick();
	}

	public void setNightMode(boolean night) {
		nightMode = night;
		applyColors();
	}

	private void applyColors() {
		int background = getResources().getColor(nightMode ? R.color.ui_black : R.color.bg_gray_white);
		int text = getResources().getColor(nightMode ? R.color.gray : R.color.normal_text_color);
		setBackgroundColor(background);
		messageView.setTextColor(text);
		// The casts rely on every child being a row LinearLayout that holds only TextViews, as
		// setActions builds them.
		for (int i = 0; i < actionsLayout.getChildCount(); i++) {
			ViewGroup row = (ViewGroup) actionsLayout.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				((TextView) row.getChildAt(j)).setTextColor(text);
			}
		}
	}

	/**
	 * Shows the page with the given message.
	 */
	public void setText(int resId) {
		messageView.setText(resId);
		// The first show adds the page to the activity's content view; if that view is missing,
		// nothing is shown. Later calls reuse the existing parent.
		if (getParent() == null) {
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			if (content == null) {
				return;
			}
			content.addView(this);
		}
		bringToFront();
		setVisibility(VISIBLE);
	}

	public void setHeight(int height) {
		ViewGroup.LayoutParams params = getLayoutParams();
		// Before it is attached the page has no params, so full-width ones are made; once
		// attached, only the height of the existing params changes.
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
		} else {
			params.height = height;
		}
		setLayoutParams(params);
	}

	/**
	 * Keeps the page between a top and a bottom bar of these heights.
	 */
	public void setBarHeights(int top, int bottom) {
		// FrameLayout places children inside its padding, so the centred body is centred in the
		// space between the bars rather than on the whole screen.
		setPadding(getPaddingLeft(), top, getPaddingRight(), bottom);
	}

	public void hide() {
		setVisibility(GONE);
	}

	/**
	 * Back to the state after creation: hidden, no message, no action chosen.
	 */
	public void reset() {
		messageView.setText(null);
		// Clears the last chosen code so a later getTag does not report an old action.
		setTag(null);
		hide();
	}
}

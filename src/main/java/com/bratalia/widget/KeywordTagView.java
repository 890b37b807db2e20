package com.bratalia.widget;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratalia.R;
import com.utils.AppUtils;

/**
 * One keyword of a search shown as a tag with a close mark. A tap on the mark runs the close
 * listener; a tap elsewhere runs the view's own click listener.
 */
public class KeywordTagView extends LinearLayout {
	private final TextView textView;
	private final ImageView closeView;

	public KeywordTagView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);
		setBackgroundResource(R.drawable.background_border_gray);
		int padding = AppUtils.dpToPx(6.0f);
		setPadding(padding * 2, padding, padding, padding);

		textView = new TextView(context);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		textView.setTextColor(getResources().getColor(R.color.normal_text_color));
		textView.setSingleLine(true);
		addView(textView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		closeView = new ImageView(context);
		closeView.setImageResource(R.drawable.ic_tag_close);
		closeView.setPadding(padding, 0, 0, 0);
		addView(closeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

		// Callers copy these params when adding the tag to their row.
		setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	}

	public void setText(CharSequence text) {
		textView.setText(text);
	}

	public void setOnCloseListener(View.OnClickListener listener) {
		closeView.setOnClickListener(listener);
	}
}

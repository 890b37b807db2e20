/*
 * Builds a horizontal title bar in code: a back button, a title that takes the leftover width, and
 * a right-hand group. The group holds a text button, an image button and a "more" button with a
 * dot, each hidden until its setter runs. The constructor reads the title from the layout's
 * android:text attribute, else from the hosting activity's title, and always wires the back button
 * to finish that activity. addImageButton puts extra image buttons at the start of the right
 * group, so they sit left of the fixed ones.
 */
package com.bratalia.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratalia.R;
import com.utils.AppUtils;

/**
 * Title bar of the secondary screens: a back button that closes the screen, the title, and on the
 * right an image button, a "more" button with a dot, a text button and any added image buttons.
 * The title is android:text from the layout, else the title of the activity.
 */
public class SimpleActionBar extends LinearLayout {
	/**
	 * Namespace of the framework attributes, used to read android:text from the layout attributes.
	 */
	private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

	private ImageButton backButton;
	private TextView titleView;
	private LinearLayout rightLayout;
	private ImageButton imageButton;
	private FrameLayout moreButton;
	private ImageView moreDot;
	private TextView rightButton;

	public SimpleActionBar(Context context) {
		this(context, null);
	}

	public SimpleActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER_VERTICAL);

		backButton = newImageButton(R.drawable.ic_actionbar_back);
		// Fixed ids from the app's resources, so the back button and the title can be found with
		// findViewById.
		backButton.setId(R.id.actionbar_imagebutton_left);
		addView(backButton, new LayoutParams(AppUtils.dpToPx(48.0f), LayoutParams.MATCH_PARENT));

		titleView = new TextView(context);
		titleView.setId(R.id.actionbar_content);
		titleView.setTextColor(Color.WHITE);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		titleView.setSingleLine(true);
		titleView.setEllipsize(TextUtils.TruncateAt.END);
		titleView.setGravity(Gravity.CENTER_VERTICAL);
		// Width 0 with weight 1 gives the title whatever the back button and the right group
		// leave, and a long title ends in an ellipsis.
		addView(titleView, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));

		rightLayout = new LinearLayout(context);
		rightLayout.setOrientation(HORIZONTAL);
		rightLayout.setGravity(Gravity.CENTER_VERTICAL);
		addView(rightLayout, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		rightButton = new TextView(context);
		rightButton.setTextColor(Color.WHITE);
		rightButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		rightButton.setGravity(Gravity.CENTER);
		rightButton.setPadding(AppUtils.dpToPx(12.0f), 0, AppUtils.dpToPx(12.0f), 0);
		rightButton.setVisibility(GONE);
		rightLayout.addView(rightButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

		// Resource 0 creates the button with no image; setImageBtnResource supplies one and shows
		// the button.
		imageButton = newImageButton(0);
		imageButton.setVisibility(GONE);
		rightLayout.addView(imageButton, new LayoutParams(AppUtils.dpToPx(48.0f), LayoutParams.MATCH_PARENT));

		moreButton = new FrameLayout(context);
		moreButton.setBackgroundResource(R.drawable.clickable);
		ImageView moreIcon = new ImageView(context);
		moreIcon.setImageResource(R.drawable.ic_actionbar_more);
		moreIcon.setScaleType(ImageView.ScaleType.CENTER);
		moreButton.addView(moreIcon, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		moreDot = new ImageView(context);
		moreDot.setImageResource(R.drawable.point_indicator);
		moreDot.setVisibility(GONE);
		FrameLayout.LayoutParams dotParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
		// The margins put the dot 10 dp from the top and right edges of the 48 dp more button.
		dotParams.setMargins(0, AppUtils.dpToPx(10.0f), AppUtils.dpToPx(10.0f), 0);
		moreButton.addView(moreDot, dotParams);
		moreButton.setVisibility(GONE);
		rightLayout.addView(moreButton, new LayoutParams(AppUtils.dpToPx(48.0f), LayoutParams.MATCH_PARENT));

		CharSequence title = null;
		if (attrs != null) {
			// A resource reference is resolved through the context, a literal value is read as a
			// string, and a missing attribute leaves null.
			int textRes = attrs.getAttributeResourceValue(ANDROID_NS, "text", 0);
			title = textRes != 0 ? context.getText(textRes) : attrs.getAttributeValue(ANDROID_NS, "text");
		}
		Activity activity = getActivity();
		// The activity title is used only when the layout gave no text.
		if (title == null && activity != null) {
			title = activity.getTitle();
		}
		titleView.setText(title);

		setupBackButton();
	}

	private ImageButton newImageButton(int resId) {
		ImageButton button = new ImageButton(getContext());
		button.setBackgroundResource(R.drawable.clickable);
		button.setScaleType(ImageView.ScaleType.CENTER);
		if (resId != 0) {
			button.setImageResource(resId);
		}
		return button;
	}

	private Activity getActivity() {
		Context context = getContext();
		// Walks wrapper contexts down to an Activity, because the view's context may wrap one; it
		// returns null when no Activity is found.
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity) context;
			}
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	/**
	 * Shows the back button; it closes the activity that holds the bar.
	 */
	public void setupBackButton() {
		backButton.setVisibility(VISIBLE);
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The activity is looked up at tap time; without one, the tap does nothing.
				Activity activity = getActivity();
				if (activity != null) {
					activity.finish();
				}
			}
		});
	}

	public void setText(CharSequence text) {
		titleView.setText(text);
	}

	public void setImageBtnResource(int resId) {
		imageButton.setImageResource(resId);
		imageButton.setVisibility(VISIBLE);
	}

	public void setImageBtnOnClickListener(OnClickListener listener) {
		imageButton.setOnClickListener(listener);
	}

	/**
	 * Takes the image button away until setImageBtnResource shows it again.
	 */
	public void hideImageBtn() {
		imageButton.setVisibility(GONE);
		// The listener is cleared as well, so the hidden button no longer holds the old callback.
		imageButton.setOnClickListener(null);
	}

	/**
	 * Adds one more image button on the right, before the fixed ones.
	 */
	public void addImageButton(int resId, OnClickListener listener) {
		ImageButton button = newImageButton(resId);
		button.setOnClickListener(listener);
		// Index 0 puts each new button first, so the most recently added one sits furthest left.
		rightLayout.addView(button, 0, new LayoutParams(AppUtils.dpToPx(48.0f), LayoutParams.MATCH_PARENT));
	}

	public void setMoreBtnOnClickListener(OnClickListener listener) {
		moreButton.setOnClickListener(listener);
		// A null listener hides the more button again; any other listener shows it.
		moreButton.setVisibility(listener != null ? VISIBLE : GONE);
	}

	public void setMoreBtnDotVisible(boolean visible) {
		moreDot.setVisibility(visible ? VISIBLE : GONE);
	}

	public View getActionBarMoreBtn() {
		return moreButton;
	}

	public void setRightButton(String text, OnClickListener listener) {
		rightButton.setText(text);
		rightButton.setOnClickListener(listener);
		// Shows the text button, which starts hidden.
		rightButton.setVisibility(VISIBLE);
	}
}

/*
 * Shows a TextView that, when its text runs past maxLines lines, is cut to that many lines, with a
 * toggle view or button that animates it open and shut. setText marks the layout for a fresh
 * measure. That pass measures the text without a line limit, records its full height, restores the
 * limit when the expanded flag is set, reveals the toggle and saves the short height. Each click
 * flips the flag and animates this layout's height between the short and full heights while fading
 * the text in, and children get no touches until the animation ends.
 */
package com.bratalia.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratalia.R;

/**
 * TextView that, when contents are too long, cuts them off and shows a button
 * that expands them when touched.
 */
public class ExpandableTextView extends LinearLayout implements View.OnClickListener {
	/**
	 * The content TextView.
	 */
	protected TextView contentText;
	/**
	 * The button, if using, or the clickable view.
	 */
	protected View expandCollapseView;
	protected ImageButton expandCollapseButton;
	private int maxLines;
	/**
	 * While true, onMeasure applies maxLines, and a click animates back to collapsedHeight.
	 */
	private boolean expanded = true;
	private Drawable expandDrawable;
	private Drawable collapseDrawable;
	private int animationDuration;
	private float fadeThreshold;
	/**
	 * Height of this layout minus the TextView's, read after the short layout, so the text is
	 * capped at the animated height minus its surroundings.
	 */
	private int heightOffset;
	private boolean animating;

	private SparseBooleanArray expandedStates;
	private OnStateChangeListener stateChangeListener;
	
	private int position;
	/**
	 * False at first, so heights are only computed after setText has been called.
	 */
	private boolean needsMeasure;

	private int collapsedHeight;
	/**
	 * Pixel height of every line of the text plus compound padding, from measureTextHeight.
	 */
	private int fullHeight;

	/**
	 * Interface definition for a callback to be invoked when the state of an
	 * ExpandableTextView is changed
	 */
	public interface OnStateChangeListener {

		/**
		 * @param isCollapsed True if the TextView is collapsed
		 */
		void onExpandStateChanged(boolean isCollapsed);
	}

	public ExpandableTextView(Context context) {
		super(context);
	}

	public ExpandableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// In the layout editor preview the attributes are skipped, which leaves maxLines and the
		// other fields at zero or null.
		if (!isInEditMode()) {
			readAttributes(attrs);
		}
	}

	@TargetApi(11)
	public ExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

	@Override
	public void onClick(View view) {
		// Clicks count only while the toggles are visible; onMeasure leaves them hidden for text
		// within maxLines.
		if ( (expandCollapseButton == null) || (expandCollapseButton.getVisibility() == View.VISIBLE) ) {
			if ( (expandCollapseView == null) || (expandCollapseView.getVisibility() == View.VISIBLE) ) {
				expanded = !expanded;
				if (expandCollapseButton != null) {
					expandCollapseButton.setImageDrawable(expanded ? expandDrawable : collapseDrawable);
				}

				if (expandedStates != null) {
					expandedStates.put(position, expanded);
				}

				animating = true;

				Animation expandAnimation;
				if (expanded) {
					// Closing returns to the height saved by onMeasure.
					expandAnimation = new ExpandAnimation(this, getHeight(), collapsedHeight);
				} else {
					// Opening adds the hidden text: a layout of 200 with a 160 px TextView and a
					// fullHeight of 400 targets 440.
					expandAnimation = new ExpandAnimation(this, getHeight(), getHeight() + fullHeight - contentText.getHeight());
				}
				if (stateChangeListener != null) {
					stateChangeListener.onExpandStateChanged(expanded);
				}

				expandAnimation.setFillAfter(true);
				expandAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						setViewAlpha(contentText, fadeThreshold);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Touches reach children again once this flag drops.
						clearAnimation();
						animating = false;
					}
				});
				// Any running toggle animation is dropped, so the new one starts from the current
				// height.
				clearAnimation();
				startAnimation(expandAnimation);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Intercepting mid-animation keeps the toggle from being clicked again before the height
		// settles.
		if (animating) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Interpolates this layout's height, caps the TextView at that height minus heightOffset, and
	 * fades the text from fadeThreshold up to full opacity.
	 */
	protected class ExpandAnimation extends Animation {

		private final int startHeight;
		private final int endHeight;
		private final View target;

		public ExpandAnimation(View target, int startHeight, int endHeight) {
			this.target = target;
			this.startHeight = startHeight;
			this.endHeight = endHeight;
			setDuration(animationDuration);
		}

		@Override
		protected void applyTransformation(float value, Transformation transform) {
			// Example: going from 200 to 440 at value 0.25 gives a height of 260, and with a
			// threshold of 0.7 the alpha is 0.775.
			int newHeight = (int) (startHeight + (endHeight - startHeight) * value);

			contentText.setMaxHeight(newHeight - heightOffset);

			// A threshold of exactly 1 means no fade is applied.
			if (Float.compare(fadeThreshold, 1.0f) != 0) {
				setViewAlpha(contentText, fadeThreshold + (1.0f - fadeThreshold) * value);
			}

			// The fixed layout height is what resizes the view; setText puts back WRAP_CONTENT.
			target.getLayoutParams().height = newHeight;
			target.requestLayout();
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
		}

		@Override
		public boolean willChangeBounds() {
			return true;
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initViews();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Later passes measure normally, so the animated height and the line cap stay as they are.
		if (!needsMeasure || (getVisibility() == GONE)) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		needsMeasure = false;

		// The limit is lifted so this pass finds the real line count.
		contentText.setMaxLines(Integer.MAX_VALUE);

		if (expandCollapseView != null) {
			expandCollapseView.setVisibility(GONE);
		}

		if (expandCollapseButton != null) {
			expandCollapseButton.setVisibility(GONE);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Text within maxLines needs no toggle, so the toggles stay hidden and no heights are
		// stored.
		if (contentText.getLineCount() <= maxLines) {
			return;
		}

		// Called after super.onMeasure, once the TextView has laid out its text.
		fullHeight = measureTextHeight(contentText);

		if (expanded) {
			contentText.setMaxLines(maxLines);
		}

		if (expandCollapseButton != null) {
			expandCollapseButton.setVisibility(VISIBLE);
		}

		if (expandCollapseView != null) {
			expandCollapseView.setVisibility(VISIBLE);
		}

		// Measures again to include the line limit and the visible toggles.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (expanded) {
			// getHeight reflects the last layout, so the offset is read in a task posted after
			// this pass.
			contentText.post(new Runnable() {

				@Override
				public void run() {
					heightOffset = getHeight() - contentText.getHeight();
				}
			});
			// The short height that a later click animates back to.
			collapsedHeight = getMeasuredHeight();
		}
	}

	private void readAttributes(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ExpandableTextView);
		// Reads the styleable by index; the defaults are 8 lines, a 300 ms animation and a
		// starting alpha of 0.7, with arrow icons when none are given.
		maxLines = a.getInt(0, 8);
		animationDuration = a.getInt(1, 300);
		fadeThreshold = a.getFloat(2, 0.7f);
		expandDrawable = a.getDrawable(3);
		collapseDrawable = a.getDrawable(4);

		if (expandDrawable == null) {
			expandDrawable = getResources().getDrawable(R.drawable.icon_down);
		}
		if (collapseDrawable == null) {
			collapseDrawable = getResources().getDrawable(R.drawable.icon_up);
		}
		a.recycle();
	}

	private static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	private void initViews() {
		// The layout must hold a TextView with this id; the toggle views are optional.
		contentText = ((TextView) findViewById(R.id.expandable_text));
		expandCollapseView = findViewById(R.id.expand_collapse_view);
		if (expandCollapseView != null) {
			expandCollapseView.setOnClickListener(this);
		}
		expandCollapseButton = ((ImageButton) findViewById(R.id.expand_collapse));
		if (expandCollapseButton != null) {
			expandCollapseButton.setImageDrawable(expanded ? expandDrawable : collapseDrawable);
			expandCollapseButton.setOnClickListener(this);
		}
	}

	@TargetApi(11)
	private static void setViewAlpha(View v, float alpha) {
		// Before Honeycomb, a zero-length AlphaAnimation that is kept after it ends stands in for
		// View.setAlpha.
		if (isHoneycombOrLater()) {
			v.setAlpha(alpha);
		} else {
			AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
			animation.setDuration(0);
			animation.setFillAfter(true);
			v.startAnimation(animation);
		}
	}

	public void setText(CharSequence text) {
		needsMeasure = true;
		// The toggle animation leaves a fixed height behind; new text measures its own again.
		getLayoutParams().height = LayoutParams.WRAP_CONTENT;
		contentText.setText(text);
		// Every call resets the text colour to the grey resource.
		contentText.setTextColor(this.getResources()
				.getColor(R.color.text_color_grey_level30));
		// Empty or null text hides the whole widget.
		setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
	}

	public CharSequence getText() {
		// Returns an empty string until inflation has found the TextView.
		return contentText == null ? "" : contentText.getText();
	}

	private static int measureTextHeight(TextView tv) {
		// The top of the line after the last one is the total text height: 3 lines of 20 px with
		// padding of 4 and 6 give 70.
		return tv.getLayout().getLineTop(tv.getLineCount()) +
				(tv.getCompoundPaddingTop() + tv.getCompoundPaddingBottom());
	}

	public void setOnStateChangeListener(OnStateChangeListener listener) {
		stateChangeListener = listener;
	}
}

/*
 * Shows a FixedListView that, when it has more rows than the configured count, is cut to that many
 * rows until a toggle view or button is clicked. The first measure pass after inflation or
 * setAdapter records the list's full height, trims the list when the expanded flag is set and
 * reveals the toggle. Each click flips the flag and animates this layout's height between the
 * saved short height and the full one. While the animation runs, touches are withheld from
 * children, and setAdapter clears the fixed height the animation leaves.
 */
package com.bratalia.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.SparseBooleanArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.bratalia.R;

public class ExpandableListView extends LinearLayout implements
		View.OnClickListener {

	protected FixedListView contentList;
	protected View expandCollapseView;
	protected ImageButton expandCollapseButton;
	private int collapsedItemCount;
	/**
	 * While true, onMeasure limits the list to collapsedItemCount rows, and a click animates back
	 * to collapsedHeight.
	 */
	private boolean expanded = true;
	private Drawable expandDrawable;
	private Drawable collapseDrawable;
	private int animationDuration;
	private float fadeThreshold;
	/**
	 * Height of everything in this layout besides the list, refreshed on each global layout;
	 * subtracting it gives the list the animated height minus its surroundings.
	 */
	private int heightOffset;
	private boolean animating;

	private SparseBooleanArray expandedStates;
	private OnStateChangeListener stateChangeListener;
	private int position;

	/**
	 * Starts true so the first measure after inflation runs the trimming logic; setAdapter sets it
	 * again.
	 */
	private boolean needsMeasure = true;

	private int collapsedHeight;
	private int contentHeight;

	public interface OnStateChangeListener {

		void onExpandStateChanged(boolean isCollapsed);
	}

	public ExpandableListView(Context context) {

		super(context);
	}

	public ExpandableListView(Context context, AttributeSet attrs) {

		super(context, attrs);
		readAttributes(attrs);
	}

	@TargetApi(11)
	public ExpandableListView(Context context, AttributeSet attrs, int defStyle) {

		super(context, attrs, defStyle);
		readAttributes(attrs);
	}

	@Override
	public void onClick(View view) {
		// Clicks count only while the toggle controls are visible; onMeasure leaves them hidden
		// when the list fits in collapsedItemCount rows.
		if (expandCollapseButton == null
				|| expandCollapseButton.getVisibility() == View.VISIBLE) {
			if (expandCollapseView == null
					|| expandCollapseView.getVisibility() == View.VISIBLE) {
				expanded = !expanded;
				if (expandCollapseButton != null) {
					expandCollapseButton
							.setImageDrawable(expanded ? expandDrawable
									: collapseDrawable);
				}

				if (expandedStates != null) {
					expandedStates.put(position, expanded);
				}

				animating = true;

				Animation expandAnimation;

				if (expanded) {
					// Going back to the trimmed state animates to the height saved when the list
					// was last opened.
					expandAnimation = new ExpandAnimation(this, getHeight(),
							collapsedHeight);
				} else {
					// Saves the short height, then grows by the part of the list that is hidden: a
					// height of 360 with a 320 px list and a contentHeight of 400 targets 440.
					collapsedHeight = getHeight();
					expandAnimation = new ExpandAnimation(this, getHeight(),
							getHeight() + contentHeight
									- contentList.getHeight());
				}
				if (stateChangeListener != null) {
					stateChangeListener.onExpandStateChanged(expanded);
				}

				expandAnimation.setFillAfter(true);
				expandAnimation.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
						setViewAlpha(contentList, fadeThreshold);
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						// Clearing the finished animation and the flag lets touches reach children
						// again.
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
		// Intercepting while the height animates keeps the toggle from being clicked again
		// mid-animation.
		if (animating) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Interpolates this layout's height from start to end, caps the list at that height minus
	 * heightOffset, and fades the list from fadeThreshold up to full opacity.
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

			// At value 0.5, going from 360 to 440 gives 400; with a threshold of 0.7 the alpha is
			// 0.85.
			int newHeight = (int) (startHeight + (endHeight - startHeight)
					* value);
			contentList.setMaxViewHeight(newHeight - heightOffset);
			// A threshold of exactly 1 means no fade is applied.
			if (Float.compare(fadeThreshold, 1.0f) != 0) {
				setViewAlpha(contentList, fadeThreshold + (1.0f - fadeThreshold)
						* value);
			}
			// Setting a fixed layout height on each frame is what resizes the view; setAdapter
			// restores WRAP_CONTENT afterwards.
			target.getLayoutParams().height = newHeight;
			target.requestLayout();
		}

		@Override
		public void initialize(int width, int height, int parentWidth,
				int parentHeight) {

			super.initialize(width, height, parentWidth, parentHeight);
		}

		/**
		 * Tells the framework the animation changes the view's size, not just its drawing.
		 */
		@Override
		public boolean willChangeBounds() {

			return true;
		}
	}

	@Override
	protected void onFinishInflate() {

		super.onFinishInflate();
		// The child lookup needs the inflated children, so it waits until inflation has finished.
		initViews();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only the pass after inflation or setAdapter recomputes heights; later passes measure
		// normally so the animated sizes stand.
		if (!needsMeasure || getVisibility() == GONE) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			return;
		}

		needsMeasure = false;

		// Hiding the toggles first gives a measure of the list on its own; they stay hidden if the
		// list has collapsedItemCount rows or fewer.
		if (expandCollapseView != null) {
			expandCollapseView.setVisibility(GONE);
		}

		if (expandCollapseButton != null) {
			expandCollapseButton.setVisibility(GONE);
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		if (contentList.getChildCount() <= collapsedItemCount) {
			return;
		}

		// The first row's height times the row count, taken from the measure just done.
		contentHeight = contentList.getMaxHeight();

		if (expanded) {
			// The integer division happens first: 10 rows of 40 give 400, and with 8 rows kept the
			// cap is 400 / 10 * 8 = 320.
			contentList
					.setMaxViewHeight(contentHeight
							/ contentList.getChildCount()
							* collapsedItemCount);
		}

		if (expandCollapseButton != null) {
			expandCollapseButton.setVisibility(VISIBLE);
		}

		if (expandCollapseView != null) {
			expandCollapseView.setVisibility(VISIBLE);
		}

		// Measures again so the capped list and the now visible toggles set the final size.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}

	/**
	 * Reads the ExpandableTextView styleable by index, falling back to 8 rows, a 300 ms animation
	 * and a starting alpha of 0.7, plus arrow icons when none are given.
	 */
	private void readAttributes(AttributeSet attrs) {
		TypedArray a = getContext().obtainStyledAttributes(attrs,
				R.styleable.ExpandableTextView);
		collapsedItemCount = a.getInt(0, 8);
		animationDuration = a.getInt(1, 300);
		fadeThreshold = a.getFloat(2, 0.7f);
		expandDrawable = a.getDrawable(3);
		collapseDrawable = a.getDrawable(4);

		if (expandDrawable == null) {
			expandDrawable = getResources()
					.getDrawable(R.drawable.icon_down);
		}
		if (collapseDrawable == null) {
			collapseDrawable = getResources().getDrawable(
					R.drawable.icon_up);
		}

		a.recycle();

		final ViewTreeObserver vto = getViewTreeObserver();

		// heightOffset is read after each layout, once the list and this layout have real sizes.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				heightOffset = getHeight() - contentList.getHeight();
			}
		});
	}

	private static boolean isHoneycombOrLater() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}

	private void initViews() {
		// The layout must contain a FixedListView with this id; the toggle views are optional and
		// checked for null.
		contentList = ((FixedListView) findViewById(R.id.expandable_text));
		expandCollapseView = findViewById(R.id.expand_collapse_view);
		if (expandCollapseView != null) {
			expandCollapseView.setOnClickListener(this);
		}
		expandCollapseButton = ((ImageButton) findViewById(R.id.expand_collapse));
		if (expandCollapseButton != null) {
			expandCollapseButton.setImageDrawable(expanded ? expandDrawable
					: collapseDrawable);
			expandCollapseButton.setOnClickListener(this);
		}
	}

	@TargetApi(11)
	private static void setViewAlpha(View v, float alpha) {
		// Before Honeycomb, View.setAlpha is unavailable, so a zero-length AlphaAnimation that
		// fills after holds the alpha instead.
		if (isHoneycombOrLater()) {
			v.setAlpha(alpha);
		} else {
			AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
			animation.setDuration(0);
			animation.setFillAfter(true);
			v.startAnimation(animation);
		}
	}

	/**
	 * 设置显示的list
	 */
	public void setAdapter(ListAdapter adapter) {
		needsMeasure = true;
		// The toggle animation leaves fixed heights behind; new rows measure their own again.
		getLayoutParams().height = LayoutParams.WRAP_CONTENT;
		// A value of -1 removes the list cap so the new rows are measured at full height.
		contentList.setMaxViewHeight(-1);
		contentList.setAdapter(adapter);
	}

	/**
	 * 设置item 的点击监听
	 * 
	 * @param listener
	 */
	public void setOnItemClickLinstener(FixedListView.OnItemClickListener listener) {
		contentList.setOnItemClickListener(listener);
	}

	public void setOnStateChangeListener(OnStateChangeListener listener) {
		stateChangeListener = listener;
	}
}

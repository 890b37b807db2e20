/*
 * Lays the tabs out as equal-width children and draws an orange line under them by hand. It gets
 * page callbacks only once it is added as the pager's listener, because setViewPager just stores
 * the pager and syncs the selection. A tap on a tab moves the pager to the index stored as that
 * tab's tag. onPageScrolled moves the line by fractions of a tab, and onPageSelected recolours the
 * tabs.
 */
package com.bratalia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.bratalia.R;
import com.utils.AppUtils;

import java.util.ArrayList;

/**
 * Row of tabs for a ViewPager. A tap on a tab shows its page; the line under the tabs follows the
 * pages as they scroll. Each tab can show a "new" dot.
 */
public class TabIndicator extends LinearLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * Holds either a literal title or a string resource, and setTitle prefers the literal; an icon
	 * of 0 means none.
	 */
	public static class TabItem {
		public final String title;
		public final int titleRes;
		public final int iconRes;

		public TabItem(String title, int iconRes) {
			this.title = title;
			this.titleRes = 0;
			this.iconRes = iconRes;
		}

		public TabItem(int titleRes, int iconRes) {
			this.title = null;
			this.titleRes = titleRes;
			this.iconRes = iconRes;
		}
	}

	private ViewPager viewPager;
	private final Paint linePaint = new Paint();
	private final int lineHeight;
	/**
	 * selected is the chosen tab; scrollPosition plus scrollOffset is where the line currently
	 * starts, in tab widths.
	 */
	private int selected = 0;
	private int scrollPosition = 0;
	private float scrollOffset = 0;

	public TabIndicator(Context context) {
		this(context, null);
	}

	public TabIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		// LinearLayout skips onDraw by default, and without this the line would never be drawn.
		setWillNotDraw(false);
		lineHeight = AppUtils.dpToPx(2.0f);
		linePaint.setColor(getResources().getColor(R.color.orange));
	}

	public void setViewPager(ViewPager pager) {
		viewPager = pager;
		if (pager != null) {
			select(pager.getCurrentItem());
		}
	}

	public void setTitle(ArrayList<TabItem> items) {
		removeAllViews();
		for (int i = 0; i < items.size(); i++) {
			TabItem item = items.get(i);
			IndicatorableTextView tab = new IndicatorableTextView(getContext());
			if (item.title != null) {
				tab.setText(item.title);
			} else if (item.titleRes != 0) {
				tab.setText(item.titleRes);
			}
			if (item.iconRes != 0) {
				tab.setCompoundDrawablesWithIntrinsicBounds(0, item.iconRes, 0, 0);
			}
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			// This index, kept as the tab's tag, is what onClick passes to the pager.
			tab.setTag(i);
			tab.setOnClickListener(this);
			addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		// Selecting again after the rebuild gives the new tabs their colours and puts the line
		// back on a whole tab.
		select(viewPager != null ? viewPager.getCurrentItem() : 0);
	}

	public void setTabHasNew(int index, boolean hasNew) {
		View tab = getChildAt(index);
		if (tab instanceof IndicatorableTextView) {
			((IndicatorableTextView) tab).setIsShowIndicator(hasNew);
		}
	}

	@Override
	public void onClick(View v) {
		if (viewPager != null) {
			// The tags are the Integers set in setTitle; the tabs update through onPageSelected
			// only if this view listens to the pager.
			viewPager.setCurrentItem((Integer) v.getTag());
		}
	}

	private void select(int index) {
		selected = index;
		scrollPosition = index;
		scrollOffset = 0;
		int normal = getResources().getColor(R.color.normal_text_color);
		int highlight = getResources().getColor(R.color.orange);
		for (int i = 0; i < getChildCount(); i++) {
			View tab = getChildAt(i);
			tab.setSelected(i == index);
			if (tab instanceof IndicatorableTextView) {
				((IndicatorableTextView) tab).setTextColor(i == index ? highlight : normal);
			}
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getChildCount();
		if (count == 0) {
			return;
		}
		float tabWidth = (float) getWidth() / count;
		// Example: three tabs on 300 px are 100 px each, so mid-swipe from page 1 at offset 0.4
		// the line spans 140 to 240.
		float left = (scrollPosition + scrollOffset) * tabWidth;
		canvas.drawRect(left, getHeight() - lineHeight, left + tabWidth, getHeight(), linePaint);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		scrollPosition = position;
		scrollOffset = positionOffset;
		invalidate();
	}

	@Override
	public void onPageSelected(int position) {
		select(position);
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (state == ViewPager.SCROLL_STATE_IDLE) {
			// When scrolling stops, the line snaps back to the selected tab and any leftover
			// offset is dropped.
			scrollPosition = selected;
			scrollOffset = 0;
			invalidate();
		}
	}
}

/*
 * ViewPager whose height follows the page at the current position. It measures that page's
 * content, keeps the first positive height seen for each position, and then measures itself at
 * exactly that height. Swipe paging can be switched off through the scroll flag.
 */
package com.bratalia.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.utils.Logger;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * 可以自定义高度的ViewPager。
 */
public class CustomViewPager extends ViewPager {

	private int currentPosition;
	private int currentHeight = 0;
	/**
	 * Maps a position to a height in pixels; once a position holds a positive value, that value
	 * wins over any later measurement.
	 */
	private HashMap<Integer, Integer> heightCache = new HashMap<Integer, Integer>();
	private HashMap<Integer, View> viewsByPosition = new LinkedHashMap<Integer, View>();
	private boolean scrollable = true;

	public CustomViewPager(Context context) {
		super(context);
	}

	public CustomViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// When no view is found for the position, currentHeight keeps the value from the previous
		// pass.
		if (viewsByPosition.size() > currentPosition) {
			View mCurrentView = viewsByPosition.get(currentPosition);

			if (mCurrentView instanceof ListView) {
				currentHeight = measureListHeight((ListView) mCurrentView);
			} else {
				// An unspecified height spec lets the page report its full content height rather
				// than the pager's bounds.
				mCurrentView.measure(widthMeasureSpec,
						MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				currentHeight = mCurrentView.getMeasuredHeight();
			}
		}
		Logger.log("cv", "onMeasure height:" + currentHeight);
		// Example: position 0 first measures 500 and is cached; a later pass that measures 300
		// still yields 500.
		if (heightCache.get(currentPosition) != null
				&& heightCache.get(currentPosition) > 0) {
			currentHeight = heightCache.get(currentPosition);
		} else {
			heightCache.put(currentPosition, currentHeight);
		}
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(currentHeight,
				MeasureSpec.EXACTLY);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	/**
	 * Sums every row's height, passing the previous row view back to getView, then adds one
	 * divider between each pair of rows: 3 rows of 50 with a divider of 2 give 154.
	 */
	private int measureListHeight(ListView lv) {
		int height = 0;
		ListAdapter adapter = lv.getAdapter();
		if (adapter != null) {
			View listItem = null;
			int width = MeasureSpec.makeMeasureSpec(lv.getWidth(),
					MeasureSpec.UNSPECIFIED);
			for (int i = 0; i < adapter.getCount(); i++) {
				listItem = adapter.getView(i, listItem, lv);
				if (i == 0) {
					listItem.setLayoutParams(new ViewGroup.LayoutParams(width,
							ViewGroup.LayoutParams.WRAP_CONTENT));
				}
				listItem.measure(width, MeasureSpec.UNSPECIFIED);
				height = height + listItem.getMeasuredHeight();
			}

			height = height + (lv.getDividerHeight() * (adapter.getCount() - 1));
		}

		return height;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Only onTouchEvent is gated here; interception is left to ViewPager.
		if (scrollable) {
			return super.onTouchEvent(ev);
		}
		return true;

	}

	public void setScrollble(boolean scrollable) {
		this.scrollable = scrollable;
	}

}

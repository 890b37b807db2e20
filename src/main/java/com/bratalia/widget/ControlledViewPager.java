/*
 * Wraps ViewPager so swipe paging can be switched off; while the flag is false, touches on the
 * pager are swallowed and never start a page change.
 */
package com.bratalia.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ControlledViewPager extends ViewPager {

	private boolean scrollable = true; // 可以滑动为true

	public ControlledViewPager(Context context) {
		super(context);
	}

	public ControlledViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning true consumes the event without passing it to ViewPager's drag handling.
		if (scrollable) {
			return super.onTouchEvent(ev);
		} else {
			return true;
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (scrollable) {
			return super.onInterceptTouchEvent(ev);
		} else {
			// Not intercepting lets child views still receive their own touches.
			return false;
		}

	}

	/**
	 * 设置页面切换是否可用
	 * 
	 * @param scrollable
	 */
	public void setScrollble(boolean scrollable) {
		this.scrollable = scrollable;
	}
}

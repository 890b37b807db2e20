/*
 * ViewPager that measures itself twice when it has pages: a normal pass, then a pass whose height
 * is capped at the natural height of the first page.
 */
package com.bratalia.widget;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class MViewPager extends ViewPager {
	
	public MViewPager(Context context) {
		super(context);
	}

	public MViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
	}
	
	// Limits the pager's height to the measured height of the first page
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (getAdapter() != null && getAdapter().getCount() != 0) {
			// Page 0 is taken from the adapter and cast to Fragment; its view can still be null,
			// which measureViewHeight turns into a height of 0.
			View view = ((Fragment) getAdapter().instantiateItem(this, 0)).getView();
			
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(measureViewHeight(view), MeasureSpec.AT_MOST);
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	private int measureViewHeight(View view) {
		if (view != null) {
			// Both dimensions are measured unbounded, so the page reports its full natural height.
			view.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
			return view.getMeasuredHeight();
		}
		else {
			return 0;
		}
	}

}

/*
 * GridView that, when its height is wrap_content, or match_parent inside a ViewPager, measures
 * with an almost unlimited height so it grows to show every row instead of scrolling.
 */
package com.bratalia.widget;

import android.content.Context;
import android.util.AttributeSet;

public class NoScrollingGridView extends android.widget.GridView {
	
	public NoScrollingGridView(Context context) {
		super(context);
	}
	
    public NoScrollingGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public NoScrollingGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
        	// MeasureSpec keeps the mode in the top two bits, so Integer.MAX_VALUE >> 2 is the
        	// largest size it can carry; AT_MOST lets the grid size itself to all its rows.
        	heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
    	else if (getLayoutParams() instanceof android.support.v4.view.ViewPager.LayoutParams) {
        	// Inside a ViewPager, match_parent gets the same unlimited height as wrap_content.
        	if (getLayoutParams().height == LayoutParams.MATCH_PARENT) {
        		heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        	}
    	}

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
    
}

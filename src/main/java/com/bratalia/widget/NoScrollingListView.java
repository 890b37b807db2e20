/*
 * ListView whose wrap_content height grows to fit all of its rows, so it does not scroll by
 * itself.
 */
package com.bratalia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class NoScrollingListView extends ListView {
	
	public NoScrollingListView(Context context) {
		super(context);
	}
	
    public NoScrollingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public NoScrollingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// With AT_MOST the ListView adds up its rows' heights; exact heights and match_parent keep
    	// the parent's spec.
    	if (getLayoutParams().height == LayoutParams.WRAP_CONTENT) {
    		// Maximum height: (2^31 - 1) / 4 pixels
        	heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
    	}
 
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    }
    
}

/*
 * Draws a small dot drawable beside the text of a TextView while setIsShowIndicator(true) is in
 * effect. The drawable is loaded on the first draw that needs it, then placed just past the text
 * layout's width at the first line's ascent offset, or, with no layout yet, inset from the right
 * edge and centered vertically. The dot is painted before the text, so the text is drawn over it.
 */
package com.bratalia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bratalia.R;
import com.utils.AppUtils;

public class IndicatorableTextView extends TextView
{
    private boolean showIndicator = false;
    private Drawable indicatorDrawable = null;
    
    public IndicatorableTextView(Context context)
    {
        super(context);
    }
    
    public IndicatorableTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    
    public IndicatorableTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    
	public IndicatorableTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
    
    public void setIsShowIndicator(boolean isShow)
    {
        showIndicator = isShow;
        // postInvalidate lets this be called off the UI thread.
        postInvalidate();
    }
    
    @Override
    protected void onDraw(Canvas canvas)
    {
        if (showIndicator)
        {
            if (indicatorDrawable == null)
            {
                indicatorDrawable = getContext().getResources().getDrawable(R.drawable.point_indicator);
            }
            
            Layout layout = getLayout();
            int height = getMeasuredHeight();
            int width = getMeasuredWidth();
            int indicatorHeight = indicatorDrawable.getIntrinsicHeight();
            int indicatorWidth = indicatorDrawable.getIntrinsicWidth();
            
            int left, top;
            if (layout != null)
            {
                // Placed 3 px past the layout's width; the layout reports the first line's ascent
                // as a negative number, so negating it gives a downward offset from the top.
                left = layout.getWidth() + 3;
                top = -layout.getLineAscent(0);
            }
            else
            {
                // Fallback when no layout exists, e.g. height 40 and a 10 px tall dot give top =
                // (40 - 10) / 2 + 1 = 16.
                left = width - indicatorWidth - AppUtils.dpToPx(15.0F);
                top = (height - indicatorHeight) / 2 + 1;
            }
            int right = left + indicatorWidth;
            int bottom = top + indicatorHeight;
            indicatorDrawable.setBounds(left, top, right, bottom);
            indicatorDrawable.draw(canvas);
        }
        
        super.onDraw(canvas);
    }
}

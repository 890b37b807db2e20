/*
 * RelativeLayout that lets a registered listener take over handling of system window insets, and
 * falls back to the standard handling when none is set.
 */
package com.bratalia.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class FitSystemWindowsRLayout extends RelativeLayout {

    private OnFitSystemWindowsListener fitsListener = null;

    public FitSystemWindowsRLayout(Context context) {
        super(context);
    }

    public FitSystemWindowsRLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FitSystemWindowsRLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * RelativeLayout only has this four-argument constructor from API 21 on.
     */
    public FitSystemWindowsRLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setFitsListener(OnFitSystemWindowsListener fitsListener) {
        this.fitsListener = fitsListener;
    }

    @SuppressLint("NewApi")
    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // The listener's return value is passed on as whether the insets were consumed; with no
        // listener or null insets, RelativeLayout handles them.
        return (null != insets && null != fitsListener) ? fitsListener.onFitSystemWindows(insets) : super.fitSystemWindows(insets);
    }

    public interface OnFitSystemWindowsListener {
        public boolean onFitSystemWindows(Rect insets);
    }
}

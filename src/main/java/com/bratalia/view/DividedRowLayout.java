/*
 * Builds a horizontal row of equal-width, centered text columns with a thin vertical line before,
 * between and after them. The constructor passes its strings straight to fillColumns, which adds
 * the children and sets the row's height. The two static helpers make 0.5dp divider views that
 * other layouts can use too.
 */
package com.bratalia.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratalia.R;
import com.utils.AppUtils;

public class DividedRowLayout extends LinearLayout {

    public DividedRowLayout(Context context, String... texts) {
        super(context);
        fillColumns(context, texts);
    }

    /**
     * The 0.5dp width goes through AppUtils.dpToPx. The height matches the parent, so the line
     * spans the row's full height.
     */
    public static View createVerticalDivider(Context context) {
        int width = AppUtils.dpToPx(0.5f);
        View divider = new View(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, LayoutParams.MATCH_PARENT);
        divider.setLayoutParams(params);
        divider.setBackgroundResource(R.color.divider7_color);
        return divider;
    }

    /**
     * This is the horizontal counterpart of createVerticalDivider: it fills the parent's width and
     * is 0.5dp tall.
     */
    public static View createHorizontalDivider(Context context) {
        View divider = new View(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dpToPx(0.5f));
        divider.setLayoutParams(params);
        divider.setBackgroundResource(R.color.divider7_color);
        return divider;
    }

    /**
     * Children are appended and nothing is removed first, so a second call adds more columns after
     * the existing ones. For n texts the row gets n+1 dividers and 2n+1 children, e.g. three texts
     * give divider, text, divider, text, divider, text, divider.
     */
    public void fillColumns(Context context, String... texts) {
        Resources res = context.getResources();
        int height = AppUtils.dpToPx(30);

        // getDimension already returns pixels, which is why setTextSize below uses COMPLEX_UNIT_PX
        // so the size is not scaled a second time.
        float textSize = res.getDimension(R.dimen.small_text_size);

        int textColor = res.getColor(R.color.normal_text_color);

        addView(createVerticalDivider(context));
        // A zero width with weight 1 makes the columns split the leftover width equally after the
        // fixed-width dividers. One params object is shared by every TextView.
        LayoutParams textParams = new LayoutParams(0,
                LayoutParams.MATCH_PARENT, 1.0f);
        for (int i = 0; i < texts.length; ++i) {
            TextView view = new TextView(context);
            view.setText(texts[i]);
            view.setGravity(Gravity.CENTER);
            view.setTextColor(textColor);
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            addView(view, textParams);
            addView(createVerticalDivider(context));
        }

        // This replaces any layout params the caller set before, fixing the row at full width and
        // 30dp high.
        setOrientation(LinearLayout.HORIZONTAL);
        LayoutParams params = new LayoutParams(
                LayoutParams.MATCH_PARENT, height);
        setLayoutParams(params);
    }
}

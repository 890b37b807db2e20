// Stand-in for Google's com.google.android.flexbox.FlexboxLayoutManager (the served flexbox 3.x is
// built on androidx RecyclerView, not the support RecyclerView 23 this app uses). A small vertical
// RecyclerView.LayoutManager that puts items side by side in rows, starting a new row when the
// next item does not fit (flexWrap 1 = WRAP; 0 = NOWRAP keeps one row), and spreads each row's
// free space by justifyContent: 0 FLEX_START, 1 FLEX_END, 2 CENTER, 3 SPACE_BETWEEN,
// 4 SPACE_AROUND, 5 SPACE_EVENLY. Every item is laid out (meant for short lists such as tags).
package com.google.android.flexbox;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FlexboxLayoutManager extends RecyclerView.LayoutManager {
    private int flexWrap = 0;
    private int justifyContent = 0;
    private int scrollOffset = 0;
    private int contentHeight = 0;

    /**
     * This stub needs no Context and starts with flexWrap 0, so all items share one row until
     * setFlexWrap(1) is called; the library's constructors take a Context and default to wrapping
     * rows.
     */
    public FlexboxLayoutManager() {
        setAutoMeasureEnabled(true);
    }

    public void setFlexWrap(int flexWrap) {
        if (this.flexWrap != flexWrap) {
            this.flexWrap = flexWrap;
            requestLayout();
        }
    }

    public void setJustifyContent(int justifyContent) {
        if (this.justifyContent != justifyContent) {
            this.justifyContent = justifyContent;
            requestLayout();
        }
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        // Items get plain RecyclerView.LayoutParams, so this stub has no per-item flexGrow,
        // flexShrink or alignSelf, unlike the library's own FlexboxLayoutManager.LayoutParams.
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        int count = state.getItemCount();
        int left = getPaddingLeft();
        int available = Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight());
        int y = 0;
        List<View> row = new ArrayList<View>();
        int rowWidth = 0;
        for (int i = 0; i < count; i++) {
            View view = recycler.getViewForPosition(i);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int width = outerWidth(view);
            // With flexWrap 0, items keep their measured widths and the row can run past the right
            // edge; the library would shrink them by flexShrink to make them fit.
            if (flexWrap != 0 && !row.isEmpty() && rowWidth + width > available) {
                y += layoutRow(row, rowWidth, left, available, y);
                row.clear();
                rowWidth = 0;
            }
            row.add(view);
            rowWidth += width;
        }
        if (!row.isEmpty()) {
            y += layoutRow(row, rowWidth, left, available, y);
        }
        contentHeight = y + getPaddingTop() + getPaddingBottom();
        // Keeps the scroll position inside the new content and moves the rows to it.
        int maxOffset = Math.max(0, contentHeight - getHeight());
        int offset = Math.min(scrollOffset, maxOffset);
        scrollOffset = 0;
        if (offset > 0 && getHeight() > 0) {
            offsetChildrenVertical(-offset);
            scrollOffset = offset;
        }
    }

    /**
     * Places one row at content offset y and returns its height.
     */
    private int layoutRow(List<View> row, int rowWidth, int left, int available, int y) {
        int n = row.size();
        int free = Math.max(0, available - rowWidth);
        int x = left;
        float gap = 0;
        switch (justifyContent) {
            case 1:
                x += free;
                break;
            case 2:
                x += free / 2;
                break;
            case 3:
                gap = n > 1 ? free / (float) (n - 1) : 0;
                break;
            case 4:
                gap = free / (float) n;
                x += (int) (gap / 2);
                break;
            case 5:
                gap = free / (float) (n + 1);
                x += (int) gap;
                break;
            default:
                break;
        }
        int height = 0;
        for (View view : row) {
            height = Math.max(height, outerHeight(view));
        }
        int top = getPaddingTop() + y;
        float pos = x;
        for (View view : row) {
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
            int l = (int) pos + lp.leftMargin;
            int t = top + lp.topMargin;
            layoutDecorated(view, l, t, l + getDecoratedMeasuredWidth(view),
                    t + getDecoratedMeasuredHeight(view));
            pos += outerWidth(view) + gap;
        }
        return height;
    }

    private int outerWidth(View view) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        return getDecoratedMeasuredWidth(view) + lp.leftMargin + lp.rightMargin;
    }

    private int outerHeight(View view) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) view.getLayoutParams();
        return getDecoratedMeasuredHeight(view) + lp.topMargin + lp.bottomMargin;
    }

    @Override
    public boolean canScrollVertically() {
        return true;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int maxOffset = Math.max(0, contentHeight - getHeight());
        int target = Math.max(0, Math.min(maxOffset, scrollOffset + dy));
        int delta = target - scrollOffset;
        if (delta != 0) {
            offsetChildrenVertical(-delta);
            scrollOffset = target;
        }
        return delta;
    }
}

/*
 * Adds every row an adapter produces as a plain child of this LinearLayout, with no scrolling or
 * view recycling, and rebuilds all rows whenever the adapter reports a change. A height cap set
 * through setMaxViewHeight is applied on the next measure, and getMaxHeight estimates the full
 * height from the first row.
 */
package com.bratalia.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * 一般情况下可以用scrollview替换listview使用。
 * 有列表和滑动控件不止一个的时候使用。
 */
public class FixedListView extends LinearLayout {

	ListAdapter adapter;
	OnItemClickListener itemClickListener;

	/**
	 * A positive value forces this exact height when measuring; -1 or 0 leaves the content height.
	 */
	private int maxViewHeight = -1;

	AdapterDataObserver adapterObserver = new AdapterDataObserver();

	public FixedListView(Context context) {
		super(context);
		refreshViews();
	}

	public FixedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		refreshViews();
	}

	public FixedListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		refreshViews();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A spec of 0 is UNSPECIFIED with size 0, so children measure at full size before any cap
		// is applied.
		super.onMeasure(widthMeasureSpec, 0);
		if (maxViewHeight > 0) {
			super.onMeasure(
					widthMeasureSpec,
					MeasureSpec.makeMeasureSpec(maxViewHeight,
							MeasureSpec.EXACTLY));
		}

	}

	/**
	 * 获得最大高度，首项高度*子项数
	 * 
	 * @return 最大高度
	 */
	public int getMaxHeight() {
		// Treats every row as being as tall as the first: 5 rows with a first row of 30 give 150,
		// and no rows give 0.
		return getChildCount() > 0 ? getChildAt(0).getMeasuredHeight()
				* getChildCount() : 0;
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(ListAdapter adapter) {
		// The old adapter stops notifying this view before the new one registers.
		if (this.adapter != null && this.adapter != adapter) {
			this.adapter.unregisterDataSetObserver(adapterObserver);
		}
		this.adapter = adapter;
		if (this.adapter != null)
			this.adapter.registerDataSetObserver(adapterObserver);
		refreshViews();
	}

	public void setOnItemClickListener(OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public void setMaxViewHeight(int mHeight) {
		// Only stores the cap; it takes effect once a new layout is requested.
		if (this.maxViewHeight != mHeight) {
			this.maxViewHeight = mHeight;
		}

	}

	void refreshViews() {
		// Every row is rebuilt from scratch, with no convert view, each time the data changes.
		this.removeAllViews();
		try {
			if (this.adapter == null) {
				return;
			}

			final int count = adapter.getCount();
			for (int i = 0; i < count; i++) {
				View view = this.adapter.getView(i, null, this);
				// Each row's listener captures its own position.
				final int position = i;
				view.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						if (itemClickListener != null)
							itemClickListener.onItemClick(v, position);
					}
				});
				this.addView(view);
			}
		} finally {
			// Runs even when there is no adapter, so the cleared view still redraws.
			postInvalidate();
		}
	}

	public interface OnItemClickListener {
		public void onItemClick(View view, int position);
	}

	class AdapterDataObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			refreshViews();
		}

		@Override
		public void onInvalidated() {
			refreshViews();
		}
	}

}

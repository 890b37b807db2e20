/*
 * Holds back data-change notifications while its list is touch-scrolling or flinging and replays
 * one when scrolling goes idle; it only sees scroll state if registered as the list's
 * OnScrollListener. Several notifies during one scroll collapse into a single replay. When a
 * ChangeListener is set it receives the notification in place of the adapter's usual observers, so
 * that path must refresh the list itself.
 */
package com.bratalia.widget;

import android.widget.AbsListView;
import android.widget.BaseAdapter;

public abstract class ScrollDeferAdapter extends BaseAdapter implements
		android.widget.AbsListView.OnScrollListener {
	private ChangeListener changeListener = null;
	private boolean scrolling = false;
	private boolean notifyPending = false;

	private int pageSize = 0;

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		switch (scrollState) {
		// 当前滚动状态时停止滚动
		case SCROLL_STATE_IDLE:
			scrolling = false;

			if (notifyPending) {
				notifyDataSetChanged();
			}
			break;

		// 滑动状态时
		case SCROLL_STATE_TOUCH_SCROLL:
			scrolling = true;
			break;

		// 松开触摸进入滑动状态
		case SCROLL_STATE_FLING:
			scrolling = true;
			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	@Override
	public void notifyDataSetChanged() {
		if (scrolling) {
			notifyPending = true;
			return;
		}
		notifyPending = false;
		if (changeListener != null) {
			changeListener.onDataChanged();
		} else {
			super.notifyDataSetChanged();
		}
	}

	public interface ChangeListener {
		public void onDataChanged();
	}

	public void setChangeListener(ChangeListener newListener) {
		changeListener = newListener;
	}

	public void setPageSize(int newPageSize) {
		pageSize = newPageSize;
	}
}

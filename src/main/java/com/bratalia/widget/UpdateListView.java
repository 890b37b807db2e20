package com.bratalia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bratalia.R;
import com.utils.AppUtils;

/**
 * ListView that asks for the next page when the user scrolls to its end. The last row (tag
 * "MoreView") tells whether more can be loaded, is loading, failed (tap to retry) or has all.
 */
public class UpdateListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		/**
		 * Load the next page; answer with onLoadComplete or showNoMoreData.
		 */
		void onRefresh();
	}

	private static final int STATE_MORE = 0;
	private static final int STATE_LOADING = 1;
	private static final int STATE_FAILED = 2;
	private static final int STATE_NO_MORE = 3;

	private final TextView moreView;
	private OnRefreshListener refreshListener;
	private OnScrollListener scrollListener;
	private int state = STATE_MORE;
	private int scrollState = SCROLL_STATE_IDLE;

	public UpdateListView(Context context) {
		this(context, null);
	}

	public UpdateListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		moreView = new TextView(context);
		moreView.setTag("MoreView");
		moreView.setGravity(Gravity.CENTER);
		moreView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		moreView.setTextColor(getResources().getColor(R.color.gray));
		moreView.setMinHeight(AppUtils.dpToPx(48.0f));
		moreView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (state == STATE_FAILED || state == STATE_MORE) {
					startLoading();
				}
			}
		});
		addFooterView(moreView);
		super.setOnScrollListener(this);
		setState(STATE_MORE);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		scrollListener = listener;
	}

	/**
	 * The adapter as it was passed to setAdapter, without the footer rows.
	 */
	public ListAdapter getWrappedAdapter() {
		ListAdapter adapter = getAdapter();
		if (adapter instanceof HeaderViewListAdapter) {
			return ((HeaderViewListAdapter) adapter).getWrappedAdapter();
		}
		return adapter;
	}

	/**
	 * Ends a load started by onRefresh; failed shows the retry row.
	 */
	public void onLoadComplete(boolean failed) {
		if (state != STATE_NO_MORE) {
			setState(failed ? STATE_FAILED : STATE_MORE);
		}
	}

	public void showNoMoreData() {
		setState(STATE_NO_MORE);
	}

	/**
	 * Back to the first page: more can be loaded again.
	 */
	public void reset() {
		setState(STATE_MORE);
	}

	private void startLoading() {
		if (refreshListener != null && state != STATE_LOADING && state != STATE_NO_MORE) {
			setState(STATE_LOADING);
			refreshListener.onRefresh();
		}
	}

	private void setState(int newState) {
		state = newState;
		switch (newState) {
			case STATE_LOADING:
				moreView.setText(R.string.label_loading);
				break;
			case STATE_FAILED:
				moreView.setText(R.string.list_load_failed);
				break;
			case STATE_NO_MORE:
				moreView.setText(R.string.list_no_more);
				break;
			default:
				moreView.setText(R.string.list_load_more);
				break;
		}
	}

	private void checkEnd(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		ListAdapter wrapped = getWrappedAdapter();
		// Only a scroll by the user loads, and only once the list has rows of its own.
		if (state == STATE_MORE && scrollState != SCROLL_STATE_IDLE && wrapped != null && wrapped.getCount() > 0
				&& firstVisibleItem + visibleItemCount >= totalItemCount) {
			startLoading();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int newState) {
		scrollState = newState;
		if (scrollListener != null) {
			scrollListener.onScrollStateChanged(view, newState);
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		checkEnd(firstVisibleItem, visibleItemCount, totalItemCount);
		if (scrollListener != null) {
			scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}
}

package com.bratalia.widget.pull;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.bratalia.widget.GridView;

/**
 * Pull-to-refresh around the list laid out as a grid.
 */
public class PullToRefreshListGridView extends PullToRefreshBase<GridView> {

	public PullToRefreshListGridView(Context context) {
		super(context);
	}

	public PullToRefreshListGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		return new GridView(context, attrs);
	}

	public void setNumColumns(int numColumns) {
		getRefreshableView().setNumColumns(numColumns);
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	/**
	 * The adapter the list itself holds (the row adapter, wrapped when there are headers).
	 */
	public ListAdapter getAdpter() {
		return getRefreshableView().getAdapter();
	}

	public void setSelection(int position) {
		getRefreshableView().setSelection(position);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}
}

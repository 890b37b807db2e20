/*
 * Lays out a flat list of items as a grid inside a ListView. It wraps the caller's adapter in
 * GridAdapter, which turns each list row into a horizontal LinearLayout holding up to numColumns
 * item views. setAdapter keeps the caller's adapter in dataAdapter, relays its change
 * notifications to the wrapper, and gives only the wrapper to ListView. With more than one column,
 * clicks are caught on each cell through a tag holding its data position; with one column,
 * ListView's own row clicks are forwarded. setNumColumns may be called before or after setAdapter,
 * because it refreshes the wrapper when one exists.
 */
package com.bratalia.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.bratalia.R;

public class GridView extends ListView {
	
	/**
	 * Always at least 1 after setNumColumns; every conversion between rows and data positions
	 * divides or multiplies by it.
	 */
	private int numColumns = 1;
	private GridAdapter gridAdapter = null;
	private ListAdapter dataAdapter = null;
	/**
	 * The list's own selector, captured on the first setNumColumns call so that switching back to
	 * one column can restore it.
	 */
	private Drawable savedSelector = null;
	
	/**
	 * Relays the data adapter's notifications to the wrapper; setAdapter creates gridAdapter
	 * before registering this observer, so gridAdapter is non-null when it fires.
	 */
	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			gridAdapter.notifyDataSetChanged();
		}
		
		@Override
		public void onInvalidated() {
			gridAdapter.notifyDataSetInvalidated();
		}
	};
	
	private OnItemClickListener userItemClickListener = null;
	private OnItemLongClickListener userItemLongClickListener = null;
	
	public GridView(Context context) {
		super(context);
	}
	
	public GridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public GridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	/**
	 * Values below 1 are clamped to 1. In grid mode the selector becomes a transparent drawable,
	 * so no whole-row highlight is drawn over several cells, and rows stop passing focus to their
	 * children.
	 */
	public void setNumColumns(int numColumns) {
		this.numColumns = numColumns;
		if (savedSelector == null) {
			savedSelector = getSelector();
		}
		
		if (this.numColumns > 1) {
			setSelector(new ColorDrawable(0));
			setItemsCanFocus(false);
		}
		else if (this.numColumns <= 1) {
			this.numColumns = 1;
			setSelector(savedSelector);
			setItemsCanFocus(true);
		}
		
		if (gridAdapter != null) {
			gridAdapter.notifyDataSetChanged();
		}
		requestLayout();
	}
	
	@Override
	public void setOnItemClickListener(OnItemClickListener listener) {
		userItemClickListener = listener;
		super.setOnItemClickListener(itemClickListener);
	}
	
	@Override
	public void setOnItemLongClickListener(OnItemLongClickListener listener) {
		userItemLongClickListener = listener;
		super.setOnItemLongClickListener(itemLongClickListener);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// A ScrollDeferAdapter is never registered with dataObserver (it reports through its
		// change listener), so only other adapters are unregistered here.
		if (dataAdapter != null && !(dataAdapter instanceof ScrollDeferAdapter)) {
			dataAdapter.unregisterDataSetObserver(dataObserver);
		}
		this.dataAdapter = adapter;
		
		// One wrapper is reused across adapters; it reads dataAdapter and numColumns live, so it
		// follows whichever adapter is current.
		if (gridAdapter == null) {
			gridAdapter = new GridAdapter();
		}
		
		if (dataAdapter instanceof ScrollDeferAdapter) {
			ScrollDeferAdapter scrollDeferAdapter = (ScrollDeferAdapter) dataAdapter;
			scrollDeferAdapter.setChangeListener(new ScrollDeferAdapter.ChangeListener() {
				@Override
				public void onDataChanged() {
					gridAdapter.notifyDataSetChanged();
				}
			});
		}
		else if (dataAdapter != null) {
			dataAdapter.registerDataSetObserver(dataObserver);
		}
		super.setAdapter(gridAdapter);
	}
	
	@Override
	public void setSelection(int position) {
		if (numColumns == 1) {
			super.setSelection(position);
		}
		else {
			super.setSelection(position / numColumns);
		}
	}

	// Wraps the data adapter so that each list row holds numColumns items
	class GridAdapter extends BaseAdapter {

		/**
		 * Number of rows is the item count divided by the column count, rounded up, e.g. 10 items
		 * in 3 columns give 4 rows, the last one holding a single item.
		 */
		public int getCount() {
			return (int) (dataAdapter == null ? 0 : Math.ceil(
					(double) dataAdapter.getCount() / numColumns));
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Maps the row to its first data position. One column, or a row whose first item has a
		 * full-row type, delegates straight to the data adapter; otherwise a horizontal
		 * LinearLayout is built or recycled and filled with one cell per item.
		 */
		public View getView(int row, View convertView, ViewGroup parent) {
			
			int position = toDataPosition(row);
			
			View itemView = null;
			
			if (numColumns == 1) {
				itemView = dataAdapter.getView(position, convertView, parent);
			}
			else {
				if (isFullRowType(row)) {
					itemView = dataAdapter.getView(position, convertView, parent);
				}
				else {
					int itemCount = getItemCountInRow(position);
					if (convertView == null) {
						LayoutParams paramsKeep = new LayoutParams(
								ListView.LayoutParams.MATCH_PARENT,
								ListView.LayoutParams.WRAP_CONTENT);
						itemView = new LinearLayout(getContext());
						itemView.setLayoutParams(paramsKeep);
						((LinearLayout) itemView).setOrientation(LinearLayout.HORIZONTAL);
					}
					else {
						itemView = convertView;
					}
					
					// Cells split the list's measured width evenly, with the remainder dropped by
					// integer division, e.g. 1000 px and 3 columns give 333 px cells.
					int width = getMeasuredWidth() / numColumns;
					
					View subView = null;
					LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(width,
							ListView.LayoutParams.WRAP_CONTENT);
					for (int i = 0; i < itemCount; ++i) {
						// An existing child is passed back to the data adapter as its convertView
						// and the returned view is ignored, so the adapter is expected to rebind
						// the given view in place.
						if (i < ((LinearLayout) itemView).getChildCount()) {
							subView = ((ViewGroup) itemView).getChildAt(i);
							subView.setVisibility(View.VISIBLE);
							dataAdapter.getView(position + i, subView, (ViewGroup) itemView);
						}
						else {
							subView = dataAdapter.getView(position + i, null, (ViewGroup) itemView);
							if (subView != null) {
								subView.setLayoutParams(itemParams);
								((LinearLayout) itemView).addView(subView);
							}
						}
						
						// The tag carries the cell's data position, which the cell click relays
						// read to report the right item.
						if (subView != null) {
							subView.setLayoutParams(itemParams);
							subView.setTag(R.id.view_key_tag, position + i);
							subView.setOnClickListener(childClickListener);
							subView.setOnLongClickListener(childLongClickListener);
						}

					}
					
					// Hide the leftover cells of a recycled row
					for (int i = itemCount; i < numColumns; ++i) {
						if (i < ((LinearLayout) itemView).getChildCount()) {
							((LinearLayout) itemView).getChildAt(i).setVisibility(View.GONE);
						}
					}
					
				}
			}
			
			return itemView;
		}
		
		@Override
		public int getItemViewType(int position) {
			// A row takes the view type of its first data item, so ListView only recycles rows
			// whose first items share a type.
			return dataAdapter.getItemViewType(toDataPosition(position));
		}
		
		@Override
		public int getViewTypeCount() {
			// With no data adapter a single view type is reported.
			return dataAdapter == null ? 1 : dataAdapter.getViewTypeCount();
		}
		
		private int toDataPosition(int row) {
			return row * numColumns;
		}
		
		// View types with the lowest bit set take a whole row
		private boolean isFullRowType(int position) {
			// For example, type 3 marks a full-row item and type 2 a grid cell.
			return (getItemViewType(position) & 0x1) == 1;
		}
		
        /**
         * Number of items in the row starting at dataPosition, e.g. 10 items, 3 columns and
         * position 9 give 10 - 9 = 1.
         */
        private int getItemCountInRow(int dataPosition) {
            int dataCount = dataAdapter.getCount();
            return dataPosition + numColumns <= dataCount ? numColumns : dataCount - dataPosition;
        }
        
	}
	
	/**
	 * Reports cell clicks with the data position from the cell's tag; the id passed is that same
	 * position, because getItemId returns its argument.
	 */
	private OnClickListener childClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			Object keyTag = v.getTag(R.id.view_key_tag);
			if (keyTag != null && keyTag instanceof Integer) {
				if (userItemClickListener != null) {
					int position = (Integer) keyTag;
					userItemClickListener.onItemClick((GridView) GridView.this, v, position,
							gridAdapter.getItemId(position));
				}
			}
			
		}
		
	};
	
	private OnLongClickListener childLongClickListener = new OnLongClickListener() {

		@Override
		public boolean onLongClick(View v) {
			boolean consumed = false;
			
			Object keyTag = v.getTag(R.id.view_key_tag);
			if (keyTag != null && keyTag instanceof Integer) {
				if (userItemLongClickListener != null) {
					int position = (Integer) keyTag;
					consumed = userItemLongClickListener.onItemLongClick((GridView) GridView.this, v, position,
							gridAdapter.getItemId(position));
				}
			}
			
			return consumed;
		}
		
	};
	
	/**
	 * Forwards row clicks only in single-column mode; in grid mode clicks arrive through the cell
	 * listeners instead.
	 */
	private OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (numColumns <= 1) {
				if (userItemClickListener != null) {
					userItemClickListener.onItemClick(parent, view, position, id);
				}
			}
		}

	};
	
	/**
	 * Returns false when nothing is forwarded, so the long click is not consumed.
	 */
	private OnItemLongClickListener itemLongClickListener = new OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			boolean consumed = false;
			if (numColumns <= 1) {
				if (userItemLongClickListener != null) {
					consumed = userItemLongClickListener.onItemLongClick(parent, view, position, id);
				}
			}
			return consumed;
		}
		
	};

}

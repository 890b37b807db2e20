/*
 * Shows a list of strings with checkbox icons in a dialog, lets the user toggle rows one by one or
 * all at once, and on confirm hands the positions of checked rows to a SelectionCallback and
 * dismisses. The items list holds each row's state and is shared by the adapter and the click
 * handlers, while selectedCount mirrors how many rows are checked. setItems supplies the rows;
 * until it is called the list is empty, select-all does nothing and confirm only dismisses.
 */
package com.bratalia.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratalia.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MultiSelectDialog extends Dialog implements
		View.OnClickListener, AdapterView.OnItemClickListener {
	
	private static final String TAG = MultiSelectDialog.class.getName();

	/**
	 * Row state lives here, not in the views, so recycled rows are redrawn from it.
	 */
	class SelectItem {
		public String text = "";
		public boolean selected = false;
	}

	class ViewHolder {
		public ImageView checkBox;
		public TextView nameView;
	}

	class ItemAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// Null items, before setItems is first called, count as an empty list.
			return items == null ? 0 : items.size();
		}

		public SelectItem getItemAt(int position) {
			return items.get(position);
		};

		@Override
		public Object getItem(int position) {
			return getItemAt(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (position < 0 || position >= getCount()) {
				return null;
			}
			SelectItem item = getItemAt(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.listview_item_mutil_select, parent, false);
				ViewHolder holder = new ViewHolder();
				holder.checkBox = (ImageView) convertView
						.findViewById(R.id.imageview_select);
				holder.nameView = (TextView) convertView
						.findViewById(R.id.textview_name);
				convertView.setTag(holder);
			}
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.nameView.setText(item.text);
			// The icon is set on every bind because a recycled view may still show another row's
			// state.
			if (item.selected) {
				holder.checkBox
						.setImageResource(R.drawable.ic_checkbox_checked);
			} else {
				holder.checkBox
						.setImageResource(R.drawable.ic_checkbox_uncheck);
			}

			return convertView;
		}
	}

	private TextView titleView;

	private TextView selectAllView;
	private TextView confirmView;

	private ListView listView;

	private ArrayList<SelectItem> items;

	private BaseAdapter adapter;

	/**
	 * Count of items with selected set; comparing it with items.size() tells whether every item is
	 * checked.
	 */
	private int selectedCount;

	private SelectionCallback selectionListener;

	public MultiSelectDialog(Context context) {
		super(context, R.style.CustomDialog);
		initViews();
	}

	private void initViews() {
		// Has to come before setContentView, since Android rejects window feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_mutil_select);
		titleView = (TextView) findViewById(R.id.title);
		selectAllView = (TextView) findViewById(R.id.textview_select_all);
		selectAllView.setOnClickListener(this);
		confirmView = (TextView) findViewById(R.id.textview_confirm);
		confirmView.setOnClickListener(this);
		listView = (ListView) findViewById(R.id.listview_select);
		adapter = new ItemAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		Window window = getWindow();
		window.setBackgroundDrawableResource(R.color.transparent);
	}

	@Override
	public void setTitle(int titleId) {
		titleView.setText(titleId);

	}

	@Override
	public void setTitle(CharSequence title) {
		titleView.setText(title);
	}

	public void setConfirmText(int confirmId) {
		confirmView.setText(confirmId);
	}

	@Override
	public void show() {
		super.show();
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	/**
	 * Rows start unchecked and the count resets; the existing list object is reused.
	 */
	public void setItems(String[] items2) {
		if (items != null) {
			items.clear();
		} else {
			items = new ArrayList<SelectItem>();
		}
		selectedCount = 0;
		for (String text : items2) {
			SelectItem item = new SelectItem();
			item.text = text;
			items.add(item);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	public void setSelectionListener(SelectionCallback listener) {
		selectionListener = listener;
	}

	/**
	 * Repaints just the tapped row instead of refreshing the whole adapter.
	 */
	private void updateCheckbox(View convertView, boolean checked) {
		if (convertView != null && convertView.getTag() != null
				&& convertView.getTag() instanceof ViewHolder) {
			if (checked) {
				ImageView checkBox = ((ViewHolder) convertView.getTag()).checkBox;
				checkBox.setImageResource(R.drawable.ic_checkbox_checked);
			} else {
				ImageView checkBox = ((ViewHolder) convertView.getTag()).checkBox;
				checkBox.setImageResource(R.drawable.ic_checkbox_uncheck);
			}
		}
	}

	private void updateSelectAllText() {
		if (items == null || items.size() == 0) {
			return;
		}
		if (selectedCount == items.size()) { // All selected
			selectAllView.setText("反选");
		} else {
			selectAllView.setText("全选");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The id equals the position because getItemId returns it. Example: three items with two
		// checked; tapping the third makes selectedCount 3, equal to the size, so the select-all
		// label changes.
		if (items == null || id < 0 || id >= items.size()) {
			return;
		}
		SelectItem item = items.get((int) id);
		if (item.selected) {
			item.selected = false;
			selectedCount--;
		} else {
			item.selected = true;
			selectedCount++;
		}
		updateCheckbox(view, item.selected);
		updateSelectAllText();

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.textview_select_all:
			toggleSelectAll();
			break;

		case R.id.textview_confirm:
			confirmSelection();
			break;
		}
	}

	/**
	 * Checked positions are gathered in ascending order, e.g. items a, b, c with b and c checked
	 * give [1, 2]; the finally block dismisses even on the early return or if the callback throws.
	 */
	private void confirmSelection() {
		try {
			if (items == null || items.size() == 0) {
				return;
			}
			if (selectionListener != null) {
				ArrayList<Integer> selectedIndices = new ArrayList<Integer>();
				int length = items.size();
				for (int i = 0; i < length; i++) {
					if (items.get(i).selected) {
						selectedIndices.add(i);
					}
				}
				selectionListener.onSelectionConfirmed(selectedIndices);
			}
		} finally {
			dismiss();
		}
	}

	/**
	 * Only a fully checked list is cleared; any partial selection becomes full. Example: five
	 * items with two checked end with all five checked and selectedCount 5.
	 */
	private void toggleSelectAll() {
		if (items == null || items.size() == 0) {
			return;
		}
		boolean select = true;
		if (selectedCount == items.size()) { // All selected
			selectedCount = 0;
			select = false;
		} else {
			selectedCount = items.size();
		}
		Iterator<SelectItem> iterator = items.iterator();
		while (iterator.hasNext()) {
			iterator.next().selected = select;
		}
		updateSelectAllText();
		adapter.notifyDataSetChanged();
	}

	/**
	 * Positions index the array given to setItems; the list is empty when nothing is checked.
	 */
	public interface SelectionCallback {
		void onSelectionConfirmed(List<Integer> selectedIndices);
	}
}

/*
 * Base dialog that shows an optional title over a vertical list of checkable rows and reports
 * which row was tapped. Subclasses must assign titleView, divider and itemsLayout before
 * setTitleText or selectItem is called, because both use those fields directly. A tap on a
 * CheckableItem passes that view's id to the listener, and any tap closes the dialog. selectItem
 * keeps at most one row checked by clearing the previous row first.
 */
package com.bratalia.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.net.StringUtils;

public class BaseSelectDialog extends Dialog implements View.OnClickListener {
	/**
	 * Contract for the row views held in itemsLayout, so the base class can label rows, mark them
	 * and route their taps to onClick.
	 */
	public interface CheckableItem {
		public void setText(CharSequence text);

		public void setChecked(boolean checked);

		public void setOnClickListener(View.OnClickListener l);
	}

	protected Context context;
	protected TextView titleView;
	protected View divider;
	protected LinearLayout itemsLayout;

	protected Bitmap checkBitmap = null;
	protected Rect bounds = null;
	protected CheckableItem selectedItem = null;
	protected Object tag = null;
	protected boolean keepDivider = true;

	protected BaseSelectDialog(Context context) {
		super(context);
		this.context = context;
	}

	public void setTitleText(String text) {
		// An empty or null title hides the title view. With keepDivider set, the divider becomes
		// INVISIBLE so it still takes up its space; otherwise it is left as it was.
		if (StringUtils.isEmpty((CharSequence) text)) {
			titleView.setVisibility(View.GONE);
			if (keepDivider) {
				divider.setVisibility(View.INVISIBLE);				
			}
		} else {
			titleView.setText(text);
			titleView.setVisibility(View.VISIBLE);
			divider.setVisibility(View.VISIBLE);
		}
	}

	private OnItemSelectedListener listener = null;

	public void setListener(OnItemSelectedListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		// A tap from a view that is not a CheckableItem, or with no listener set, still reaches
		// dismiss below.
		if ((v instanceof CheckableItem) && (this.listener != null)) {
			listener.onItemSelected(v.getId());
		}
		dismiss();
	}

	/**
	 * Here id is the child index in itemsLayout. An out-of-range index returns early and leaves
	 * the current check mark unchanged.
	 */
	public void selectItem(int id) {
		if (id < 0 || id >= itemsLayout.getChildCount()) {
			return;
		}
		// Decoded only on the first selection and kept for later calls.
		if (checkBitmap == null) {
			checkBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_checkbox_checked);
		}

		if (bounds == null) {
			bounds = new Rect();
		}

		if (selectedItem != null) {
			selectedItem.setChecked(false);
		}

		View v = itemsLayout.getChildAt(id);
		if (v instanceof CheckableItem) {
			selectedItem = (CheckableItem) v;
			selectedItem.setChecked(true);
		}
	}

	public interface OnItemSelectedListener {

		public void onItemSelected(int which);
	}
}

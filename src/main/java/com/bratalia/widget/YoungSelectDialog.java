/*
 * Concrete select dialog that builds one checkable row for each string. The constructor order
 * matters: setContentView and initViews fill the base class view fields, and only then are rows
 * added, selectItem called and the title set, since all of these read those fields. Each row's id
 * is its index, so the base listener receives the chosen index. Each row shows a checked or
 * unchecked icon chosen at draw time from its flag.
 */
package com.bratalia.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratalia.R;
import com.utils.AppUtils;

public class YoungSelectDialog extends BaseSelectDialog implements View.OnClickListener {
	/**
	 * Each row is 60 dp tall. A weight-1 area holds the icon on the right, and a weight-2 label
	 * follows with a 10 dp left margin.
	 */
	private class SelectItemView extends LinearLayout implements CheckableItem {
		private ImageView icon;
		private TextView label;
		private boolean checked = false;

		public SelectItemView(Context context, int id, boolean last) {
			super(context);

			setOrientation(LinearLayout.HORIZONTAL);
			LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dpToPx(60.0f));
			setLayoutParams(param);

			// The first row has no border, middle rows a top border, and the last row a top border
			// with corners. A single row has id 0, so it takes the no-border case.
			if (id == 0) {
				setBackgroundResource(R.drawable.clickable_no_border);
			} else if (!last) {
				setBackgroundResource(R.drawable.clickable_top_border);
			} else {
				setBackgroundResource(R.drawable.clickable_top_border_corners);
			}

			RelativeLayout r = new RelativeLayout(context);
			icon = new ImageView(context);
			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);

			p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			p.addRule(RelativeLayout.CENTER_VERTICAL);
			r.addView(icon, p);
			LinearLayout.LayoutParams param1 = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1);
			addView(r, param1);

			label = new TextView(context);
			label.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.medium_text_size));
			label.setTextColor(getResources().getColor(R.color.normal_text_color));
			label.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);

			LinearLayout.LayoutParams param2 = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 2);
			param2.setMargins(AppUtils.dpToPx(10.0f), 0, 0, 0);
			addView(label, param2);

			setClickable(true);
			// The id equals the row's index, which selectItem uses as a child index and onClick
			// passes to the listener.
			setId(id);
		}

		@Override
		public void setText(CharSequence text) {
			label.setText(text);
		}

		@Override
		public void setChecked(boolean checked) {
			// Only stores the flag; the icon is changed in onDraw.
			this.checked = checked;
		}

		@Override
		protected void onDraw(Canvas canvas) {
			if (checked) {
				icon.setImageResource(R.drawable.ic_checkbox_checked);
			} else {
				icon.setImageResource(R.drawable.ic_checkbox_uncheck);
			}

			super.onDraw(canvas);
		}
	}

	public YoungSelectDialog(Context context, String title, String[] items, int selected) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_select_young);
		initViews();

		itemsLayout.removeAllViews();
		for (int i = 0; i < items.length; i++) {
			// Marks the final index so that row gets the cornered background.
			boolean last = ((i + 1) == items.length);
			CheckableItem item = new SelectItemView(context, i, last);
			itemsLayout.addView((View) item);
			item.setText(items[i]);
			item.setOnClickListener(this);
		}
		// An out-of-range selected value leaves every row unchecked.
		selectItem(selected);
		setTitleText(title);
		// A transparent window background lets the layout's own background and the rows' cornered
		// drawables show.
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
	}

	/**
	 * Fills the base class fields from dialog_select_young; the constructor calls this before
	 * anything that uses them.
	 */
	private void initViews() {
		titleView = (TextView) findViewById(R.id.text_view_title);
		divider = findViewById(R.id.divider);
		itemsLayout = (LinearLayout) findViewById(R.id.layout_items);
	}

}

/*
 * Shows a list of text options built from string resource ids, with a 1 px divider between
 * neighbouring items. A tap on an option passes its index to the listener and then dismisses the
 * dialog. Because dividers sit between the options in one container, option i is child 2i, and
 * setItemText and setItemChecked rely on that. A checked option draws an indicator at its right
 * end, using a drawable that setItemChecked loads.
 */
package com.bratalia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.dialog.ActivityDialog;
import com.utils.AppUtils;

public class ItemSelectDialog extends ActivityDialog implements View.OnClickListener {
    protected Context context2;
    protected LinearLayout itemContainer;
    protected Object tag = null;
    protected boolean autoDismiss = true;
    protected Drawable indicatorDrawable = null;
    private ItemSelectListener itemClickListener = null;

    /**
     * Builds the whole list in the constructor, giving each option its index as its view id. For
     * example, four ids give seven children: item, divider, item, divider, item, divider, item.
     */
    public ItemSelectDialog(Context context, int[] textIds) {
        super(context, R.style.CustomDialog);
        context2 = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_select_content);

        itemContainer = (LinearLayout) findViewById(R.id.layout_items);
        // Clears whatever the layout put in the container so that child positions match the 2i
        // rule.
        itemContainer.removeAllViews();
        for (int i = 0; i < textIds.length; i++) {
            OptionItemView itemView = new OptionItemView(context, i);
            itemContainer.addView(itemView);
            itemView.setText(textIds[i]);
            itemView.setOnClickListener(this);

            if (i != textIds.length - 1) {
                itemContainer.addView(new DividerView(context));
            }
        }

        getWindow().setBackgroundDrawableResource(R.color.transparent);
    }

    /**
     * Looks up option id at child id*2; with four options, option 2 is child 4. An index out of
     * range gives null and nothing happens.
     */
    public void setItemText(int id, String text) {
        View item = itemContainer.getChildAt(id * 2);
        if (item != null && item instanceof TextView)
            ((TextView) item).setText(text);
    }

    public void setItemSelectListener(ItemSelectListener listener) {
        itemClickListener = listener;
    }

    @Override
    public void onClick(View v) {
        // Only option views report to the listener, but any click dismisses the dialog.
        if (v instanceof OptionItemView) {
            if (itemClickListener != null)
                itemClickListener.onItemSelected(v.getId());
        }
        dismiss();
    }

    /**
     * The indicator drawable is loaded the first time an option is checked; onDraw needs it before
     * any checked option is drawn.
     */
    public void setItemChecked(int id, boolean checked) {
        if (checked && indicatorDrawable == null)
            indicatorDrawable = context2.getResources().getDrawable(R.drawable.point_indicator);

        View item = itemContainer.getChildAt(id * 2);
        if (item != null && item instanceof TextView)
            ((OptionItemView) item).setChecked(checked);
    }

    private class DividerView extends View {
        public DividerView(Context context) {
            super(context);
            setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
            setBackgroundColor(getResources().getColor(R.color.divider7_color));
        }
    }

    private class OptionItemView extends TextView {
        private boolean checked = false;

        public OptionItemView(Context context, int id) {
            super(context);
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.medium_text_size));
            setBackgroundResource(R.drawable.clickable);
            int padding = AppUtils.dpToPx(15);
            setPadding(padding, 0, padding, 0);
            setClickable(true);
            setHeight(AppUtils.dpToPx(45));
            setGravity(Gravity.CENTER_VERTICAL);
            setTextColor(getResources().getColor(R.color.text_brown));

            // The index set as the id is the value passed to onItemSelected.
            setId(id);
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        /**
         * The indicator is placed 15 dp in from the right edge and centred vertically plus 1 px: a
         * 135 px row with a 24 px icon gets top (135-24)/2+1 = 56. It is drawn before the text, so
         * the text paints over it.
         */
        @Override
        protected void onDraw(Canvas canvas) {
            if (checked) {
                int height = getMeasuredHeight();
                int width = getMeasuredWidth();
                int iHeight = indicatorDrawable.getIntrinsicHeight();
                int iWidth = indicatorDrawable.getIntrinsicWidth();
                int itemLeft = width - iWidth - AppUtils.dpToPx(15);
                int itemTop = (height - iHeight) / 2 + 1;
                indicatorDrawable.setBounds(itemLeft, itemTop, itemLeft + iWidth, itemTop + iHeight);
                indicatorDrawable.draw(canvas);
            }

            super.onDraw(canvas);
        }
    }

    public interface ItemSelectListener {
        void onItemSelected(int id);
    }
}

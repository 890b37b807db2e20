/*
 * Builds a clickable settings-style row entirely in code: an optional icon at the start, a title
 * beside it, an arrow at the end, gray end text before the arrow, an optional bottom divider and a
 * hidden dot indicator. Attributes from R.styleable.custom override the defaults. Children are
 * placed with RelativeLayout rules that refer to the fixed ids 100, 200 and 300, using start/end
 * rules from API 17 on and left/right rules below it. The dot has two prepared layout params, and
 * showEndIndicator chooses between them depending on whether the end text is empty.
 */
package com.bratalia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bratalia.AppGlobals;
import com.bratalia.R;
import com.bratalia.net.StringUtils;
import com.utils.AppUtils;

public class LineLayout extends RelativeLayout {
	private ImageView icon;
	private TextView titleText;
	private TextView endText;
	private ImageView endIndicator;
	
	/**
	 * Pins the dot to the top end corner of the end text, with a negative end margin so it sticks
	 * out past the text.
	 */
	private LayoutParams textIndicatorParams;
	/**
	 * Used when the end text is empty: the dot is centered vertically just before the arrow.
	 */
	private LayoutParams emptyTextIndicatorParams;
	
	public LineLayout(Context context) {
		super(context);
		initLayout(context, null);
	}
	
	public LineLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initLayout(context, attrs);
	}
	
	public LineLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		initLayout(context, attrs);
	}
	
	/**
	 * Runs from every constructor, so every child exists before any public setter is called.
	 */
	private void initLayout(Context context, AttributeSet attrs) {
		setClickable(true);

		int textColor = getResources().getColor(R.color.text_dark_gray_color);
		float textSize = getResources().getDimension(R.dimen.small_text_size);
		String titleString = null;
		String endTextString = null;
		int iconResource = R.drawable.no_cover;
		int iconBackgroundResource = 0;
		int iconPadding = 0;
		getResources().getDimensionPixelSize(R.dimen.default_margin_start_medium);
		int iconWidth = LayoutParams.WRAP_CONTENT;
		int iconHeight = LayoutParams.WRAP_CONTENT;
		int startPadding = getResources().getDimensionPixelSize(R.dimen.default_margin_start_medium);
		boolean drawDivider = false;
		boolean showIcon = true;
		
		// Styled attributes are skipped when attrs is null or in the layout editor, leaving the
		// defaults above.
		if (attrs != null && ! isInEditMode()) {
			TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.custom);
			// The indices are positions in R.styleable.custom's attribute array, so they must
			// follow that declaration's order.
			textColor = array.getColor(2, textColor);
			textSize = array.getDimension(3, textSize);
			titleString = array.getString(1);
			endTextString = array.getString(10);
			iconResource = array.getResourceId(5, R.drawable.no_cover);
			iconBackgroundResource = array.getResourceId(4, 0);
			iconPadding = array.getDimensionPixelSize(12, 0);
			iconWidth = array.getDimensionPixelSize(13, LayoutParams.WRAP_CONTENT);
			iconHeight = array.getDimensionPixelSize(11, LayoutParams.WRAP_CONTENT);
			drawDivider = array.getBoolean(6, false);
			showIcon = array.getBoolean(7, true);
			array.recycle();
		}
		
        LayoutParams iconParams = new LayoutParams(iconWidth, iconHeight);
        // Start/end rules exist only from API 17 (JELLY_BEAN_MR1); older versions get the
        // left/right equivalents.
        if (AppGlobals.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	iconParams.addRule(RelativeLayout.ALIGN_PARENT_START);
        }
        else {
        	iconParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        iconParams.addRule(RelativeLayout.CENTER_VERTICAL);
        
        icon = new ImageView(context);
        icon.setLayoutParams(iconParams);
        icon.setPadding(iconPadding, iconPadding, iconPadding, iconPadding);
        icon.setImageResource(iconResource);
        // Id 100 is the anchor for the title's END_OF or RIGHT_OF rule.
        icon.setId(100);
        
        if (iconBackgroundResource != 0) {
        	icon.setBackgroundResource(iconBackgroundResource);
        }
        
        if (! showIcon) {
        	icon.setVisibility(View.GONE);
        }
        
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // With the icon hidden the title has no anchor and no margin, so it sits right at the
        // row's start padding.
        if (showIcon) {
        	if (AppGlobals.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        		titleParams.addRule(RelativeLayout.END_OF, 100);
        	}
        	else {
        		titleParams.addRule(RelativeLayout.RIGHT_OF, 100);
        	}
        	titleParams.setMargins(getResources().getDimensionPixelSize(R.dimen.default_margin_start), 0, 0, 0);
        }
        
        titleParams.addRule(CENTER_VERTICAL);

        titleText = new TextView(context);
        titleText.setLayoutParams(titleParams);
        titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        titleText.setTextColor(textColor);
        titleText.setText(titleString);
        
        LayoutParams onTheRightParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        onTheRightParams.addRule(CENTER_VERTICAL);
        if (AppGlobals.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	onTheRightParams.addRule(RelativeLayout.ALIGN_PARENT_END);
        }
        else {
        	onTheRightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        
        ImageView arrow = new ImageView(context);
        arrow.setImageResource(R.drawable.icon_going_2x);
        arrow.setLayoutParams(onTheRightParams);
        // The arrow's end padding equals the row's start padding, keeping equal insets on both
        // sides, since the row pads only its start.
        arrow.setPadding(0, 0, startPadding, 0);
        // Id 200 anchors the end text and the empty-text dot position.
        arrow.setId(200);
        
        
        endText = new TextView(context);
        LayoutParams endTextParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (AppGlobals.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	endTextParams.addRule(RelativeLayout.LEFT_OF, 200);
        }
        else {
        	endTextParams.addRule(RelativeLayout.START_OF, 200);
        }

        endTextParams.setMargins(0, 0, AppUtils.dpToPx(10.0F, getContext()), 0);
        endTextParams.addRule(CENTER_VERTICAL);
        endText.setLayoutParams(endTextParams);
        endText.setText(endTextString);
        endText.setTextColor(context.getResources().getColor(R.color.gray));
        endText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.small_text_size));
        // Id 300 is what the dot aligns its top and end edges to.
        endText.setId(300);
        
        endIndicator = new ImageView(context);
        textIndicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (AppGlobals.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	textIndicatorParams.addRule(RelativeLayout.ALIGN_RIGHT, 300);
        }
        else {
        	textIndicatorParams.addRule(RelativeLayout.ALIGN_END, 300);
        }
        textIndicatorParams.addRule(RelativeLayout.ALIGN_TOP, 300);
        // A negative end margin of one dot size moves the dot past the end text's end edge instead
        // of over it.
        textIndicatorParams.setMargins(0, 0, -(int)context.getResources().getDimension(R.dimen.tab_point_indicator_size), 0);
        
        emptyTextIndicatorParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (AppGlobals.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR1) {
        	emptyTextIndicatorParams.addRule(RelativeLayout.LEFT_OF, 200);
        }
        else {
        	emptyTextIndicatorParams.addRule(RelativeLayout.START_OF, 200);
        }
        emptyTextIndicatorParams.addRule(RelativeLayout.CENTER_VERTICAL);
        emptyTextIndicatorParams.setMargins(0, 0, AppUtils.dpToPx(10.0F), 0);
        
        endIndicator.setLayoutParams(textIndicatorParams);
        endIndicator.setImageResource(R.drawable.point_indicator);
        endIndicator.setVisibility(View.GONE);
        
        View divider = new View(context);
        LayoutParams dividerParams = new LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dpToPx(0.5f));
        dividerParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        divider.setLayoutParams(dividerParams);
        divider.setBackgroundColor(getResources().getColor(R.color.divider3_color));
        
        if (! drawDivider) {
        	divider.setVisibility(View.GONE);
        }
        
        // setBackgroundResource is overridden to touch titleText, so this call must stay after
        // titleText is created.
        setPadding(startPadding, 0, 0, 0);
        setBackgroundResource(R.drawable.clickable_white);
        
        // Add order is drawing order: the dot is added last so it is drawn above the end text.
        addView(icon);
        addView(titleText);
        addView(arrow);
        addView(endText);
        addView(divider);
        addView(endIndicator);
	}
	
	public void setTextColor(int textColor) {
		titleText.setTextColor(textColor);
	}
	
	/**
	 * Uses TextView's default unit (scaled pixels), unlike the pixel size applied in initLayout.
	 */
	public void setTextSize(float textSize) {
		titleText.setTextSize(textSize);
	}
	
	public void setText(CharSequence text) {
		titleText.setText(text);
	}
	
	public void setIcon(int resId) {
		icon.setImageResource(resId);
	}
	
	@Override
	public void setBackgroundResource(int resid) {
		super.setBackgroundResource(resid);
		// Each background change also makes the title's own background transparent.
		titleText.setBackgroundColor(getResources().getColor(R.color.transparent));
	}
	
	/**
	 * The placement is chosen from the end text at call time; after setEndText changes between
	 * empty and non-empty, call this again to re-pick it.
	 */
	public void showEndIndicator() {
		endIndicator.setVisibility(View.VISIBLE);
		if (StringUtils.isEmpty(endText.getText())) {
			endIndicator.setLayoutParams(emptyTextIndicatorParams);
		}
		else {
			endIndicator.setLayoutParams(textIndicatorParams);
		}
	}
	
	public void hideEndIndicator() {
		endIndicator.setVisibility(View.GONE);
	}
	
	public void setEndText(CharSequence endTextString) {
		endText.setText(endTextString);
	}
	
	public TextView getEndText() {
		return endText;
	}
}

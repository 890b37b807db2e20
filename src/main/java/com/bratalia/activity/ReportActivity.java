/*
 * Collects a report about the item whose id arrives in the "bid" extra. The user picks a report
 * type from a drop-down dialog, enters a description and a phone number, and submits. TypeDialog
 * lists the report_types strings under the type field, and tapping a row calls selectType, which
 * stores the index in selectedType and hides the dialog. On submit, initMaskView reads
 * selectedType and both text fields, sends them as one signed request on a background thread, and
 * closes the screen.
 */
package com.bratalia.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.dialog.ActivityDialog;
import com.bratalia.net.HttpUtils;
import com.bratalia.net.StatusBarUtils;
import com.utils.AppUtils;
import com.utils.DebugUtils;
import com.utils.config.UrlConfigManager;

public class ReportActivity extends BaseActivity implements View.OnClickListener {

	@AutoFind(viewId = R.id.tv_type)
	TextView typeView;

	@AutoFind(viewId = R.id.edit_desc)
	EditText editDesc;

	@AutoFind(viewId = R.id.tv_submit)
	TextView submitView;

	@AutoFind(viewId = R.id.edit_phone)
	EditText editPhone;

	/**
	 * Stays null when the launching intent has no "bid" extra. Submitting then does nothing and
	 * shows no message.
	 */
	private String reportId = null;
	private String[] typeNames;
	private TypeDialog typeDialog;
	/**
	 * Index into typeNames of the chosen type. It is -1 until the user picks a row, and any value
	 * outside the array makes submit show the no-type message instead of sending.
	 */
	private int selectedType = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_report);

		Intent localIntent = getIntent();
		if (localIntent != null && localIntent.hasExtra("bid")) {
			try {
				reportId = localIntent.getStringExtra("bid");
			} catch (Exception localException) {
				DebugUtils.Logger.logException("report", localException);
			}
		}

		typeNames = getResources().getStringArray(R.array.report_types);
		// Built once and reused. Its content is inflated on the first show, so populateTypes reads
		// typeView's width at that moment, not at creation.
		typeDialog = new TypeDialog(this);

		typeView.setOnClickListener(this);
		submitView.setOnClickListener(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing here keeps a dialog still on screen from outliving this activity's window.
		if (typeDialog != null) {
			typeDialog.dismiss();
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.tv_type:
				typeDialog.showAbove(typeView);
				break;
			case R.id.tv_submit:
				initMaskView();
				break;
			default:
				break;
		}
	}

	/**
	 * Sends the report. All three views and a non-empty reportId are required, otherwise it
	 * returns silently. A selectedType inside typeNames is then required, else only the no-type
	 * toast appears.
	 */
	private void initMaskView() {
		if (typeView != null && editDesc != null && editPhone != null && !TextUtils.isEmpty(reportId)) {
			if (typeNames != null && selectedType >= 0 && selectedType < typeNames.length) {
				// Values are read here on the UI thread and captured as finals, so the background
				// runnable never touches the views.
				final String type = typeNames[selectedType];
				final String desc = editDesc.getText().toString();
				final String phone = editPhone.getText().toString();

				AppUtils.executeRunnable(new Runnable() {
					@Override
					public void run() {
						// Each user value is URI-encoded before it is formatted into the signed
						// "REPORT" URL together with reportId. The fetched text is not examined.
						HttpUtils.fetchTextQuietly(UrlConfigManager.getInstance().formatSignedUrl("REPORT", reportId,
								android.net.Uri.encode(type), android.net.Uri.encode(desc), android.net.Uri.encode(phone)));
					}
				});

				// The toast and finish run right after the request is scheduled and do not depend
				// on its outcome.
				showToastRes(R.string.report_succ);
				finish();
			} else {
				showToastRes(R.string.report_err_no_type);
			}
		}
	}

	/**
	 * Called from a dialog row. An out-of-range index leaves the label and selectedType unchanged,
	 * but the dialog is hidden either way.
	 */
	private void selectType(int index) {
		if (typeView != null && typeNames != null && index >= 0 && index < typeNames.length) {
			typeView.setText(typeNames[index]);
			selectedType = index;
		}

		if (typeDialog != null) {
			typeDialog.hide();
		}
	}

	/**
	 * Drop-down listing every report type, placed just under typeView and matched to its width. As
	 * it shows and hides, the arrow icon on typeView switches between collapse and expand.
	 */
	class TypeDialog extends ActivityDialog {
		protected TypeDialog(Context context) {
			super(context);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// The title feature has to be requested before setContentView, which the framework
			// enforces.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.dialog_report_select);
			populateTypes();
		}

		public void showAbove(View view) {
			if (view != null) {
				int[] viewPosition = new int[2];
				view.getLocationInWindow(viewPosition);
				Window localWindow = getWindow();
				WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
				localLayoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
				localLayoutParams.x = 0;
				// With TOP gravity, y is an offset from the top, so the status bar height is taken
				// off the anchor's in-window position and 2dp are added below the anchor's bottom
				// edge. Example: anchor top 300px, height 100px, status bar 60px and 2dp = 6px at
				// density 3 give y = 346.
				localLayoutParams.y = viewPosition[1] + view.getHeight() - StatusBarUtils.getStatusBarHeight(ReportActivity.this) + AppUtils.dpToPx(2.0F);
				localWindow.setAttributes(localLayoutParams);
				super.show();
				if (typeView != null) {
					// The collapse icon marks the list as open; hide() puts the expand icon back.
					typeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_collapse_gray, 0);
				}
			}
		}

		@Override
		public void hide() {
			if (typeView != null) {
				typeView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_expand_gray, 0);
			}
			super.hide();
		}

		private void populateTypes() {
			if (typeNames != null) {
				if (typeView != null) {
					Window localWindow = getWindow();
					WindowManager.LayoutParams localLayoutParams = localWindow.getAttributes();
					// Width copies typeView's current width, and dimAmount 0 leaves the screen
					// behind undimmed.
					localLayoutParams.width = typeView.getWidth();
					localLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
					localLayoutParams.dimAmount = 0.0f;
					localWindow.setAttributes(localLayoutParams);
					localWindow.setBackgroundDrawable(new ColorDrawable(0xF7F5F2));
				}

				LinearLayout localLinearLayout = (LinearLayout) findViewById(R.id.base);
				// Each row spans the full width (-1 is MATCH_PARENT), is 35dp tall and has 20dp
				// side margins. One params object is shared by all rows.
				LinearLayout.LayoutParams localLayoutParams = new LinearLayout.LayoutParams(-1, AppUtils.dpToPx(35.0F));
				localLayoutParams.setMargins(AppUtils.dpToPx(20.0F), 0, AppUtils.dpToPx(20.0F), 0);
				for (int i = 0; i < typeNames.length; i++) {
					TypeItemView localTypeItemView = new TypeItemView(getContext());
					localTypeItemView.setText(typeNames[i]);
					localLinearLayout.addView(localTypeItemView, localLayoutParams);
					// A per-iteration copy of the index is captured, so each row's listener
					// reports its own position.
					final int typeIndex = i;
					localTypeItemView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							selectType(typeIndex);
						}
					});
				}
			}
		}
	}

	/**
	 * Row view for one report type: text left-aligned and vertically centered, 10dp of left
	 * padding and a clickable background.
	 */
	class TypeItemView extends TextView {
		protected TypeItemView(Context context) {
			super(context);
			setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
			setTextColor(context.getResources().getColor(R.color.text_dark_gray_color));
			// getDimension already returns pixels, so the size is set in pixel units to avoid
			// scaling it twice.
			setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.small_text_size));
			setPadding(AppUtils.dpToPx(10.0F), 0, 0, 0);
			setBackgroundResource(R.drawable.clickable_report_select);
		}
	}
}

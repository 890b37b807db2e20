/*
 * A toolbar view becomes a button that switches the read view into auto speak. bind stores the
 * view and activity, loads a tip string and a gray text span, and registers this object as the
 * click listener. A click asks the activity to enter auto speak and then reload its content.
 * unbind unregisters any download monitor and dismisses any tip dialog that is held.
 */
package com.bratalia.activity.readview;

import android.app.Dialog;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.bratalia.R;
import com.bratalia.control.PluginManager;

public class AutoSpeakButton implements View.OnClickListener {

	private View view;

	private BaseReadViewActivity activity;

	private TipDialog tipDialog;

	private PluginManager.DownloadMonitor progressHandle = null;

	private boolean enabled = true;

	private String tipText;

	private ForegroundColorSpan tipSpan = null;

	/**
	 * Must run before any click, because onClick does nothing while activity is still null.
	 */
	public void bind(View view, BaseReadViewActivity activity) {
		this.view = view;
		this.activity = activity;
		tipText = activity.getResources().getString(
				R.string.more_setting_plugin_progress_tips_2);
		this.view.setOnClickListener(this);
		tipSpan = new ForegroundColorSpan(activity.getResources().getColor(
				R.color.gray));
	}

	public void unbind() {
		if (this.progressHandle != null) {
			progressHandle.unregister();
		}
		if (this.tipDialog != null) {
			tipDialog.dismiss();
		}
	}

	@Override
	public void onClick(View v) {
		if (activity != null && showContentToolbar()) {
			// Entering the mode comes first, so the reload that follows runs with auto speak
			// already entered.
			activity.enterAutoSpeek();
			activity.reloadContent();
		}
	}

	private boolean showContentToolbar() {
		return true;
	}

	private class TipDialog extends Dialog {

		protected TipDialog() {
			super(null);
		}
	}
}

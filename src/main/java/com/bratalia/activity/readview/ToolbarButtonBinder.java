/*
 * A toolbar view becomes a button that puts the activity into auto refresh and then reloads its
 * content. bind must be called first; unbind holds nothing to release.
 */
package com.bratalia.activity.readview;

import android.view.View;

public class ToolbarButtonBinder {

	private View view;
	private BaseReadViewActivity activity;

	public ToolbarButtonBinder() {

	}

	public void bind(View view, BaseReadViewActivity activity) {
		this.view = view;
		this.activity = activity;
		this.view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (ToolbarButtonBinder.this.activity != null) {
					ToolbarButtonBinder.this.activity.enterAutoRefresh();
					ToolbarButtonBinder.this.activity.reloadContent();
				}
			}
		});
	}

	public void unbind() {

	}
}

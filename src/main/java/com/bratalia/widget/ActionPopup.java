package com.bratalia.widget;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Option list without a title; a tap on an option reports its index and closes the list.
 */
public class ActionPopup extends YoungSelectDialog {

	public ActionPopup(Context context, String[] items) {
		super(context, null, items, -1);
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		setListener(listener);
	}

	/**
	 * Closing the list without a choice reports index -1.
	 */
	public void setOnCancelListener(final OnItemSelectedListener listener) {
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (listener != null) {
					listener.onItemSelected(-1);
				}
			}
		});
	}

	/**
	 * Shows the list with the option at index marked.
	 */
	public void show(int index) {
		selectItem(index);
		show();
	}
}

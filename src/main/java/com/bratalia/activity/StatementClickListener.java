/*
 * Opens the statement page in ReaderWebActivity when clicked, passing the fragment's localized
 * statement title and the configured statement URL as intent extras.
 */
package com.bratalia.activity;

import android.content.Intent;
import android.view.View;

import com.bratalia.R;
import com.utils.config.UrlConfigManager;

class StatementClickListener implements View.OnClickListener {
	TopListFragmentV2 fragment;

	@Override
	public void onClick(View v) {
		fragment.startActivity(new Intent(fragment.getActivity(), ReaderWebActivity.class)
				.putExtra("title", fragment.getString(R.string.statement))
				.putExtra("url", UrlConfigManager.getInstance().getStatementUrl()));
	}
}

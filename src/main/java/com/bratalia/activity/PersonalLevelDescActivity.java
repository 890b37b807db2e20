/*
 * Builds the level description page from two tables. The first pairs each level requirement with a
 * title, both taken from string arrays. The second lists experience rules from TaskManager's
 * parallel arrays of names, limits and suffixes. Every row is followed by a horizontal divider.
 */
package com.bratalia.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.ViewGroup;

import com.bratalia.R;
import com.bratalia.control.TaskManager;
import com.bratalia.view.DividedRowLayout;

public class PersonalLevelDescActivity extends BaseActivity {

	@AutoFind(viewId = R.id.layout_title_map)
	private ViewGroup titleMapContainer;

	@AutoFind(viewId = R.id.layout_exp_rule)
	private ViewGroup expRuleContainer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_personal_level_desc);
		initMaskView();
	}

	private void initMaskView() {
		Resources resources = getResources();
		String[] titles = resources.getStringArray(R.array.title_name);
		String[] levelDescs = resources.getStringArray(R.array.title_request_level);

		if (null != titleMapContainer && null != titles && null != levelDescs) {
			// Only as many rows as the shorter array are shown: 10 titles and 8 requirements give
			// 8 rows.
			int count = titles.length > levelDescs.length ? levelDescs.length : titles.length;
			for (int i = 0; i < count; i++) {
				DividedRowLayout row = new DividedRowLayout(this, levelDescs[i], titles[i]);
				titleMapContainer.addView(row);
				titleMapContainer.addView(DividedRowLayout.createHorizontalDivider(this));
			}
		}

		if (null != expRuleContainer) {
			for (int i = 0; i < TaskManager.taskNames.length; i++) {
				String name = TaskManager.taskNames[i];
				// taskLimits and taskSuffixes are indexed by position in taskNames, so both must
				// be at least as long as taskNames.
				int[] limit = TaskManager.taskLimits[i];
				// Single-digit values get a leading space so the columns line up: limit[1] of 5
				// gives " +5" and 20 gives "+20", with the suffix appended after.
				String expString = limit[1] >= 10 ? "+" : " +";
				expString += limit[1] + TaskManager.taskSuffixes[i];
				// The value column is the product of the limit pair: 3 and 5 give "15".
				String expValue = String.valueOf(limit[0] * limit[1]);
				DividedRowLayout row = new DividedRowLayout(this, name, expString, expValue);
				expRuleContainer.addView(row);
				expRuleContainer.addView(DividedRowLayout.createHorizontalDivider(this));
			}
		}
	}

}

/*
 * Shows the top lists as swipeable tabs, with one TopListFragmentV2 for each entry of a string
 * array of titles. Each page gets the matching entry of a label array as its "label" argument, and
 * a TabIndicator tracks the ViewPager. A search button opens SearchAllActivity, and resume and
 * pause report the page start and end to PageStatistics.
 */
package com.bratalia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bratalia.R;
import com.bratalia.activity.searchall.SearchAllActivity;
import com.bratalia.net.PageStatistics;
import com.bratalia.widget.TabIndicator;
import com.utils.AppUtils;

import java.util.ArrayList;

public class DiscoveryFragmentV2 extends Fragment implements
		View.OnClickListener, TopListFragmentV2.ToplistFragmentListener {
	private Activity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_discovery_v2, container,
				false);
		viewPager = (ViewPager) view.findViewById(R.id.viewPager);
		tabIndicator = (TabIndicator) view.findViewById(R.id.tabindicator);
		view.findViewById(R.id.actionbar_image_button_search).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AppUtils.startActivity(activity, SearchAllActivity.class);
					}
				});
		setupTabs();
		return view;
	}

	private void setupTabs() {
		// Titles and labels are paired by index, so the label array must have at least as many
		// entries as the title array, or the loop throws.
		titles = getResources().getStringArray(R.array.toplist_title_name);
		labels = getResources().getStringArray(R.array.toplist_title_label);
		fragments = new TopListFragmentV2[titles.length];
		ArrayList<TabIndicator.TabItem> list = new ArrayList<TabIndicator.TabItem>();

		for (int i = 0; i < titles.length; i++) {
			list.add(new TabIndicator.TabItem(titles[i], 0));
			// All pages are created up front and kept in the array, and the adapter hands back
			// these same instances.
			fragments[i] = new TopListFragmentV2();
			Bundle bundle = new Bundle();
			bundle.putString("label", labels[i]);
			fragments[i].setArguments(bundle);
		}
		// The child fragment manager is used because the pages are nested inside this fragment.
		pagerAdapter = new FragmentPagerAdapter(getChildFragmentManager()) {
			@Override
			public int getCount() {
				return fragments.length;
			}

			@Override
			public Fragment getItem(int position) {
				return fragments[position];
			}

		};
		viewPager.setAdapter(pagerAdapter);

		// The indicator is attached to the pager and also registered as its page-change listener,
		// so the highlighted tab follows swipes.
		tabIndicator.setViewPager(viewPager);
		tabIndicator.setTitle(list);
		viewPager.setOnPageChangeListener(tabIndicator);
		viewPager.setCurrentItem(0);
	}

	private TopListFragmentV2[] fragments;
	private FragmentPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	private TabIndicator tabIndicator;
	private String[] titles, labels;

	// 统计页面

	@Override
	public void onResume() {
		super.onResume();
		// Start and end are paired with resume and pause, so each visible stretch is reported
		// once.
		PageStatistics.onPageStart(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		PageStatistics.onPageEnd(activity);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		// Only the classify search id is handled; it opens ClassifyActivity with an empty string
		// and 1.
		switch (v.getId()) {
		case R.id.text_view_classify_search:
			ClassifyActivity.start(getActivity(), "", 1);

			break;

		default:
			break;
		}
	}

}

/*
 * Shows a set of ranking lists as ViewPager pages under a tab strip. For each entry in the toplist
 * title array it makes one tab and one TopListFragment, whose "label" argument is the label
 * array's entry at the same index, so the label array needs at least as many entries as the title
 * array. The fragments are built up front and served by a FragmentPagerAdapter, and the tab
 * indicator follows the pager's page changes.
 */
package com.bratalia.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.bratalia.R;
import com.bratalia.widget.SimpleActionBar;
import com.bratalia.widget.TabIndicator;

import java.util.ArrayList;

public class TopListActivityV2 extends BaseActivity {

	private static final String TAG =  TopListActivityV2.class.getName();
	private TabIndicator tabIndicator;
	private ViewPager viewPager;
	private FragmentPagerAdapter pagerAdapter;
	private TopListFragment[]  fragments;
	private String[] titles;
	private String[] labels;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top_list_v2);
		viewPager = (ViewPager)findViewById(R.id.viewPager);
		tabIndicator = (TabIndicator)findViewById(R.id.tabindicator);
		SimpleActionBar simpleActionBar = (SimpleActionBar)findViewById(R.id.action_bar);
		simpleActionBar.setupBackButton();
		initMaskView();
	}
	
    private void initMaskView()
    {
    	titles = getResources().getStringArray(R.array.toplist_title_name);
    	labels = getResources().getStringArray(R.array.toplist_title_label);
    	// One fragment per title, created up front and kept in the array that the adapter returns
    	// items from.
    	fragments  = new TopListFragment[titles.length];
    	ArrayList<TabIndicator.TabItem> tabItems = new ArrayList<TabIndicator.TabItem>();
    	for(int i = 0; i < titles.length; i++) {
    		tabItems.add(new TabIndicator.TabItem(titles[i], 0));
    		fragments[i] = new TopListFragment();
    		Bundle bundle = new Bundle();
    		bundle.putString("label", labels[i]);
    		fragments[i].setArguments(bundle);
    	}
    	pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
			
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
    	// The indicator is tied to the pager before its titles are set and before it starts
    	// receiving page changes.
    	tabIndicator.setViewPager(viewPager);
    	tabIndicator.setTitle(tabItems);
    	viewPager.setOnPageChangeListener(tabIndicator);
    	// Opens on the first list.
    	viewPager.setCurrentItem(0);
    }
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
}

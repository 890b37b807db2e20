/*
 * Builds a list of navigation rows, each tagged with a string and bound to an activity class that
 * opens on click. The row tagged "faxian005" first asks for location consent and shows that prompt
 * until the user accepts it once. Some rows are bound but hidden, and the discover row is hidden
 * and left unbound for one channel name. The host activity captured in onCreate is used by every
 * click handler.
 */
package com.bratalia.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bratalia.R;
import com.bratalia.activity.searchall.SearchAllActivity;
import com.bratalia.control.ConfigManager;
import com.bratalia.dialog.MessageDialog;
import com.bratalia.widget.LineLayout;
import com.utils.AppUtils;
import com.utils.config.ReaderSettings;

public class DiscoveryFragment extends Fragment {
	private Activity activity;
	/**
	 * This always returns false.
	 */
	public static boolean isLocationSupported(){
		return false;
	}
	@Override 
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This is stored for the click handlers, which start activities and build dialogs from it.
		activity = getActivity();
	}
	
	private void bindNavigation(View view, final Class<?> target) {
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only LineLayout views react; every row bound in onCreateView is one.
				if(v instanceof LineLayout){
					// the nearby shelf asks for location consent once before opening
					if("faxian005".equals((String) v.getTag()) && !ConfigManager.isLocationPromptShown()){
						MessageDialog messageDialog = new MessageDialog(activity);
						messageDialog.setTitle(R.string.alert_title);
						messageDialog.setMessage(R.string.shelf_location_request_msg);
						messageDialog.setPositiveButton(R.string.shelf_location_request_positive, new View.OnClickListener(){
							@Override
							public void onClick(View v) {
								ConfigManager.markLocationPromptShown();
								AppUtils.startActivity(activity, target);
							}
						});
						messageDialog.show();
					}else{
						AppUtils.startActivity(activity, target);
					}
				}
			}
		});
	}

	private LineLayout searchLine,topListLine,categoryLine,
	recommendLine,nearbyLine,voteLine,discoverLine;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_discovery, 
				container, false);
		searchLine =  (LineLayout)view.findViewById(R.id.line_search);
		searchLine.setTag("faxian001");
		bindNavigation(searchLine, SearchActivity.class);
		topListLine =  (LineLayout)view.findViewById(R.id.line_top_list);
		topListLine.setTag("faxian002");
		bindNavigation(topListLine, TopListActivityV2.class);
		categoryLine =  (LineLayout)view.findViewById(R.id.line_book_category);
		categoryLine.setTag("faxian003");
		bindNavigation(categoryLine, BookCategoryActivityV2.class);
		recommendLine =  (LineLayout)view.findViewById(R.id.line_recommendation);
		recommendLine.setTag("faxian004");
		bindNavigation(recommendLine, RecommendationActivity.class);
		nearbyLine = (LineLayout)view.findViewById(R.id.line_nearly_bookshelf);
		nearbyLine.setTag("faxian005");
		bindNavigation(nearbyLine, NearbyActivity.class);
		voteLine = (LineLayout)view.findViewById(R.id.line_vote);
		voteLine.setTag("faxian006");
		bindNavigation(voteLine, VoteActivity.class);
		// The vote row keeps its click binding but starts hidden.
		voteLine.setVisibility(View.GONE);
		discoverLine = (LineLayout)view.findViewById(R.id.line_discover);
		// For that channel name the row is hidden and gets neither a tag nor a click handler.
		if(ReaderSettings.channelName.equals("napp_py"))
			discoverLine.setVisibility(View.GONE);
		else {
			discoverLine.setTag("faxian007");
			bindNavigation(discoverLine, DiscoverActivity.class);
		}
		LineLayout searchAllLine = (LineLayout)view.findViewById(R.id.line_search_all);
		searchAllLine.setTag("faxian011");
		bindNavigation(searchAllLine, SearchAllActivity.class);
		// Like the vote row, the search-all row is bound but starts hidden.
		searchAllLine.setVisibility(View.GONE);
		
		LineLayout bookListLine =  (LineLayout)view.findViewById(R.id.line_book_list);
		bookListLine.setTag("faxian012");
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
}

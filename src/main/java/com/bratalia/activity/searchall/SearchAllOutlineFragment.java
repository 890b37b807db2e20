/*
 * Shows the saved search history as a list, or an empty view when there is none. The history is
 * read from SearchHistory on an AsyncTask started from onCreateView and stored in historyItems,
 * which both the adapter and updateEmptyState read. Tapping a row passes its keyword and type to
 * the host SearchAllActivity, and the add icon copies the keyword into its search field. The clear
 * button asks for confirmation, then cancels any running load and clears the stored history.
 */
package com.bratalia.activity.searchall;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.activity.SearchActivity;
import com.bratalia.control.SearchHistory;
import com.bratalia.dialog.MessageDialog;
import com.bratalia.net.PageStatistics;

/**
 * 搜索 - 搜索轮廓，历史记录
 */

public class SearchAllOutlineFragment extends Fragment {
	private final String TAG = "SearchAllOutlineFragment";



	private View historyLayout;
	private ListView historyList;

	private static int paddingSmall = 8;
	private static int paddingLarge = 16;
	private View emptyView;
	private FragmentActivity activity;
	private HistoryAdapter historyAdapter;

	/**
	 * Stays null until a load delivers data, so the adapter reports zero rows until then.
	 */
	private SearchHistory.HistoryItem[] historyItems = null;
	private int pendingCount = 0;

	/**
	 * Non-null while a load is running, which keeps loadHistory from starting a second one.
	 */
	private AsyncTask loadTask = null;
	private LayoutInflater inflater = null;
	private MessageDialog clearDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The host activity is captured here and later cast to SearchAllActivity by the click
		// handlers.
		activity = getActivity();
		historyAdapter = new HistoryAdapter();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
         /*
            加载搜索主页
          */
		View layout = inflater.inflate(R.layout.fragment_search_outline, container, false);
		bindClearButton(layout);
		// Kept for the adapter's getView, so rows can only be built after this method has run.
		this.inflater = inflater;

		historyLayout = layout.findViewById(R.id.layout_history);
		((View)historyLayout.getParent()).setBackgroundColor(Color.WHITE);
		historyList = (ListView) layout.findViewById(R.id.listview_history);
		historyList.setAdapter(historyAdapter);
		emptyView = layout.findViewById(R.id.empty_view);

		loadHistory();

		// Forwards list touches to the host when it listens for them, for example so it can hide
		// the keyboard.
		if (activity instanceof View.OnTouchListener) {
			historyLayout.setOnTouchListener((View.OnTouchListener)activity);
			historyList.setOnTouchListener((View.OnTouchListener)activity);
		}

		historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> l, View v, int position, long id) {
				((SearchAllActivity)activity).onSuggestionSelected(historyItems[position].keyword,historyItems[position].type);
			}
		});
		return layout;
	}

	private void bindClearButton(View layout) {
		// 清空历史
		layout.findViewById(R.id.button_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The dialog is built on the first click and reused afterwards.
				if (clearDialog == null) {
					clearDialog = new MessageDialog(activity);
					// 弹出清空历史记录框
					clearDialog.setTitle(R.string.alert_title);
					clearDialog.setMessage(R.string.search_clear_history);
					clearDialog.setPositiveButton(R.string.confirm, new View.OnClickListener() {// 确定
								@Override
								public void onClick(View view) {
									if (loadTask != null) {
										// cancel(false) lets a running read finish, but
										// onCancelled runs in place of onPostExecute, so the
										// cleared list is not refilled with stale items.
										loadTask.cancel(false);
									}
									// 清空数据库数据
									SearchHistory.getAllInstance().clearHistory();
									historyItems = null;
									updateEmptyState();
									// 刷新 listview适配器
									historyAdapter.notifyDataSetChanged();
								}
							});

					clearDialog.setNegativeButton(R.string.cancel, null);// 取消
				}
				clearDialog.show();// 弹出窗口
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		PageStatistics.onResume(activity);//页面统计
	}

	@Override
	public void onPause() {
		super.onPause();
		PageStatistics.onPause(activity);
	}

	@SuppressWarnings("unchecked")
	private void loadHistory() {
		// Shows the empty view until the load delivers items.
		updateEmptyState();
		// load history
		if (loadTask == null) {
			try {
                   /*
                   加载搜索历史的数据
                    */
				loadTask = new AsyncTask() {
                    /*
                    在doInBackground中获取select后的数据
                     */

					@Override
					protected Object doInBackground(Object... params) {
						SearchHistory.HistoryItem[] items = SearchHistory.getAllInstance().getHistory();
						return items;
					}

					/*
					  在onPostExecute中进行UI相关的操作，比如说控件的设置。
					  若没结果，不进行适配。
					  */
					@Override
					protected void onPostExecute(Object result) {
						// A null result leaves the previous items in place.
						if (result != null) {
							historyItems = (SearchHistory.HistoryItem[]) result;
							historyAdapter.notifyDataSetChanged();
						}
						// Cleared so a later loadHistory can start a new load.
						loadTask = null;
						updateEmptyState();
					}

					@Override
					protected void onCancelled() {
						loadTask = null;
						historyAdapter.notifyDataSetChanged();
					}
				};
				loadTask.execute();
			} catch (Exception e) {
				e.printStackTrace();
				// Resets loadTask when starting the task fails, so a later call can try again.
				loadTask = null;
			}
		}
	}

	private void updateEmptyState() {
		// Both null and a zero-length array count as empty.
		if (historyItems == null || historyItems.length == 0) {
			historyLayout.setVisibility(View.GONE);
			emptyView.setVisibility(View.VISIBLE);
		} else {
			historyLayout.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
		}
	}

	/*
	历史搜索记录适配器
	 */

	class HistoryAdapter extends BaseAdapter {

		@Override
		public Object getItem(int arg0) {
			return getHistoryItem(arg0);
		}

		@Override
		public int getCount() {
			return historyItems == null ? 0 : historyItems.length;
		}

		public SearchHistory.HistoryItem getHistoryItem(int arg0) {
			return historyItems[arg0];
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final SearchHistory.HistoryItem item = getHistoryItem(position);

			View row = convertView;
			// convertView is reused, but the child views are looked up on every call.
			if(row == null){
				row = inflater.inflate(R.layout.listview_item_search_history, parent, false);
			}
			ImageView iconLeft = (ImageView) row.findViewById(R.id.history_icon_left);
			/**
			 * 根据type 设置图标
			 */
			iconLeft.setImageResource(SearchActivity.iconForType(item.type));

			TextView textView = (TextView) row.findViewById(R.id.textview_history);
			textView.setText(item.keyword);

			View imgViewAdd = row.findViewById(R.id.imgview_add);
			// The listener is set again on each call because a reused row may now show a different
			// item.
			imgViewAdd.setOnClickListener(new android.view.View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// 向顶部搜索栏 字体，填入搜索历史内容
					((SearchAllActivity)activity).setKeyword(item.keyword);
				}
			});

			// The row's tag carries the keyword it displays.
			row.setTag(item.keyword);
			return row;
		}

	}

}

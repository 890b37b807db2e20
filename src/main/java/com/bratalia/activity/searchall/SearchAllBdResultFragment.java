/*
 * Shows, for one book, a list of per-site results with the keyword highlighted. showResults either
 * displays the results it is given or, when there are none, shows a waiting dialog and asks
 * BookSearcher to search the book across sites. The first list of site results is sorted so
 * blocked hosts come first, then displayed on the UI thread if the fragment is still attached.
 * Tapping a row opens SearchAllWebViewActivity on that result's jump URL and host.
 */
package com.bratalia.activity.searchall;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratalia.R;
import com.bratalia.control.BookSearcher;
import com.bratalia.dialog.WaitingDialog;
import com.bratalia.net.PageStatistics;
import com.bratalia.net.StringUtils;
import com.bratalia.modal.Book;
import com.utils.ResultDispatcher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import qihoo.cn.searchtrans.SiteInfoResult;

/**
 * 全网搜索
 */

public class SearchAllBdResultFragment extends Fragment {

	private final String TAG = "SearchAllResultFragment";
	private WaitingDialog loadingDialog;
	private FragmentActivity activity;
	private ListView listView;
	/**
	 * Taken from the book name in showResults and used by the adapter to find the highlight
	 * positions.
	 */
	private String keyword;
	private String statusText = "";
	private String hintText = "";
	private int pageIndex = 0;
	private ForegroundColorSpan highlightSpan = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// activity and loadingDialog exist only after the view is created, so showResults must not
		// be called earlier.
		activity = getActivity();
		View layout = inflater.inflate(R.layout.fragment_search_result_listview, container, false);
		listView = (ListView) layout.findViewById(R.id.listView_book);
		loadingDialog = new WaitingDialog(activity);
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		PageStatistics.onResume(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		PageStatistics.onPause(activity);
	}

	public void showResults(final Book.BookMeta bookMeta, List<SiteInfoResult> results) {
		if (bookMeta != null) {
			keyword = bookMeta.name;
		}

		// The given results are used only when both the book and a non-empty list are present; any
		// other case starts a network search.
		if (bookMeta != null && results != null && !results.isEmpty()) {
			showList(bookMeta, results);
		} else {
			loadingDialog.show();
			List<Book.BookMeta> metas = new ArrayList<Book.BookMeta>();
			metas.add(bookMeta);
			BookSearcher.searchMetaAcrossSites(activity, metas, new BookSearcher.MetaSearchCallback() {
				@Override
				public void onResult(BookSearcher.MetaSearchResult result) {
					loadingDialog.hide();
					if (result != null && result.siteResults != null && result.siteResults.size() > 0) {
						// Only the first list of site results is used, matching the single book
						// placed in metas.
						final List<SiteInfoResult> items = result.siteResults.get(0);
						// Blocked hosts map to 0 and others to 1, so blocked ones sort first, and
						// Collections.sort is stable so each group keeps its order. Example: [open
						// A, blocked B, open C] becomes [B, A, C].
						Collections.sort(items, new Comparator<SiteInfoResult>() {
							@Override
							public int compare(SiteInfoResult r1, SiteInfoResult r2) {
								int v1 = r1.isHostBlocked() ? 0 : 1;
								int v2 = r2.isHostBlocked() ? 0 : 1;
								return v1 - v2;
							}
						});

						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// The list is touched only while the fragment is still added to
								// its activity.
								if (SearchAllBdResultFragment.this.isAdded()) {
									showList(bookMeta, items);
								}
							}
						});
					} else {
						// A null or empty result is reported the same way as a network error.
						onError("");
					}
				}

				@Override
				public void onError(String key) {
					loadingDialog.hide();
					ResultDispatcher.reset();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The toast appears only while the fragment is attached and its
							// activity is not finishing.
							if (SearchAllBdResultFragment.this.isAdded() && activity != null && !activity.isFinishing()) {
								Toast.makeText(activity, SearchAllBdResultFragment.this.getString(R.string.err_net), Toast.LENGTH_SHORT).show();
							}
						}
					});
				}
			});
		}
	}

	private void showList(final Book.BookMeta m, final List<SiteInfoResult> results) {
		BdResultAdapter adapter = new BdResultAdapter(results);
		// A new adapter replaces the old one on each call. The list has no headers, so the click
		// index maps straight into results.
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View v, int index, long arg3) {
				SiteInfoResult result = results.get(index);

				SearchAllWebViewActivity.launchBookPage(activity, result.jumpUrl, result.host, m);
			}
		});

	}

	class BdResultAdapter extends BaseAdapter {
		List<SiteInfoResult> results;

		public BdResultAdapter(List<SiteInfoResult> results) {
			this.results = results;
		}

		@Override
		public int getCount() {
			return results.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the result object.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		private class ResultViewHolder {
			TextView nameView;
			TextView authorView;
			TextView moreView;

			public ResultViewHolder(View view) {
				nameView = (TextView) view.findViewById(R.id.textview_book_name);
				authorView = (TextView) view.findViewById(R.id.textview_book_author);
				moreView = (TextView) view.findViewById(R.id.tv_more);
			}
		}

		@Override
		public View getView(int position, View row, ViewGroup parent) {
			// Rows are inflated once and their holder is kept in the tag for reuse.
			if (row == null) {
				row = LayoutInflater.from(getActivity()).inflate(R.layout.listview_item_search_all_bd, parent, false);
				ResultViewHolder holder = new ResultViewHolder(row);
				row.setTag(holder);
			}

			ResultViewHolder holder = (ResultViewHolder) row.getTag();

			SiteInfoResult result = results.get(position);
			holder.moreView.setText(result.host);
			Drawable moreIcon = null;
			// Blocked hosts get a trailing icon. Otherwise the drawables are cleared, because a
			// recycled row may still carry the icon.
			if (result.isHostBlocked()) {
				moreIcon = getResources().getDrawable(R.drawable.ic_shuidi_blue);
				holder.moreView.setCompoundDrawablesWithIntrinsicBounds(null, null, moreIcon, null);
			} else {
				holder.moreView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			}
			// Each start index gets a span of keyword length. Example: if indexesOf returns [0, 3]
			// for "ab ab" and "ab", ranges 0–2 and 3–5 turn red.
			ArrayList<Integer> keys = StringUtils.indexesOf(result.desc, keyword);
			if (keys.isEmpty()) {
				holder.authorView.setText(result.desc);
			} else {
				SpannableStringBuilder style = new SpannableStringBuilder(result.desc);
				for (int i = 0; i < keys.size(); i++) {
					int start = keys.get(i);
					// A new span is needed per match, because setting the same span object again
					// on a Spannable moves it instead of adding a second one.
					highlightSpan = new ForegroundColorSpan(getResources().getColor(R.color.bd_red));
					style.setSpan(highlightSpan, start, start + keyword.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
				holder.authorView.setText(style);
			}

			// The title is highlighted with the same rule as the description.
			keys = StringUtils.indexesOf(result.title, keyword);
			if (keys.isEmpty()) {
				holder.nameView.setText(result.title);
			} else {
				SpannableStringBuilder style = new SpannableStringBuilder(result.title);
				for (int i = 0; i < keys.size(); i++) {
					int start = keys.get(i);
					highlightSpan = new ForegroundColorSpan(getResources().getColor(R.color.bd_red));
					style.setSpan(highlightSpan, start, start + keyword.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}
				holder.nameView.setText(style);
			}

			return row;
		}
	}
}

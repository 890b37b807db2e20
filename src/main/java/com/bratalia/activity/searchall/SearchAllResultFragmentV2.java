/*
 * Runs a two-stage book search and shows the results as a list. The novel search finds book
 * metadata for the keyword. Each found book is then looked up across sites, and each row links to
 * up to three of those sites. search() first filters out quick repeats, records history and calls
 * startSearch(), which cancels any running task, shows the waiting dialog and starts
 * BookSearcher.searchNovel. Its callback passes the books to searchMetaAcrossSites, whose result
 * becomes the list adapter. onCreateView must run before search(), because activity, listView and
 * loadingIndicator are assigned there.
 */
package com.bratalia.activity.searchall;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratalia.R;
import com.bratalia.control.BookSearcher;
import com.bratalia.control.BookSearcher.MetaSearchCallback;
import com.bratalia.control.BookSearcher.MetaSearchResult;
import com.bratalia.control.BookSearcher.NovelSearchCallback;
import com.bratalia.control.BookSearcher.NovelSearchResult.YuewenInfo;
import com.bratalia.control.BookshelfController.BookshelfItem;
import com.bratalia.control.SearchHistory;
import com.bratalia.dialog.WaitingDialog;
import com.bratalia.net.StringUtils;
import com.bratalia.net.PageStatistics;
import com.bratalia.modal.Book.BookMeta;
import com.utils.TimeUtils;
import com.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import qihoo.cn.searchtrans.SiteInfoResult;

public class SearchAllResultFragmentV2 extends Fragment {

	private final String tag = "SearchAllResultFragment";

	private FragmentActivity activity;

	private ListView listView;
	private WaitingDialog loadingIndicator;
	/**
	 * Holds the running searchNovel task so that starting a new search can cancel it first.
	 */
	private AsyncTask searchTask;

	private String keyword = "";
	/**
	 * Set only when search() accepts a keyword. It drives the repeat guard, and the adapter uses
	 * it to highlight matches in site titles.
	 */
	private String lastKeyword = "";
	/**
	 * Time of the last accepted search, in the units returned by TimeUtils.currentTime().
	 */
	private int lastSearchTime = 0;

	@Override
	public void onResume() {
		super.onResume();
		PageStatistics.onPageResume(activity);
	}

	@Override
	public void onPause() {
		super.onPause();
		PageStatistics.onPagePause(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Stored for the whole fragment. onResume, onPause, the toasts and the result callbacks
		// all use this reference.
		activity = getActivity();

		View view = inflater.inflate(
				R.layout.fragment_search_result_listview, container,
				false);

		listView = (ListView) view.findViewById(R.id.listView_book);
		loadingIndicator = new WaitingDialog(activity);

		return view;
	}

	/**
	 * Caches one row's views. The holder is stored as the row's tag so a recycled row skips the
	 * findViewById lookups.
	 */
	final class ViewHolder {

		TextView nameView;
		TextView authorView;
		LinearLayout moreView;

		LinearLayout site1Layout;
		LinearLayout site2Layout;
		LinearLayout site3Layout;

		TextView name1View;
		TextView name2View;
		TextView name3View;
		TextView desc1View;
		TextView desc2View;
		TextView desc3View;

		public ViewHolder(View view) {
			nameView = (TextView) view.findViewById(R.id.textview_book_name);
			authorView = (TextView) view
					.findViewById(R.id.textview_book_author);
			moreView = (LinearLayout) view
					.findViewById(R.id.tv_more);

			site1Layout = (LinearLayout) view
					.findViewById(R.id.item_ll_1);
			site2Layout = (LinearLayout) view
					.findViewById(R.id.item_ll_2);
			site3Layout = (LinearLayout) view
					.findViewById(R.id.item_ll_3);

			name1View = (TextView) view.findViewById(R.id.item_name_1);
			name2View = (TextView) view.findViewById(R.id.item_name_2);
			name3View = (TextView) view.findViewById(R.id.item_name_3);
			desc1View = (TextView) view.findViewById(R.id.item_desc_1);
			desc2View = (TextView) view.findViewById(R.id.item_desc_2);
			desc3View = (TextView) view.findViewById(R.id.item_desc_3);

		}
	}

	/**
	 * Reads result.books and result.siteResults in parallel: position i of the books list matches
	 * site list i.
	 */
	class SearchResultAdapter extends BaseAdapter {

		private MetaSearchResult result;

		public SearchResultAdapter(MetaSearchResult result) {
			this.result = result;
		}

		@Override
		public int getCount() {
			return result.books.size();
		}

		@Override
		public Object getItem(int arg0) {
			// Returns the position itself, not the BookMeta at that position.
			return arg0;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(int arg0, View arg1, ViewGroup arg2) {

			final BookMeta info = result.books.get(arg0);
			final ArrayList<SiteInfoResult> items = result.siteResults.get(arg0);

			ViewHolder holder;

			// A null convertView means a new row is inflated and given a holder. Otherwise the
			// recycled row's holder is reused and every field is overwritten below.
			if (arg1 == null) {
				arg1 = LayoutInflater.from(getActivity()).inflate(
						R.layout.listview_item_search_all, arg2,
						false);

				holder = new ViewHolder(arg1);
				arg1.setTag(holder);

			} else {
				holder = (ViewHolder) arg1.getTag();
			}

			holder.nameView.setText(info.name);
			holder.authorView.setText(" | " + info.author);

			bindItem(info, items, holder);

			holder.moreView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
				}
			});

			return arg1;

		}

		private void bindItem(final BookMeta meta,
				ArrayList<SiteInfoResult> items, final ViewHolder holder) {

			// All three site rows are hidden first because a recycled row may still show the
			// previous book's sites. bindSite makes each row visible again as it binds it.
			holder.site1Layout.setVisibility(View.GONE);
			holder.site2Layout.setVisibility(View.GONE);
			holder.site3Layout.setVisibility(View.GONE);

			try {

				// Blocked hosts score 0 and others score 1, so an ascending sort puts blocked
				// hosts first. Collections.sort is stable, so [open A, blocked B, open C] becomes
				// [B, A, C]. The sort changes the list held in the result in place, and sorting it
				// again on the next getView gives the same order.
				Collections.sort(items, new Comparator() {

					@Override
					public int compare(Object object1, Object object2) {

						return compareSites((SiteInfoResult) object1,
								(SiteInfoResult) object2);
					}

					public int compareSites(SiteInfoResult item1,
							SiteInfoResult item2) {

						int h1 = 0;
						int h2 = 0;

						if (item1.isHostBlocked()) {
							h1 = 0;
						} else {
							h1 = 1;
						}

						if (item2.isHostBlocked()) {
							h2 = 0;
						} else {
							h2 = 1;
						}

						return h1 - h2;

					}

				});

				// Rows bound before items.get throws stay visible. With two sites, rows 1 and 2
				// show, get(2) throws, and row 3 stays hidden. If items is null, the sort throws
				// and all three rows stay hidden.
				bindSite(items.get(0), holder.name1View, holder.desc1View, meta);
				bindSite(items.get(1), holder.name2View, holder.desc2View, meta);
				bindSite(items.get(2), holder.name3View, holder.desc3View, meta);

			} catch (Exception e) {
				// fewer than three sites: the remaining rows stay hidden
			}

		}

		/**
		 * The parent of nameView is the site row. That row is shown and, when clicked, opens the
		 * site's jumpUrl and host together with the book's metadata.
		 */
		private void bindSite(final SiteInfoResult item, TextView nameView,
				TextView descView, final BookMeta meta) {

			((View) nameView.getParent()).setVisibility(View.VISIBLE);
			((View) nameView.getParent()).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					SearchAllWebViewActivity.launchBookPage(activity,
							item.jumpUrl, item.host, meta);
				}

			});

			// Each start index returned for lastKeyword in the title gets a red span the length of
			// the keyword. For example, indexes 0 and 3 with a two-character keyword colour
			// positions 0–1 and 3–4.
			final ArrayList<Integer> hightlight = StringUtils
					.indexesOf(item.title, lastKeyword);
			
			if (hightlight.isEmpty()) {
				nameView.setText(item.title);
			} else {

				SpannableStringBuilder spannable = new SpannableStringBuilder(
						item.title);
				for (int i = 0; i < hightlight.size(); i++) {

					final int idx = hightlight.get(i);
					spannable.setSpan(new ForegroundColorSpan(

							SearchAllResultFragmentV2.this

							.getResources().getColor(R.color.bd_red)),
							idx, idx + lastKeyword.length(),
							Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}

				nameView.setText(spannable);

			}

			// A blocked host gets a drawable at the right end of its host text. The else branch
			// clears it because a recycled view may still carry it.
			if (item.isHostBlocked()) {
				descView.setCompoundDrawablesWithIntrinsicBounds(
						null,
						null,
						SearchAllResultFragmentV2.this.getResources()
								.getDrawable(R.drawable.ic_shuidi_blue),
						null);

			} else {
				descView.setCompoundDrawablesWithIntrinsicBounds(null, null,
						null, null);
			}

			descView.setText(item.host);
		}

	}

	public void search(String keyword) {
		this.keyword = StringUtils.normalize(keyword);
		final int now = TimeUtils.currentTime();

		// Rejects the same normalized keyword when it comes again within 3 units of the last
		// accepted search. For example, a last accepted time of 8 and a current time of 10 gives 2
		// < 3, so a toast is shown and no search runs.
		if (lastKeyword != null && lastKeyword.equals(this.keyword)
				&& TimeUtils.currentTime() - lastSearchTime < 3) {
			Toast.makeText(activity, getString(R.string.err_repeat_ops),
				Toast.LENGTH_SHORT).show();

		} else {
			// History, lastSearchTime and lastKeyword are updated even when startSearch rejects an
			// empty keyword. Repeating an empty entry inside the window therefore shows the repeat
			// toast instead.
			SearchHistory.getAllInstance().addHistory(this.keyword);
			lastSearchTime = now;
			startSearch(this.keyword);
			lastKeyword = this.keyword;
		}
	}

	private void startSearch(String keyword) {
		if (StringUtils.isEmpty(keyword)) {
			Toast.makeText(activity, getString(R.string.err_input_empty),
				Toast.LENGTH_SHORT).show();
			return;
		} else {

			NovelSearchCallback callback = new NovelSearchCallback() {

				@Override
				public void onResult(BookshelfItem bookIds,
						boolean bloomSearchTimeout,
						List<BookMeta> list, int start,
						YuewenInfo yuewenInfo, String errorCode) {

					// Results that arrive while isAdded() is false are dropped without touching views.
					if (!isAdded()) {
						return;
					}

					boolean launchSearch = true;
					// A non-empty errorCode goes through this callback's own onError, which maps
					// "net" and "cancelled".
					if (!TextUtils.isEmpty(errorCode)) {
						onError(errorCode);
						launchSearch = false;

					} else {
						// A valid YuewenInfo is converted and inserted at position 0, so it
						// becomes the first book in the list.
						if (list != null && yuewenInfo != null
								&& yuewenInfo.isValid()) {
							list.add(0, yuewenInfo.toBookMeta());
						}

						// With no books, the dialog is hidden and a toast is shown. The list stays
						// hidden because only a meta result makes it visible again.
						if (list == null || list.isEmpty()) {
							loadingIndicator.hide();
							Toast.makeText(activity, getString(R.string.empty_book_list),
									Toast.LENGTH_SHORT).show();
							launchSearch = false;
						}

					}

					if (launchSearch) {
						BookSearcher.searchMetaAcrossSites(activity, list,
								new MetaSearchCallback() {

									@Override
									public void onResult(
											final MetaSearchResult result) {

										loadingIndicator.hide();
										// The adapter and visibility changes run inside
										// runOnUiThread because view changes must happen on the UI
										// thread.
										activity.runOnUiThread(new Runnable() {

											@Override
											public void run() {

												listView.setAdapter(new SearchResultAdapter(
														result));
												listView.setVisibility(View.VISIBLE);

											}
										});

									}

									@Override
									public void onError(String result) {
										loadingIndicator.hide();
										activity.runOnUiThread(new Runnable() {

											@Override
											public void run() {
												// Checked again inside the runnable because the
												// fragment may be detached by the time it runs.
												if (!isAdded()) {
													return;
												}
												Toast.makeText(activity,
														getString(R.string.err_net),
														Toast.LENGTH_SHORT).show();
											}
										});

									}

								});
					}

				}

				@Override
				public void onError(String msg) {
					if (!isAdded()) {
						return;
					}

					loadingIndicator.hide();
					if (msg != null) {
						// "net" shows the network error string, "cancelled" shows nothing, and any
						// other message is shown as it is.
						if (msg.equals("net")) {
							Toast.makeText(activity, getString(R.string.err_net),
								Toast.LENGTH_SHORT).show();
						} else if (msg.equals("cancelled")) {
							// a cancelled search shows no message
						} else {
							Toast.makeText(activity, msg,
								Toast.LENGTH_SHORT).show();
						}
					}
				}

			};

			// A previous search still running is cancelled before the new one starts.
			if (!AppUtils.isTaskFinished(searchTask)) {
				searchTask.cancel(true);

			}

			// The dialog shows and the list hides until the cross-site result sets a new adapter
			// and shows the list again.
			loadingIndicator.show();
			listView.setVisibility(View.GONE);
			searchTask = BookSearcher.searchNovel(keyword, callback, 0, 5, 0);

		}
	}

}

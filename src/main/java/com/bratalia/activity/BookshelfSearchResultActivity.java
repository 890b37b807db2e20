/*
 * Shows bookshelf search results, page by page, for a query taken from the launching intent. Each
 * call to showShareDialog asks BookshelfController.searchBooks for the next page and appends it to
 * the shared results list, which the adapter reads. onResume loads the first page, and onRefresh
 * loads later pages. Tapping a row opens the book's intro page, and tapping a row's button layout
 * opens the book itself.
 */
package com.bratalia.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.control.BookshelfController;
import com.bratalia.control.ConfigManager;
import com.bratalia.net.ImageOptions;
import com.bratalia.widget.UpdateListView;
import com.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 书架搜索结果列表
 */
public class BookshelfSearchResultActivity extends BaseActivity implements
		UpdateListView.OnRefreshListener {

	private UpdateListView listView;
	private BaseAdapter adapter;

	private String query;
	/**
	 * offset is the start index of the next page and grows by pageSize after every non-null page.
	 */
	private int offset = 0;
	private int pageSize = 10;
	/**
	 * Set once a page comes back null or short; after that onResume stops loading.
	 */
	private boolean endReached = false;
	private List<BookshelfController.BookshelfItem> results = new ArrayList<BookshelfController.BookshelfItem>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bookshelf_search);
		listView = (UpdateListView) findViewById(R.id.listview);
		adapter = new SearchResultAdapter();
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		// The query may be absent, and then no search is ever run.
		query = getIntent().getStringExtra("query");
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Object obj = parent.getItemAtPosition(position);
				if (obj instanceof BookshelfController.BookshelfItem) {
					BookshelfController.BookshelfItem item = (BookshelfController.BookshelfItem) obj;
					// Rows whose record has no id do not respond to taps.
					if (item.record.getId() != null) {
						BookIntroPage.launch(BookshelfSearchResultActivity.this, item.record.getId(), "bookshelfsearch");
					}
				}
			}
		});
		if (TextUtils.isEmpty(query)) {
			showToastRes(R.string.empty_book_list);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Loads only while nothing has been loaded yet, so coming back to this screen does not
		// append another page on top of the results already shown.
		if (!endReached && (results == null || results.size() == 0)) {
			showShareDialog();
		}
	}

	// 加载下一页搜索结果
	private void showShareDialog() {
		// This local results list hides the field of the same name; the field is reached through
		// this.results.
		if (!TextUtils.isEmpty(query)) {
			List<BookshelfController.BookshelfItem> results = BookshelfController
					.getInstance().searchBooks(query, offset, pageSize,
							ConfigManager.isSecretHidden());
			// With pageSize 10, a page of 7 rows sets endReached and shows the no-more-data
			// footer, but those 7 rows are still appended below.
			if (results == null || results.size() < pageSize) {
				endReached = true;
				listView.showNoMoreData();
			}
			if (results != null) {
				this.results.addAll(results);
				// The offset grows by pageSize even when fewer rows came back, so after that 7-row
				// page it becomes 10.
				offset += pageSize;
				adapter.notifyDataSetChanged();
			}

		}
	}

	@Override
	public void onRefresh() {
		showShareDialog();
		// The page is fetched synchronously above, so load completion is signalled right away.
		listView.onLoadComplete(false);
	}

	// 适配器
	class SearchResultAdapter extends BaseAdapter {

		@Override
		public Object getItem(int position) {
			return getResultAt(position);
		}

		@Override
		public int getCount() {
			return results == null ? 0 : results.size();
		}

		public BookshelfController.BookshelfItem getResultAt(int position) {
			int size = getCount();
			// Positions outside the list give null instead of throwing.
			if (position >= 0 && position < size) {
				return results.get(position);
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The row id is simply its position in the list.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final BookshelfController.BookshelfItem item = getResultAt(position);
			// Returns no view for a position that has no result.
			if (null == item) {
				return null;
			}
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.listview_item_bookshelf_search_view, parent,
						false);
				holder = new ViewHolder();
				holder.bookNameView = (TextView) convertView
						.findViewById(R.id.textView_bookname);
				holder.infoView = (TextView) convertView
						.findViewById(R.id.textView_info);
				holder.chapterView = (TextView) convertView
						.findViewById(R.id.textView_chapter);
				holder.coverView = (ImageView) convertView
						.findViewById(R.id.imageView_book_cover);
				holder.buttonLayout = convertView.findViewById(R.id.layout_btn);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// The listener is set again on every bind so that a recycled row opens its current
			// item, not the one it showed before.
			holder.buttonLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (item != null && item.record != null) {
						MainActivity.openBook(
								BookshelfSearchResultActivity.this,
								item.record.getId());
					}
				}
			});
			if (item.meta != null) {
				holder.bookNameView.setText(item.meta.getName());
				String infoStr = item.meta.getAuthor() + "/"
						+ item.meta.getClassify();
				holder.infoView.setText(infoStr);
				// A status of 0 gives the not-finished text with the new-chapter label; any other
				// status gives the finished text with the count label. Both labels are formatted
				// with getSiteChn().
				String status = getString(item.meta.getStatus() == 0 ? R.string.book_status_not_finished
						: R.string.book_status_finished)
						+ " "
						+ getString(
								item.meta.getStatus() == 0 ? R.string.chapter_list_new_label
										: R.string.chapter_list_count_label,
								item.meta.getSiteChn());
				holder.chapterView.setText(status);
				ImageLoader.getInstance().displayImage(item.meta.getCover(),
						holder.coverView, ImageOptions.coverOptions);
			}
			return convertView;
		}

		private class ViewHolder {
			TextView bookNameView;
			TextView infoView;
			TextView chapterView;
			ImageView coverView;
			View buttonLayout;
		}
	}
}

/*
 * Shows a paged book list for one category, filtered by tag, serial status and sort order picked
 * from rows of radio buttons. onCreate reads the query, title and an optional serialized category
 * item from the intent, then initViews builds the list with its filter header and footer and
 * starts the first loadBooks. Each filter change stores the picked value, sets reloadPending and
 * calls loadBooks, so the next result replaces the list, while pull-up refresh appends further
 * pages of 20 until totalCount is reached. The filter is drawn twice, in the list header and in a
 * floating copy inflated on demand, and the check listeners keep both copies in step.
 */
package com.bratalia.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.bratalia.R;
import com.bratalia.control.TopListLoader;
import com.bratalia.dialog.WaitingDialog;
import com.bratalia.modal.TopListBookInfo;
import com.bratalia.view.TopListAdapter;
import com.bratalia.widget.ErrorView;
import com.bratalia.widget.SimpleActionBar;
import com.bratalia.widget.UpdateListView;
import com.utils.AppUtils;
import com.utils.config.UrlConfigManager;
import com.utils.Logger;

import java.util.ArrayList;
import java.util.List;

import proto.ReaderConfig;

public class BookTagsListActivity extends BaseActivity implements AdapterView.OnItemClickListener, UpdateListView.OnRefreshListener {

	private static final String TAG = BookTagsListActivity.class.getName();
	private final int buttonsPerLine = 4;
	private String query; // the query used to load the category
	private String pageTitle;
	private UpdateListView listView;
	private ErrorView emptyView;
	private List<TopListBookInfo> books;
	private TopListAdapter adapter;
	private WaitingDialog loadingDialog;
	/**
	 * loadBooks only starts a new request once AppUtils.isTaskFinished reports this one done, so
	 * at most one page request is in flight.
	 */
	private AsyncTask requestTask;
	/**
	 * These three values are passed to the loader as they stand; each starts empty, matching the
	 * first button of its row, which is checked at build time.
	 */
	private String selectedTag = "";
	private String selectedStatus = "";
	private String selectedSort = "";
	/**
	 * Label and value arrays are parallel: a button's Integer tag indexes both, e.g. status button
	 * 2 shows statusLabels[2] and sends statusValues[2].
	 */
	private String[] statusLabels, statusValues, sortLabels, sortValues;
	private boolean compactMode = false; // if it's a type 1 category. only
											// display author information.
	private View reviewBar;
	private TextView reviewText;
	private TagFilterHolder headerFilter;		// tag filter in the list header view.
	private TagFilterHolder floatFilter;		// a tag filter floated above the list view when the header is out of screen. 
	private int totalCount = 0;
	private boolean reloadPending = false;		// if the listview has a pending reload request
	private int pageOffset = 0;					// the offset of list in the current filter category.
	private View headerView;
	private List<ReaderConfig.CategoryTag> tagList;	// the tag list of this category. 
	private View floatLayout;		
	private ViewStub floatStub;
	
	/**
	 * A button's tag is its index in the holder's tag list, where index 0 is the "all" entry
	 * prepended by initTagGroup. Unchecking the previous button calls back here with isChecked
	 * false, which the guard ignores.
	 */
	private CompoundButton.OnCheckedChangeListener tagCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				int index = (Integer) buttonView.getTag();
				if ( headerFilter != null ) {
					if ( headerFilter.b != null ) {
						headerFilter.b.setChecked(false);
					}
					// The same index is checked in both holders so the header and floating filters
					// always show the same tag.
					headerFilter.b = headerFilter.a.get(index);
					headerFilter.b.setChecked(isChecked);
				}
				if ( floatFilter != null ) {
					if ( floatFilter.b != null ) {
						floatFilter.b.setChecked(false);
					}
					floatFilter.b.setChecked(false);
					floatFilter.b = floatFilter.a.get(index);
					floatFilter.b.setChecked(isChecked);
				}
				// Shifts by one to skip the prepended "all" entry, e.g. index 2 selects
				// tagList.get(1), and index 0 clears the tag filter.
				selectedTag = index == 0 ? "" : tagList.get(index - 1).getTagname();
				// updatingFloat is true while showFloatLayout copies the header state into the
				// floating copy, so that copying does not start a reload.
				if ( !updatingFloat ) {
					// reloadPending makes loadBooks restart at offset 0 and makes onSuccess
					// replace the list instead of appending to it.
					reloadPending = true;
					loadBooks();
				}
			}
		}
	};
	
	private CompoundButton.OnCheckedChangeListener statusCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				// Same mirroring as the tag listener, with no index shift: statusValues[0] is the
				// "all" entry.
				int index = (Integer) buttonView.getTag();
				if ( headerFilter != null ) {
					if ( headerFilter.d != null ) {
						headerFilter.d.setChecked(false);
					}
					headerFilter.d = headerFilter.c.get(index);
					headerFilter.d.setChecked(isChecked);
				}
				
				if ( floatFilter != null ) {
					if ( floatFilter.d != null ) {
						floatFilter.d.setChecked(false);
					}
					floatFilter.d = floatFilter.c.get(index);
					floatFilter.d.setChecked(isChecked);
				}
				selectedStatus = statusValues[index];
				if ( !updatingFloat ) {
					reloadPending = true;
					loadBooks();
				}
			}
		}
	};
	
	
	private CompoundButton.OnCheckedChangeListener sortCheckListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (isChecked) {
				// The index picks both the value sent to the loader and the adapter's sort type,
				// e.g. index 1 (newest) sends sortValues[1] and sets sort type 3.
				int prefer = (Integer) buttonView.getTag();
				if ( headerFilter != null ) {
					if ( headerFilter.f != null ) {
						headerFilter.f.setChecked(false);
					}
					headerFilter.f = headerFilter.e.get(prefer);
					headerFilter.f.setChecked(isChecked);
				}
				
				if ( floatFilter != null ) {
					if ( floatFilter.f != null ) {
						floatFilter.f.setChecked(false);
					}
					floatFilter.f = floatFilter.e.get(prefer);
					floatFilter.f.setChecked(isChecked);
				}
				selectedSort = sortValues[prefer];
				String ftype = null;
				int sort = 1;
				switch (prefer) {
				case 0: // sort by hot
					ftype = "fenlei003";
					sort = 1;
					break;
				case 1: // sort by time
					ftype = "fenlei005";
					sort = 3;
					break;
				case 2: // sort by potential
					ftype = "fenlei004";
					sort = 2;
					break;
				case 3:
					ftype = "fenlei006";
					sort = 4;
					break;
				default:
					break;
				}
				// The adapter's sort type is set before the reload so the rows that arrive are
				// drawn with it.
				adapter.setSortType(sort);
				if ( !updatingFloat ) {
					reloadPending = true;
					loadBooks();
					if (!TextUtils.isEmpty(ftype)) {
					}
				}
			}
		}
	};
	
	private View.OnClickListener expandClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View expand) {
			// The arrow's tag holds its Boolean expanded state; a click flips it, swaps the icon
			// and shows or hides the extra tag lines in both holders.
			boolean expanded = (Boolean) expand.getTag();
			headerFilter.g.setTag(!expanded);
			headerFilter.g.setImageResource(expanded ? R.drawable.icon_expand_on
					: R.drawable.icon_expand_off);
			headerFilter.k.setVisibility(expanded ? View.GONE : View.VISIBLE);
			if ( floatFilter != null ) {
				floatFilter.g.setTag(!expanded);
				floatFilter.g.setImageResource(expanded ? R.drawable.icon_expand_on
						: R.drawable.icon_expand_off);
				floatFilter.k.setVisibility(expanded ? View.GONE : View.VISIBLE);
			}
		}
	};
	
	private int scrollPosition = 0;
	private boolean showFloatOnScroll = false;
	private boolean updatingFloat = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_book_tags_list);

		// The three status labels fit on one radio line, as do the four sort labels.
		statusLabels = new String[] {
				getString(R.string.book_list_status_all),
				getString(R.string.book_list_status_updating),
				getString(R.string.book_list_status_end) };
		statusValues = new String[] { "", "0", "1" };

		sortLabels = new String[] { getString(R.string.book_list_sort_hot),
				getString(R.string.book_list_sort_newest),
				getString(R.string.book_list_sort_up),
				getString(R.string.book_list_sort_star) };

		sortValues = new String[] { "", "time", "potential", "collection" };

		query = getIntent().getStringExtra("query");
		pageTitle = getIntent().getStringExtra("name");
		
		ReaderConfig.CategoryItem ci = null;
		// The "item" extra is a serialized CategoryItem; a parse failure is swallowed and leaves
		// ci null, so tagList stays null and the tag row is hidden.
		if ( this.getIntent().hasExtra("item")) {
			try {
				ci = ReaderConfig.CategoryItem.parseFrom(this.getIntent().getByteArrayExtra("item"));
			} catch ( Exception e ) {}
		}
		if ( ci != null ) {
			tagList = ci.getTagsList();
			// Item type 1 turns on compact mode: the adapter shows authors only and each holder
			// builds just the sort row.
			compactMode = ci.getItemtype() == 1;
		}

		SimpleActionBar ac = (SimpleActionBar) findViewById(R.id.action_bar_book_list);
		ac.setupBackButton();
		Logger.debug(TAG, "onCreate with query:" + query + ", name:" + pageTitle);

		loadingDialog = new WaitingDialog(this);
		// Must run after tagList and compactMode are set, since the header holder reads both while
		// it is built.
		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		/* Cancel the asynctask */
		AppUtils.cancelTask(requestTask);
		if (loadingDialog != null)
			loadingDialog.dismiss();
	}

	private void initViews() {
		SimpleActionBar ac = (SimpleActionBar) findViewById(R.id.action_bar_book_list);
		ac.setText(pageTitle);
		listView = (UpdateListView) findViewById(R.id.book_list_list_view);
		books = new ArrayList<TopListBookInfo>();
		adapter = new TopListAdapter(this, books);
		adapter.setSortType(1);
		adapter.setShowAuthorOnly(compactMode);
		listView.setAdapter(adapter);
		listView.setOnRefreshListener(this);
		listView.setOnItemClickListener(this);
		listView.setOnScrollListener(scrollListener);
		
		headerView = LayoutInflater.from(this).inflate(
				R.layout.layout_header_tags, listView , false);
		// The header holder is built before any scrolling, so headerFilter is set by the time the
		// scroll listener or showFloatLayout reads it.
		headerFilter = new TagFilterHolder(headerView);
		listView.addHeaderView(headerView);
		
		listView.addFooterView(LayoutInflater.from(this).inflate(
				R.layout.layout_bottom_statement, listView, false));
		emptyView = new ErrorView(this);
		// Retrying keeps the current filters and page offset.
		emptyView.setRefreshButtonListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadBooks();
			}
		});
		
		reviewBar = findViewById(R.id.tags_review_layout);
		reviewText = (TextView) findViewById(R.id.tags_review);
		reviewBar.setOnClickListener(reviewClickListener);
		
		// The stub is inflated only on the first showFloatLayout call.
		floatStub = (ViewStub) findViewById(R.id.stub_float_layout);
		
		loadBooks();
	}
	
	/**
	 * Fetches one page of 20 for the current query and filters starting at pageOffset. A pending
	 * reload first resets the offset to 0; the callback then either replaces or extends books.
	 */
	private void loadBooks() {
		if (AppUtils.isTaskFinished(requestTask)) {
			loadingDialog.show();
			if ( reloadPending ) {
				pageOffset = 0;
			}
			requestTask = TopListLoader.getInstance().asyncGetBookCategoryList(query,
					selectedTag, selectedStatus, selectedSort, pageOffset, 20,
					new TopListLoader.BookListCallback() {
						@Override
						public void onSuccess(List<TopListBookInfo> data, int total) {
							loadingDialog.hide();
							// totalCount is recorded on the first load and on each filter change.
							// onRefresh compares books.size() with it to decide whether to fetch
							// another page.
							if ( totalCount == 0 || reloadPending ) {
								totalCount = total;
							}
							// On a filter change the old rows are dropped before the new page is
							// added, so results from two filters never mix.
							if ( reloadPending ) {
								books.clear();
							}
							books.addAll(data);
							adapter.notifyDataSetChanged();
							if ( reloadPending ) {
								// A new filter result jumps back to the top and hides the floating
								// filter if it was open.
								listView.setSelection(0);
								if ( showFloatOnScroll ) {
									showFloatLayout().setVisibility(View.GONE);
								}
							}
							if (emptyView.isShown())
								emptyView.hideError();
							listView.onLoadComplete(false);
					        reloadPending = false;
					        // The offset grows by one page size per success, e.g. after the first
					        // page and one refresh it is 40.
					        pageOffset += 20;
						}

						@Override
						public void onError(String error) {
							Logger.error(TAG, error);
							loadingDialog.hide();
							listView.onLoadComplete(true);
							// With nothing loaded yet the full-screen error view with its retry
							// button is shown; otherwise the rows stay and only a toast reports
							// the failure.
							if (books.size() == 0) {
								emptyView.showError();
							} else {
								Toast.makeText(BookTagsListActivity.this,
										getString(R.string.err_net),
										Toast.LENGTH_SHORT).show();

							}
						}
					}, 0);
		}
	}

	@Override
	public void onRefresh() {
		// E.g. totalCount 45 and 40 books loaded fetches another page, while 45 loaded shows the
		// end marker. Before any successful load both are 0, so refresh shows no more data.
		if (books.size() < totalCount) {
			loadBooks();
		} else {
			listView.showNoMoreData();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Logger.debug(TAG, "onItemSelected, position=" + position + " id:" + id);
		// Header and footer rows report a negative id. The filter header and "MoreView" rows are
		// ignored, and the footer statement opens the statement page.
		if (id < 0) {
			if (view == headerView)
				return;
			if (view.getTag() != null
					&& "MoreView".equals(((String) view.getTag())))
				return;
			// Any other negative-id row is the footer statement, which opens the statement page in
			// the web activity.
			startActivity(new Intent(this, ReaderWebActivity.class).putExtra(
					"title", getString(R.string.statement)).putExtra(
					"url",
					UrlConfigManager.getInstance().getStatementUrl()));
			return;
		}
		// getItemAtPosition accounts for the header row, so position maps to the right book.
		TopListBookInfo book = (TopListBookInfo) parent.getItemAtPosition(position);
		BookIntroPage.launch(this, book.id, "cate");
	}

	private View.OnClickListener reviewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Tapping the summary bar swaps it for the floating filter, synced to the header's
			// state; showFloatOnScroll lets the next downward scroll swap them back.
			reviewBar.setVisibility(View.GONE);
			View floatLayout = showFloatLayout();
			floatLayout.setVisibility(View.VISIBLE);
			showFloatOnScroll = true;
		}
	};
	
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Once scrolling stops at the top the header filter is on screen, so the floating copy
			// is hidden.
			if ( scrollState == SCROLL_STATE_IDLE && scrollPosition == 0 ) {
				View floatLayout = showFloatLayout();
				floatLayout.setVisibility(View.GONE);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
			// A larger first visible index than last time means the list moved down; an open
			// floating filter then folds back into the summary bar.
			if ( scrollPosition < firstVisibleItem ) {		// go down
				if ( showFloatOnScroll ) {
					reviewBar.setVisibility(View.VISIBLE);
					reviewText.setText(buildReviewText());
					View floatLayout = showFloatLayout();
					floatLayout.setVisibility(View.GONE);
					showFloatOnScroll = false;
				}
			}
			
			// Item 0 is the filter header, so the summary bar is needed only once the header has
			// scrolled away.
			if (firstVisibleItem == 0) {
				reviewBar.setVisibility(View.GONE);
			} else {
				reviewText.setText(buildReviewText());
				reviewBar.setVisibility(View.VISIBLE);
			}
			// Stored so the next call can tell the scroll direction and onScrollStateChanged can
			// tell whether the list rests at the top.
			scrollPosition = firstVisibleItem;
		}
	};
	
	/**
	 * Builds one copy of the filter UI from a view: a, c and e hold the tag, status and sort
	 * buttons with b, d and f the checked one of each; g is the expand arrow, j the first tag
	 * line, k the extra tag lines, i the container for the status and sort rows, and l the shared
	 * line layout parameters.
	 */
	private class TagFilterHolder {
		protected ArrayList<RadioButton> a;
		protected RadioButton b;
		protected ArrayList<RadioButton> c;
		protected RadioButton d;
		protected ArrayList<RadioButton> e;
		protected RadioButton f;
		protected ImageView g;
		private android.widget.LinearLayout.LayoutParams l = new android.widget.LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
				android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		private LinearLayout i;
		private LinearLayout j;
		private LinearLayout k;

		public TagFilterHolder(View view) {
			// Each added radio line gets this bottom margin as spacing between lines.
			l.bottomMargin = getResources().getDimensionPixelSize(R.dimen.tag_line_margin);
			
			i = (LinearLayout) view.findViewById(R.id.book_list_all_tag);
			// In compact mode a, b, c, d, g and k stay null; the listeners and showFloatLayout
			// check the list and arrow fields for null before use.
			if ( !compactMode ) {
				initTagGroup(view);

				initStatusGroup(i);
			}
			initSortGroup(i);
		}

		private void initTagGroup(View view) {
			a = new ArrayList<RadioButton>();
			j = (LinearLayout) view
					.findViewById(R.id.book_list_tag_radio_group);

			if (tagList == null || tagList.size() == 0) {
				j.setVisibility(View.GONE);
				return;
			}

			k = (LinearLayout) view
					.findViewById(R.id.book_list_tag_radio_group_expand);

			// An "all" entry is prepended so button index 0 means no tag and index n maps to
			// tagList entry n - 1.
			ReaderConfig.CategoryTag.Builder builder = ReaderConfig.CategoryTag.newBuilder();
			builder.setTagname(getResources().getString(
					R.string.book_list_status_all));
			builder.setTagkey("all");
			ArrayList<ReaderConfig.CategoryTag> tagList = new ArrayList<ReaderConfig.CategoryTag>();
			tagList.add(builder.build());
			tagList.addAll(BookTagsListActivity.this.tagList);

			int line = 0;
			LinearLayout container = null;
			// Fills lines of four buttons; the first line goes into j and later ones into the
			// expandable k. E.g. "all" plus 9 tags gives lines of 4, 4 and 2, with the last two in
			// k, so line ends at 3. The local l is the column and shadows the field, so the layout
			// params are reached as this.l.
			for (int i = 0; i < tagList.size(); i++) {
				int l = i % 4;
				if (container == null) {
					container = (LinearLayout) LayoutInflater.from(
							BookTagsListActivity.this).inflate(
							R.layout.radio_group_line, null);
					if (line == 0) {
						j.addView(container, l, this.l);
					} else {
						k.addView(container, this.l);
					}
					line++;
				}
				RadioButton button = null;
				switch (l) {
				case 0:
					button = (RadioButton) container
							.findViewById(R.id.radio_button_1);
					break;
				case 1:
					button = (RadioButton) container
							.findViewById(R.id.radio_button_2);
					break;
				case 2:
					button = (RadioButton) container
							.findViewById(R.id.radio_button_3);
					break;
				case 3:
					button = (RadioButton) container
							.findViewById(R.id.radio_button_4);
					break;
				}
				if (button != null) {
					button.setText(tagList.get(i).getTagname());
					button.setChecked(i == 0);
					if (i == 0) {
						b = button;
					}
					button
							.setOnCheckedChangeListener(BookTagsListActivity.this.tagCheckListener);
					button.setVisibility(View.VISIBLE);
					button.setTag(Integer.valueOf(i));
					a.add(button);
				}
				// After the fourth column a new line is inflated for the next button.
				if (l == 3) {
					container = null;
				}
			}

			g = (ImageView) view.findViewById(R.id.arrow_expand);
			g.setTag(false);
			g.setOnClickListener(BookTagsListActivity.this.expandClickListener);

			// The arrow is shown only when some tags sit on hidden extra lines.
			if (line > 1) {
				g.setVisibility(View.VISIBLE);
			}
		}

		private void initStatusGroup(LinearLayout allLayout) {
			c = new ArrayList<RadioButton>();
			// All status buttons go on one inflated line that is appended to the container i.
			LinearLayout line = (LinearLayout) LayoutInflater.from(
					BookTagsListActivity.this).inflate(R.layout.radio_group_line, null);
			for (int i = 0; i < statusLabels.length; i++) {
				int l = i % 4;
				RadioButton button = null;
				switch (l) {
				case 0:
					button = (RadioButton) line.findViewById(R.id.radio_button_1);
					break;
				case 1:
					button = (RadioButton) line.findViewById(R.id.radio_button_2);
					break;
				case 2:
					button = (RadioButton) line.findViewById(R.id.radio_button_3);
					break;
				case 3:
					button = (RadioButton) line.findViewById(R.id.radio_button_4);
					break;
				}
				if (button != null) {
					button.setText(statusLabels[i]);
					button.setChecked(i == 0);
					if (i == 0) {
						d = button;
					}
					button
							.setOnCheckedChangeListener(BookTagsListActivity.this.statusCheckListener);
					button.setVisibility(View.VISIBLE);
					button.setTag(Integer.valueOf(i));
					c.add(button);
				}
			}
			// The status line is added before the sort line, so status appears above sort.
			allLayout.addView(line, this.l);
		}

		private void initSortGroup(LinearLayout allLayout) {
			e = new ArrayList<RadioButton>();
			LinearLayout line = (LinearLayout) LayoutInflater.from(
					BookTagsListActivity.this).inflate(
					R.layout.radio_group_line, null);
			for (int i = 0; i < sortLabels.length; i++) {
				int l = i % 4;
				RadioButton button = null;
				switch (l) {
				case 0:
					button = (RadioButton) line
							.findViewById(R.id.radio_button_1);
					break;
				case 1:
					button = (RadioButton) line
							.findViewById(R.id.radio_button_2);
					break;
				case 2:
					button = (RadioButton) line
							.findViewById(R.id.radio_button_3);
					break;
				case 3:
					button = (RadioButton) line
							.findViewById(R.id.radio_button_4);
					break;
				}
				if (button != null) {
					button.setText(sortLabels[i]);
					button.setChecked(i == 0);
					if (i == 0) {
						f = button;
					}
					button
							.setOnCheckedChangeListener(BookTagsListActivity.this.sortCheckListener);
					button.setVisibility(View.VISIBLE);
					button.setTag(Integer.valueOf(i));
					e.add(button);
				}
			}
			allLayout.addView(line, this.l);
		}
	}
	
	/**
	 * Joins the non-default tag and status with the sort label, e.g. tag index 2, status index 1
	 * and sort index 0 give "<tagList[1] name> - <statusLabels[1]> - <sortLabels[0]>"; the sort
	 * label is always present.
	 */
	private String buildReviewText() {
		StringBuilder sb = new StringBuilder();
		if (headerFilter.b != null) {
			int idx = (Integer)headerFilter.b.getTag();
			if ( idx > 0 ) {
				sb.append(tagList.get(idx - 1).getTagname() + " - ");
			}
		}
		if (headerFilter.d != null) {
			int idx = (Integer)headerFilter.d.getTag();
			if ( idx > 0 ) {		// ignore the first one
				sb.append(statusLabels[idx] + " - ");
			}
		}
		if (headerFilter.f != null) {
			int idx = (Integer)headerFilter.f.getTag();
			sb.append(sortLabels[idx]);
		}
		return sb.toString();
	}
	
	/**
	 * Inflates the floating copy on first use, then checks in it the same tag, status and sort
	 * indexes as the header. updatingFloat stays true throughout, so the check listeners fired
	 * here sync the buttons without reloading.
	 */
	private View showFloatLayout() {
		updatingFloat = true;
		if ( floatLayout == null ) {
			floatLayout = floatStub.inflate();
			floatFilter = new TagFilterHolder(floatLayout);
		}
		// The header's checked button's tag gives the index to check in the floating copy, e.g.
		// header tag index 3 checks floatFilter.a.get(3).
		if ( headerFilter.b != null ) {
			int idx = (Integer)headerFilter.b.getTag();
			if ( floatFilter.b != null ) {
				floatFilter.b.setChecked(false);
			}
			if ( floatFilter.a != null )
				floatFilter.a.get(idx).setChecked(true);
		}
		
		if ( headerFilter.d != null ) {
			int idx = (Integer)headerFilter.d.getTag();
			if ( floatFilter.d != null ) {
				floatFilter.d.setChecked(false);
			}
			if ( floatFilter.c != null )
				floatFilter.c.get(idx).setChecked(true);
		}
		
		if ( headerFilter.f != null ) {
			int idx = (Integer)headerFilter.f.getTag();
			if ( floatFilter.f != null ) {
				floatFilter.f.setChecked(false);
			}
			if ( floatFilter.e != null )
				floatFilter.e.get(idx).setChecked(true);
		}
		
		// A newly built floating copy starts collapsed, so only an expanded header state needs
		// copying across.
		if ( headerFilter.g != null ) {
			boolean expanded = (Boolean) headerFilter.g.getTag();
			if ( expanded && floatFilter.g != null ) {
				floatFilter.g.setTag(expanded);
				floatFilter.g.setImageResource(expanded ? R.drawable.icon_expand_off
						: R.drawable.icon_expand_on);
				floatFilter.k.setVisibility(expanded ? View.VISIBLE : View.GONE);
			}
		}
		
		updatingFloat = false;
		return floatLayout;
	}
}

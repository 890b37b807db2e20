/*
 * Shows a paged book or author ranking list, selected by the query and name in the intent's
 * "bundle" extra. initViews picks an author adapter or a ranking adapter and starts the first
 * load. loadBooks fetches pages of 10 from TopListLoader and appends them to the shared bookList.
 * onRefresh keeps asking for pages until totalCount is reached. Item clicks open a book intro page
 * or an author detail page, and the footer row opens the statement web page.
 */
package com.bratalia.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.bratalia.R;
import com.bratalia.control.TopListLoader;
import com.bratalia.dialog.WaitingDialog;
import com.bratalia.modal.TopListBookInfo;
import com.bratalia.view.AuthorListAdapter;
import com.bratalia.view.TopListAdapter;
import com.bratalia.widget.ErrorView;
import com.bratalia.widget.SimpleActionBar;
import com.bratalia.widget.UpdateListView;
import com.utils.AppUtils;
import com.utils.config.UrlConfigManager;
import com.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class BookListActivity extends BaseActivity implements AdapterView.OnItemClickListener,
        UpdateListView.OnRefreshListener {
    private static final String LOG_TAG = BookListActivity.class.getName();
    private List<TopListBookInfo> bookList;
    private UpdateListView listView;
    private WaitingDialog loadingDialog;
    private ErrorView errorView;
    private AsyncTask loadTask;
    /**
     * Taken only from the first successful response while still 0, then compared against the list
     * size in onRefresh.
     */
    private int totalCount = 0;
    private String query;
    private String name;
    private boolean isPublishList = false;
    private boolean isAuthorList = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_list);
        // Needs a "bundle" extra whose query and name are non-null, because equals is called on
        // both below.
        Bundle cacheInfo = getIntent().getExtras().getBundle("bundle");
        query = cacheInfo.getString("query");
        name = cacheInfo.getString("name");
        isPublishList = cacheInfo.getBoolean("isPublishList");
        isAuthorList = cacheInfo.getBoolean("isAuthorList");
        // The author layout is forced when the query is "author" or the title equals the fourth
        // ranking name string, whatever the flag says.
        if (query.equals("author") || name.equals(this.getString(R.string.top_list_name4))) {
            isAuthorList = true;
        }
        Logger.debug(LOG_TAG, "onCreate with query:" + query + ", name:" + name + ",mIsPublishList:" +
                isPublishList + ",mIsAuthorList:" + isAuthorList);
        loadingDialog = new WaitingDialog(this);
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
        // Cancels any running load so its callback does not touch views after destroy.
        AppUtils.cancelTask(loadTask);
        loadingDialog.dismiss();
    }

    private void initViews() {
        ((SimpleActionBar) findViewById(R.id.action_bar_book_list)).setText(name);
        listView = (UpdateListView) findViewById(R.id.book_list_list_view);
        // The adapters are built over this same list, so appending to it and notifying the adapter
        // shows new rows.
        bookList = new ArrayList<>();
        loadBooks();
        if (isAuthorList) {
            listView.setAdapter(new AuthorListAdapter(this, bookList));
        } else {
            TopListAdapter adapter = new TopListAdapter(this, bookList);
            adapter.setShowAuthorOnly(isPublishList);
            listView.setAdapter(adapter);
        }
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        // Adds the statement footer row, which onItemClick recognizes by its negative id.
        listView.addFooterView(LayoutInflater.from(this).inflate(R.layout.layout_bottom_statement, listView, false));
        errorView = new ErrorView(this);
        // The error view's refresh button retries the load from the current list size.
        errorView.setRefreshButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadBooks();
            }
        });
        ((SimpleActionBar) findViewById(R.id.action_bar_book_list)).hideImageBtn();
    }

    private void loadBooks() {
        // Only one load runs at a time; refreshes made during a load are ignored.
        if (AppUtils.isTaskFinished(loadTask)) {
            // The waiting dialog appears only for the first page, not for later pages.
            if (bookList.isEmpty()) {
                loadingDialog.show();
            }
            // The offset is the current list size and the page size is 10. For example, with 20
            // rows loaded it asks for rows 20 to 29.
            loadTask = TopListLoader.getInstance().asyncGetTopList(query, bookList.size(), 10, new TopListLoader
                            .BookListCallback() {
                        @Override
                        public void onSuccess(List<TopListBookInfo> infoList, int totalCount) {
                            Logger.debug(LOG_TAG, "infoList:" + infoList.size() + ",totalCount:" + totalCount);
                            loadingDialog.hide();
                            if (BookListActivity.this.totalCount == 0) {
                                BookListActivity.this.totalCount = totalCount;
                            }
                            bookList.addAll(infoList);
                            ((BaseAdapter) listView.getWrappedAdapter()).notifyDataSetChanged();
                            if (errorView.isShown()) {
                                errorView.hideError();
                            }
                            // false marks a successful load and true a failed one for the list's
                            // loading footer.
                            listView.onLoadComplete(false);
                        }

                        @Override
                        public void onError(String error) {
                            Logger.error(LOG_TAG, error);
                            loadingDialog.hide();
                            listView.onLoadComplete(true);
                            // With nothing loaded, the full error view appears; otherwise a
                            // network error toast is shown and the existing rows stay.
                            if (bookList.size() == 0) {
                                errorView.showError();
                            } else {
                                Toast.makeText(BookListActivity.this, BookListActivity.this.getString(R.string.err_net), Toast
                                        .LENGTH_SHORT).show();
                            }
                        }
                    }, 0);
        }
    }

    @Override
    public void onRefresh() {
        // For example, 20 of 45 loaded triggers another page, while 45 of 45 shows the
        // no-more-data state.
        if (bookList.size() < totalCount) {
            loadBooks();
        } else {
            listView.showNoMoreData();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        Logger.debug(LOG_TAG, "onItemSelected, position=" + position + " id:" + id);
        // A negative id marks a non-data row; any such row not tagged "MoreView" opens the
        // statement page.
        if (id < 0) {
            if (view.getTag() == null || !"MoreView".equals(view.getTag())) {
                startActivity(new Intent(this, ReaderWebActivity.class).putExtra("title", getString(R.string.statement)).putExtra
                        ("url", UrlConfigManager.getInstance().getStatementUrl()));
            }
        } else {
            TopListBookInfo bookInfo = (TopListBookInfo) adapterView.getItemAtPosition(position);
            // Ranking rows open the book intro page tagged "booklist"; author rows open the author
            // detail page with the row's fields.
            if (!isAuthorList) {
                BookIntroPage.launch(this, bookInfo.id, "booklist");
            } else {
                AuthorDetailActivity.launch(this, bookInfo.cover, bookInfo.name, bookInfo.author, bookInfo.classify,
                        bookInfo.description);
            }
        }
    }
}

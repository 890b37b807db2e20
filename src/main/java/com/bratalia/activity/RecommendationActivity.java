/*
 * Builds a recommendation screen with a "guess you like" grid and three top-list grids. onCreate
 * wires every grid, adapter and button, then loadRecommendations starts the suggestion request and
 * three top-list requests. Each section's layout is shown only when its callback has filled its
 * list. Suggestions are fetched once and then rotated three at a time locally, using
 * suggestOffset. Only the suggestion request is held in loadTask, which onDestroy cancels if it
 * has not finished. One item-click handler serves all four grids and launches the book intro page
 * with a source tag chosen by the item's type.
 */
package com.bratalia.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.control.ContentCache;
import com.bratalia.control.TopListLoader;
import com.bratalia.modal.SuggestBooks;
import com.bratalia.modal.TopListBookInfo;
import com.bratalia.net.ImageOptions;
import com.bratalia.settings.ReadSettings;
import com.bratalia.view.BookGridAdapter;
import com.bratalia.widget.ErrorView;
import com.bratalia.widget.NoScrollingGridView;
import com.bratalia.widget.SimpleActionBar;
import com.utils.AppUtils;
import com.utils.ImageLoader;
import com.utils.config.UrlConfigManager;
import com.utils.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Recommendation page, shows guess-you-like, editor picks, authors' new books and new books.
 */
public class RecommendationActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    private static final String logTag = RecommendationActivity.class.getName();


    private View editorLayout;
    private GridView editorGrid;
    private  List<TopListBookInfo> editorBooks;
    private BookGridAdapter editorAdapter;

    private View suggestLayout;
    private GridView guessGrid;
    private ErrorView suggestRefresh;
    private List<SuggestBooks.SuggestBook> suggestList;
    private SuggestBooks suggestBooks;
    /**
     * Index of the next suggestion to show. fillSuggestList moves it forward by three and wraps it
     * to the start of the list.
     */
    private int suggestOffset = 0;

    private View authorLayout;
    private NoScrollingGridView authorGrid;
    private List<TopListBookInfo> authorBooks;
    private BookGridAdapter authorAdapter;
    private View authorMoreButton;

    private View newBookLayout;
    private NoScrollingGridView newBookGrid;
    private List<TopListBookInfo> newBookList;
    private BookGridAdapter newBookAdapter;
    private View newBookMoreButton;

    /**
     * Holds the pending suggestion request only. Both callbacks set it back to null.
     */
    private AsyncTask loadTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(logTag, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recommendation);
        initViews();
        loadRecommendations();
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
    protected void onDestroy() {
        // Only an unfinished suggestion request is cancelled. The top-list requests are not held
        // here.
        if( !AppUtils.isTaskFinished(loadTask)) {
            loadTask.cancel(true);
        }
        super.onDestroy();
    }

    protected void initViews() {

        Logger.debug(logTag, "initViews()");

        suggestLayout = findViewById(R.id.suggest_layout);
        guessGrid = (GridView) findViewById(R.id.grid_view_guess_you_like);
        suggestBooks = new SuggestBooks();
        suggestList = new ArrayList<>();
        // The adapter is built over suggestList. fillSuggestList refills that same list in place
        // and then notifies the grid's adapter.
        guessGrid.setAdapter(new BookGridAdapter(this, suggestList));
        guessGrid.setOnItemClickListener(this);

        editorLayout = findViewById(R.id.editor_recommendation_layout);
        editorGrid = (GridView) findViewById(R.id.list_view_editor_recommendation);
        editorBooks = new ArrayList<>();
        editorAdapter = new BookGridAdapter(this, editorBooks,0);
        editorGrid.setAdapter(editorAdapter);

        LayoutInflater.from(this).inflate(R.layout.layout_bottom_statement, null).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(RecommendationActivity.this, ReaderWebActivity.class)
                        .putExtra("title", getString(R.string.statement))
                        .putExtra("url", UrlConfigManager.getInstance().getStatementUrl()));
            }
        });
        editorGrid.setOnItemClickListener(this);

        ((TextView) findViewById(R.id.button_change_recommendation)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                refreshSuggest();
            }
        });
        // this button used for failure refresh use.
        suggestRefresh = new ErrorView(this);
        suggestRefresh.setRefreshButtonListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshSuggest();
            }
        });

        authorLayout = findViewById(R.id.author_book_layout);
        authorGrid = (NoScrollingGridView) findViewById(R.id.grid_view_author_book_list);
        authorBooks = new ArrayList<>();
        authorAdapter = new BookGridAdapter(this, authorBooks, 0);
        authorGrid.setAdapter(authorAdapter);
        authorGrid.setOnItemClickListener(this);

        authorMoreButton = findViewById(R.id.text_view_author_list_more);
        authorMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // BookListActivity receives its display name and query inside a nested Bundle
                // under the "bundle" extra.
                Intent intent = new Intent(RecommendationActivity.this, BookListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("name", getString(R.string.book_list_author_book_new));
                // Same query string as the author top-list request in loadRecommendations.
                bundle.putString("query", "xinkeng");
                intent.putExtra("bundle", bundle);
                startActivity(intent);
            }
        });

        newBookLayout = findViewById(R.id.newbook_layout);
        newBookGrid = (NoScrollingGridView) findViewById(R.id.list_view_newbook_recommendation);
        newBookList = new ArrayList<>();
        newBookAdapter = new BookGridAdapter(this, newBookList, 0);
        newBookGrid.setAdapter(newBookAdapter);
        newBookGrid.setOnItemClickListener(this);

        newBookMoreButton = findViewById(R.id.text_view_new_book_more);
        newBookMoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RecommendationActivity.this, BookListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("name", getString(R.string.recommendation_name_newbook));
                // Same query string that loadRecommendations uses for the new-book section, so
                // "more" opens the full version of that list.
                bundle.putString("query", "newbook");
                intent.putExtra("bundle", bundle);
                startActivity(intent);
            }
        });

        SimpleActionBar actionBar = (SimpleActionBar) findViewById(R.id.action_bar);
        actionBar.setupBackButton();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(id < 0){
            return;
        }
        // The item is looked up through the clicked grid's own adapter, which lets a single
        // listener handle every grid.
        Object bookItem = parent.getAdapter().getItem(position);
        // Top-list items and suggestion items get different source tags for the intro page.
        if(bookItem instanceof TopListBookInfo) {
            BookIntroPage.launch(this, ((TopListBookInfo) bookItem).id, "recommend-top");
        }else if(bookItem instanceof SuggestBooks.SuggestBook){
            BookIntroPage.launch(this, ((SuggestBooks.SuggestBook) bookItem).getId(), "recommend-guess");
        }
    }

    // Shows the next three suggestions, wrapping around to the start of the list
    private void fillSuggestList() {
        suggestList.clear();
        // With three or fewer books all of them are shown every time, and suggestOffset is left
        // untouched.
        if (suggestBooks.getSize() <= 3) {
            suggestList.addAll(suggestBooks.getBookList());
        } else {
            List<SuggestBooks.SuggestBook> books = suggestBooks.getBookList();
            int left = books.size() - suggestOffset;
            // Wraps around the end of the list. For example, with 8 books and offset 6, left is 2,
            // so books 6 and 7 are shown, then book 0, and the offset becomes 1.
            if (left < 3) {
                suggestList.addAll(books.subList(suggestOffset, books.size()));
                suggestOffset = 3 - left;
                suggestList.addAll(books.subList(0, suggestOffset));
            } else {
                // A full window of three fits, so the offset simply advances. With 8 books and
                // offset 1, books 1–3 are shown and the offset becomes 4.
                suggestList.addAll(books.subList(suggestOffset, suggestOffset + 3));
                suggestOffset += 3;
            }
        }

    }

    private void refreshSuggest() {
        Logger.debug(logTag, "refreshSuggestData");
        // Once suggestions are loaded, "change" only rotates the local list and makes no new
        // request.
        if (suggestBooks.getSize() > 0) {
            fillSuggestList();
            ((BaseAdapter) guessGrid.getAdapter()).notifyDataSetChanged();
            suggestLayout.setVisibility(View.VISIBLE);
            suggestRefresh.hideError();
        } else {
            // Builds a comma-joined id string with each later id put in front. For example, ids a,
            // b, c produce "a", then "b,a", then "c,b,a".
            String ids = "";
            for (String id : ReadSettings.getInstance().getLastReadBookIds()) {
                if (!ids.isEmpty()) {
                    id += "," + ids;
                }
                ids = id;
            }
            String url = UrlConfigManager.getInstance().formatUrl("BOOK_PR_URL", ids, 30);

            ContentCache.StringLoadCallback callback = new ContentCache.StringLoadCallback() {
                @Override
                public void onSuccess(String jsonData) {
                    // The section appears only when the response parses. A parse failure clears
                    // loadTask without showing the error view.
                    if (suggestBooks.loadFromData(jsonData)) {
                        Logger.debug(logTag, "get pr count: " + suggestBooks.getSize());
                        fillSuggestList();
                        ((BaseAdapter) guessGrid.getAdapter()).notifyDataSetChanged();
                        suggestRefresh.hideError();
                        suggestLayout.setVisibility(View.VISIBLE);
                    }
                    loadTask = null;
                }

                @Override
                public void onError(String errorMsg) {
                    Logger.error(logTag, errorMsg);
                    loadTask = null;
                    // The error view's retry button calls refreshSuggest again, which repeats the
                    // request because the suggestion list is still empty.
                    suggestRefresh.showError();
                }
            };
            // The request handle is kept so onDestroy can cancel it while it is still running.
            loadTask = ContentCache.getInstance().asyncGet(url, callback, 300);
        }
    }

    private void loadRecommendations() {

        refreshSuggest();

        // Requests six editor-pick items. The callback caps the list at six in case more arrive.
        TopListLoader.getInstance().asyncGetTopList("djzz", 0, 6, new TopListLoader.BookListCallback() {
            @Override
            public void onSuccess(List<TopListBookInfo> infoList, int callerType) {
                Logger.debug(logTag, "Get data for ListView OK, infoList:" + infoList.size());
                // Items are appended, not replaced, so the cap holds only because
                // loadRecommendations runs once per onCreate.
                if (infoList.size() > 6) {
                    editorBooks.addAll(infoList.subList(0, 6));
                } else {
                    editorBooks.addAll(infoList);
                }
                editorAdapter.setBooksFromTopList(editorBooks);
                editorAdapter.notifyDataSetChanged();
                editorLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(String errorMsg) {
                Logger.error(logTag, errorMsg);
            }
        }, 0);

        // The "xinkeng" query matches the one the authors' "more" button passes to
        // BookListActivity.
        TopListLoader.getInstance().asyncGetTopList("xinkeng", 0, 6, new TopListLoader.BookListCallback() {
            @Override
            public void onSuccess(List<TopListBookInfo> infoList, int callerType) {
                Logger.debug(logTag, "Get data for GridListView OK, infoList:" + infoList.size());

                if (infoList.size() > 6) {
                    authorBooks.addAll(infoList.subList(0, 6));
                } else {
                    authorBooks.addAll(infoList);
                }
                authorAdapter.setBooksFromTopList(authorBooks);
                authorAdapter.notifyDataSetChanged();
                // The author section stays hidden unless this request succeeds. Errors are only
                // logged.
                authorLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(String errorMsg) {
                Logger.error(logTag, errorMsg);
            }
        }, 0);

        // The "newbook" query matches the one the new-book "more" button passes to
        // BookListActivity.
        TopListLoader.getInstance().asyncGetTopList("newbook", 0, 6, new TopListLoader.BookListCallback() {
            @Override
            public void onSuccess(List<TopListBookInfo> infoList, int callerType) {
                Logger.debug(logTag, "Get data for GridListView OK, infoList:" + infoList.size());

                if (infoList.size() > 6) {
                    newBookList.addAll(infoList.subList(0, 6));
                } else {
                    newBookList.addAll(infoList);
                }
                newBookAdapter.setBooksFromTopList(newBookList);
                newBookAdapter.notifyDataSetChanged();
                // Like the other top lists, this section becomes visible only after a successful
                // load.
                newBookLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(String errorMsg) {
                Logger.error(logTag, errorMsg);
            }
        }, 0);
    }

    public class RecoListViewAdapter extends BaseAdapter {
        private List<TopListBookInfo> books;
        private LayoutInflater inflater;
        private Context context;


        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public Object getItem(int position) {
            // Items come straight from books, with no range check, unlike the reading-record
            // adapter's null-returning lookup.
            return books.get(position);
        }

        @Override
        public int getCount() {
            return books.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BookViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listview_item_recommendation_list, parent, false);
                holder = new BookViewHolder();
                holder.coverView = (ImageView) convertView.findViewById(R.id.image_view_book_cover);
                holder.nameView = (TextView) convertView.findViewById(R.id.text_view_book_name);
                holder.authorView = (TextView) convertView.findViewById(R.id.text_view_book_author);
                holder.descriptionView = (TextView) convertView.findViewById(R.id.text_view_book_description);
                convertView.setTag(holder);
            } else {
                holder = (BookViewHolder) convertView.getTag();
            }

            TopListBookInfo book = (TopListBookInfo) getItem(position);

            holder.nameView.setText(book.name);

            ImageLoader.getInstance().displayImage(book.cover, holder.coverView, ImageOptions.coverOptions);

            // Shows author, category and a status string. A status of 0 selects the not-finished
            // text and any other value selects the finished text.
            holder.authorView.setText(String.format("%s/%s/%s", book.author, book.classify,
                    book.status == 0 ? context.getString(R.string.book_status_not_finished) : context.getString(R.string.book_status_finished)));
            // Leading and trailing whitespace is trimmed from the description before it is
            // displayed.
            holder.descriptionView.setText(book.description.trim());

            return convertView;
        }

        private class BookViewHolder {
            public ImageView coverView;
            public TextView nameView;
            public TextView authorView;
            public TextView descriptionView;
        }
    }


}

/*
 * Shows the results of one search as a list driven by an internal paging state, optionally led by
 * a bookshelf row for a matching shelf book. Callers feed it through setQuery, which resets
 * everything, then addBooks for each page, tryLoadMore and getOffset to step through pages, and
 * refreshAdapter to redraw. Every entry point creates the SearchState lazily, so data can arrive
 * before or after the view exists, and BookListAdapter reads that same state on each getCount,
 * getItem and getView. Tapping a book row opens its intro page, while the list header and the
 * first result row link to the all-network search screen.
 */
package com.bratalia.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bratalia.R;
import com.bratalia.activity.searchall.SearchAllActivity;
import com.bratalia.control.BookshelfController;
import com.bratalia.modal.Book.BookMeta;
import com.bratalia.modal.DBBookMeta;
import com.bratalia.net.ImageOptions;
import com.bratalia.net.PageStatistics;
import com.bratalia.widget.UpdateListView;
import com.utils.AppUtils;
import com.utils.DebugUtils;
import com.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SearchResultListViewFragment extends Fragment {

    /**
     * Created lazily and only when null, so books added before onCreateView are still there when
     * the view is built or rebuilt.
     */
    private SearchState state;
    private LayoutInflater inflater;
    private Activity hostActivity;
    private UpdateListView listView;
    /**
     * Forwarded to the list as its touch listener only when it implements View.OnTouchListener.
     */
    private SearchResultFragment searchFragment;
    /**
     * Clickable part of headView; it stays GONE until setHeadVisibility shows it.
     */
    private View headClickView;
    private View headView;
    /**
     * Applied only in initListeners, so it must be set before onCreateView runs to reach the list.
     */
    private UpdateListView.OnRefreshListener refreshListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater layoutInflater;
        this.inflater = inflater;
        hostActivity = getActivity();
        searchFragment = (SearchResultFragment) getParentFragment();

        if (state == null) {
            state = new SearchState();
        }

        // MATCH_PARENT width and height params for the header, which is a direct child row of the
        // AbsListView.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);

        View view = inflater.inflate(R.layout.fragment_search_result_update_listview, container, false);
        listView = (UpdateListView) view.findViewById(R.id.listView_book);

        layoutInflater = (LayoutInflater) hostActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        headView = layoutInflater.inflate(R.layout.listview_item_search_head_view_null, container, false);
        headClickView = headView.findViewById(R.id.ly_head);

        headView.setLayoutParams(params);
        // The header is added before setAdapter, which older ListView versions require. With a
        // header present the list wraps the adapter, so click positions include the header and
        // refreshAdapter has to unwrap it.
        listView.addHeaderView(headView);

        BookListAdapter adapter = new BookListAdapter();
        listView.setAdapter(adapter);
        headClickView.setVisibility(View.GONE);
        headClickView.setOnClickListener(headClickListener);

        initListeners();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        PageStatistics.onPageResume(hostActivity);
    }

    @Override
    public void onPause() {
        super.onPause();
        PageStatistics.onPagePause(hostActivity);
    }


    private void initListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition maps through the header wrapper. Only DBBookMeta or BookMeta
                // objects with a non-null id open the intro page with source "search"; anything
                // else is ignored.
                Object object = parent.getItemAtPosition(position);
                if (object instanceof DBBookMeta) {
                    DBBookMeta book = (DBBookMeta) object;
                    if (book.getId() != null) {
                        BookIntroPage.launch(hostActivity, book.getId(), "search");
                    }
                } else if (object instanceof BookMeta) {
                    BookMeta meta = (BookMeta) object;
                    if (meta.id != null) {
                        BookIntroPage.launch(hostActivity, meta.id, "search");
                    }
                }

            }
        });


        // A listener set after the view was created is never attached here.
        if (refreshListener != null) {
            listView.setOnRefreshListener(refreshListener);
        }

        if (searchFragment instanceof View.OnTouchListener) {
            listView.setOnTouchListener((View.OnTouchListener) searchFragment);
        }
    }

    public void refreshAdapter() {
        if (listView != null) {
            // Unwraps to the BookListAdapter created in onCreateView, because getAdapter returns
            // the wrapper added for the header.
            BookListAdapter adapter = (BookListAdapter) listView.getWrappedAdapter();
            adapter.notifyDataSetChanged();
        }
    }

    public void setRefreshListener(UpdateListView.OnRefreshListener refreshListener) {
        this.refreshListener = refreshListener;
    }

    /**
     * The null checks here and in setRefreshing make calls made before onCreateView do nothing.
     */
    public void stopRefresh() {
        if (listView != null) {
            listView.showNoMoreData();
        }
    }

    public void setRefreshing(boolean refreshing) {
        if (listView != null) {
            listView.onLoadComplete(refreshing);
        }
    }

    /**
     * A non-null headSource makes the adapter insert a bookshelf row at position 0, and
     * showCheckAll shows that row's "more" link. Call refreshAdapter afterwards to redraw.
     */
    public void setHeadSource(BookshelfController.BookshelfItem headSource, boolean showCheckAll) {
        if (state == null) {
            state = new SearchState();
        }
        state.headSource = headSource;
        state.showMore = showCheckAll;
    }

    /**
     * Pages that are null or have totalNum 0 are dropped inside addPage and do not count toward
     * loaded.
     */
    public void addBooks(List<BookMeta> books, int totalNum) {
        if (state == null) {
            state = new SearchState();
        }
        state.addPage(books, totalNum);
    }


    /**
     * Before the view exists headClickView is null and the call does nothing; a result can arrive
     * before the pager has made this page.
     */
    public void setHeadVisibility(int visibility) {
        if (headClickView != null) {
            headClickView.setVisibility(visibility);
        }
    }

    /**
     * Handles only the header's ly_head area: shows a long toast, then opens SearchAllActivity.
     */
    View.OnClickListener headClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.ly_head:
                    Toast.makeText(hostActivity, "\u8df3\u8f6c\u81f3\u5168\u7f51\u641c\u7d22", Toast.LENGTH_LONG).show();
                    AppUtils.startActivity(hostActivity, SearchAllActivity.class);
                    break;
            }
        }
    };


    /**
     * Advances the offset by 10 only while more results remain. Callers read the new value through
     * getOffset.
     */
    public boolean tryLoadMore() {
        if (state == null) {
            state = new SearchState();
        }
        return state.tryLoadMore();
    }

    public int getOffset() {
        if (state == null) {
            state = new SearchState();
        }
        return state.offset;
    }

    /**
     * Clears the books, counters and head data for the new query and resets the list if it exists.
     */
    public void setQuery(String query) {
        if (state == null) {
            state = new SearchState();
        }
        state.resetWithQuery(query);
    }

    public String getQuery() {
        if (state == null) {
            state = new SearchState();
        }
        return state.query;
    }

    /**
     * Returns true before any state exists, so the first page can always be requested.
     */
    public boolean hasMoreResults() {
        return state == null ? true : state.hasMoreResults();
    }

    private class SearchState {
        /**
         * Stays null until the first accepted page; the adapter treats null as zero book rows.
         */
        public List<BookMeta> books = null;
        public int total = 0;
        public int offset = 0;
        /**
         * Grows by 10 for each accepted page whatever its real size. Together with total, it
         * decides whether more pages exist.
         */
        public int loaded = 0;
        public String query = null;
        public BookshelfController.BookshelfItem headSource;
        public boolean showMore;

        public String headQuery;
        private boolean headAdded;

        /**
         * Also drops headSource, so the bookshelf row vanishes until setHeadSource is called
         * again.
         */
        void resetWithQuery(String query) {
            books = null;
            total = 0;
            offset = 0;
            loaded = 0;
            this.query = query;
            headSource = null;
            showMore = false;
            headQuery = null;
            headAdded = false;

            if (listView != null) {
                listView.reset();
            }
        }

        void addPage(List<BookMeta> books, int total) {
            // Because of this early return, total keeps the last nonzero value.
            if (books == null || total == 0)
                return;
            this.total = total;
            if (this.books == null) {
                // 100 is only the initial capacity; addAll grows the list past it if needed.
                this.books = new ArrayList<BookMeta>(100);
            }
            this.books.addAll(books);
            loaded += 10;
            insertHeadItem();
        }

        /**
         * Adds at most one BookshelfHeadItem carrying headQuery, and only when headQuery is
         * non-empty. It goes at index 2, or at the end when fewer than two books are loaded;
         * headAdded stops repeats on later pages.
         */
        private void insertHeadItem() {
            if (!TextUtils.isEmpty(headQuery) && !headAdded) {
                BookshelfHeadItem item = new BookshelfHeadItem();
                item.author = headQuery;
                if (books.size() < 2) {
                    books.add(item);
                } else {
                    books.add(2, item);
                }
                headAdded = true;
            }
        }

        boolean tryLoadMore() {
            if (hasMoreResults()) {
                offset += 10;
                return true;
            }
            return false;
        }

        boolean hasMoreResults() {
            // Worked cases: loaded 0 gives true whatever total is; loaded 30 with total 25 gives
            // false; loaded 90 with total 500 gives true; loaded 100 always gives false, which
            // caps a query at ten accepted pages.
            return (loaded == 0 || loaded < total) && loaded < 100;
        }
    }

    /**
     * Row type that holds headQuery in its own author field.
     */
    static class BookshelfHeadItem extends BookMeta {
        public String author;
    }

    /**
     * Row order: an optional bookshelf row at position 0, then state.books in insertion order.
     */
    public class BookListAdapter extends BaseAdapter {


        private class BookHolder {
            TextView nameView;
            TextView infoView;
            TextView chapterView;
            ImageView coverView;
        }

        public boolean hasHeadItem() {
            return state != null && state.headSource != null;
        }


        @Override
        public int getCount() {
            // Example: headSource set and 5 books gives 6; no headSource and null books gives 0.
            int size = 0;
            if (hasHeadItem())
                size++;
            if (state.books != null) {
                size += state.books.size();
            }
            return size;
        }

        @Override
        public Object getItem(int i) {
            if (i < 0 || i >= getCount()) {
                return null;
            }
            // With a head row, adapter index i maps to books.get(i - 1), so i = 3 reads the third
            // book.
            if (hasHeadItem()) {
                if (i == 0) {
                    return state.headSource.meta;
                } else {
                    return state.books.get(i - 1);
                }
            }
            return state.books.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public int getViewTypeCount() {
            // Type 0 is a plain book row, 1 is the bookshelf head, and 2 is the network head used
            // for the first row. The list only recycles a convertView of the same type, which
            // keeps each getTag cast matched to its holder class.
            return 3;
        }

        @Override
        public int getItemViewType(int position) {
            if (hasHeadItem()) {
                if (position == 0) {
                    return 1;
                }
            } else {
                BookMeta book = state.books.get(position);
                if (book != null) {
                    if (position == 0)
                        return 2;
                }
            }

            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View view;

            // Three layouts: the bookshelf row when a head exists at position 0; the network head
            // for position 0 when there is no head; otherwise a plain book row that reuses its
            // BookHolder.
            if (hasHeadItem() && i == 0) {
                view = getBookshelfHeadView(convertView, viewGroup);
            } else {
                BookMeta bookMeta = (BookMeta) getItem(i);
                BookHolder viewHolder;

                if (!hasHeadItem() && i == 0 && state != null) {
                    view = getNetHeadView(convertView, viewGroup, bookMeta);
                } else {
                    if (convertView == null) {
                        view = inflater.inflate(R.layout.listview_item_book, viewGroup, false);
                        viewHolder = new BookHolder();
                        viewHolder.nameView = (TextView) view.findViewById(R.id.textView_bookname);
                        viewHolder.infoView = (TextView) view.findViewById(R.id.textView_info);
                        viewHolder.chapterView = (TextView) view.findViewById(R.id.textView_chapter);
                        viewHolder.coverView = (ImageView) view.findViewById(R.id.imageView_book_cover);
                        view.setTag(viewHolder);
                    } else {
                        view = convertView;
                        viewHolder = (BookHolder) view.getTag();
                    }
                    if (bookMeta != null) {
                        viewHolder.nameView.setText(bookMeta.name);
                        viewHolder.infoView.setText(bookMeta.author + "/" + bookMeta.classify);
                        // Status 0 reads as not finished with the "new" label; any other status
                        // reads as finished with the count label. Both labels are formatted with
                        // chn.
                        viewHolder.chapterView.setText(getString(bookMeta.status == 0 ?
                                R.string.book_status_not_finished : R.string.book_status_finished) + " " + getString(bookMeta.status == 0 ? R.string.chapter_list_new_label : R.string.chapter_list_count_label, bookMeta.chn));
                        ImageLoader.getInstance().displayImage(bookMeta.cover, viewHolder.coverView, ImageOptions.coverOptions);
                    }
                }
            }


            return view;
        }

        /**
         * Binds the first result row in a layout that adds a link area to all-network search. The
         * click listener is set again on every bind, so a recycled view always uses the current
         * host.
         */
        private View getNetHeadView(View convertView, ViewGroup viewGroup, BookMeta bookMeta) {
            View view;
            DebugUtils.Logger.log(DebugUtils.Logger.TAG, "getHeadViewWithNet");
            NetHeadHolder holder;
            if (convertView == null) {
                view = inflater.inflate(R.layout.listview_item_search_head_view_net, viewGroup, false);
                holder = new NetHeadHolder();
                holder.nameView = (TextView) view.findViewById(R.id.textView_bookname);
                holder.infoView = (TextView) view.findViewById(R.id.textView_info);
                holder.chapterView = (TextView) view.findViewById(R.id.textView_chapter);
                holder.coverView = (ImageView) view.findViewById(R.id.imageView_book_cover);
                holder.clickArea = view.findViewById(R.id.item_search_all);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (NetHeadHolder) view.getTag();
            }
            holder.clickArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppUtils.startActivity(hostActivity, SearchAllActivity.class);
                    Toast.makeText(hostActivity, "\u8df3\u8f6c\u81f3\u5168\u7f51\u641c\u7d22", Toast.LENGTH_LONG).show();
                }
            });
            if (bookMeta != null) {
                holder.nameView.setText(bookMeta.name);
                holder.infoView.setText(bookMeta.author + "/" + bookMeta.classify);
                holder.chapterView.setText(getString(bookMeta.status == 0 ?
                        R.string.book_status_not_finished : R.string.book_status_finished) + " " + getString(bookMeta.status == 0 ? R.string.chapter_list_new_label : R.string.chapter_list_count_label, bookMeta.chn));
                ImageLoader.getInstance().displayImage(bookMeta.cover, holder.coverView, ImageOptions.coverOptions);
            }

            return view;
        }

        /**
         * Binds state.headSource.meta into the bookshelf row. The chapter count here comes from
         * getSiteChn rather than chn.
         */
        private View getBookshelfHeadView(View convertView, ViewGroup viewGroup) {
            View view;
            DebugUtils.Logger.log(DebugUtils.Logger.TAG, "getHeadViewWithNet");
            BookshelfHeadHolder holder;
            if (convertView == null) {
                view = inflater.inflate(R.layout.listview_item_search_head_view_bookshelf, viewGroup, false);
                holder = new BookshelfHeadHolder();
                holder.nameView = (TextView) view.findViewById(R.id.textView_bookname);
                holder.infoView = (TextView) view.findViewById(R.id.textView_info);
                holder.chapterView = (TextView) view.findViewById(R.id.textView_chapter);
                holder.coverView = (ImageView) view.findViewById(R.id.imageView_book_cover);
                holder.buttonLayout = view.findViewById(R.id.layout_btn);
                holder.moreView = view.findViewById(R.id.tv_more);
                holder.moreDivider = view.findViewById(R.id.view_more_divider);
                view.setTag(holder);
            } else {
                view = convertView;
                holder = (BookshelfHeadHolder) view.getTag();
            }


            holder.buttonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // State is read when clicked, not when bound, so the book opened is the
                    // current head source, if any.
                    if (state != null && state.headSource != null
                            && state.headSource.meta != null) {
                        MainActivity.openBook(getActivity(), state.headSource.meta.getId());
                    }
                }
            });
            // Visibility is set in both branches because a recycled view may still carry the
            // previous row's setting.
            if (state.showMore) {
                holder.moreView.setVisibility(View.VISIBLE);
                holder.moreDivider.setVisibility(View.VISIBLE);
                holder.moreView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (state != null && state.headSource != null
                                && state.headSource.meta != null) {
                            // With an empty query the "more" link does nothing; otherwise the
                            // query goes to BookshelfSearchResultActivity as the "query" extra.
                            if (!TextUtils.isEmpty(state.query)) {
                                Intent intent = new Intent(getActivity(), BookshelfSearchResultActivity.class);
                                intent.putExtra("query", state.query);
                                AppUtils.startActivity(getActivity(), intent);
                            }
                        }
                    }
                });
            } else {
                holder.moreView.setVisibility(View.GONE);
                holder.moreDivider.setVisibility(View.GONE);
            }
            if (state.headSource.meta != null) {
                holder.nameView.setText(state.headSource.meta.getName());
                String info = state.headSource.meta.getAuthor() + "/"
                        + state.headSource.meta.getClassify();
                holder.infoView.setText(info);
                String chapter = getString(state.headSource.meta.getStatus() == 0 ?
                        R.string.book_status_not_finished : R.string.book_status_finished)
                        + " " +
                        getString(state.headSource.meta.getStatus() == 0 ?
                                R.string.chapter_list_new_label :
                                R.string.chapter_list_count_label, state.headSource.meta.getSiteChn());
                holder.chapterView.setText(chapter);
                ImageLoader.getInstance().displayImage(state.headSource.meta.getCover(), holder.coverView, ImageOptions.coverOptions);
            }
            return view;
        }

        private class BookshelfHeadHolder {
            TextView nameView;
            TextView infoView;
            TextView chapterView;
            ImageView coverView;
            View buttonLayout;
            View moreView;
            View moreDivider;
        }

        private class NetHeadHolder {
            TextView nameView;
            TextView infoView;
            TextView chapterView;
            View clickArea;
            ImageView coverView;
        }
    }


}

/*
 * Shows a paged list of books for one query, driven by the hosting ClassifyActivity. The activity
 * calls setQuery to reset paging, addBooks to append each result batch, and advancePage and
 * getPage to step through pages, then refreshList to redraw. All of these share one ListState,
 * which outlives view recreation, and the list adapter reads its rows from that state. Load-more
 * pulls go to the refresh listener the host supplies, and a tap on the search text reports back
 * through ClassifyCallListener.
 */
package com.bratalia.activity;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.modal.Book;
import com.bratalia.net.ImageOptions;
import com.bratalia.net.PageStatistics;
import com.bratalia.widget.RatingBar;
import com.bratalia.widget.SimpleActionBar;
import com.bratalia.widget.UpdateListView;
import com.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ClassifyContentFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Activity activity;
    private LayoutInflater inflater;

    private UpdateListView listView;
    private SimpleActionBar actionBar;
    private TextView searchTextView;
    private UpdateListView.OnRefreshListener refreshListener;
    private ClassifyCallListener callListener;
    private ListState listState;
    private AsyncTask task = null;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a ClassifyActivity host is stored; under any other host callListener stays null.
        if (context instanceof ClassifyActivity) {
            callListener = (ClassifyCallListener) context;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        activity = getActivity();
        this.inflater = inflater;
        // Existing paging state is kept, so books added before this view was created still show in
        // it.
        if (listState == null)
            listState = new ListState();

        View view = inflater.inflate(R.layout.fragment_search_result_update_listview, container, false);
        actionBar = (SimpleActionBar) view.findViewById(R.id.action_bar);
        listView = (UpdateListView) view.findViewById(R.id.listView_book);
        searchTextView = (TextView) view.findViewById(R.id.text_view_classify_search);

        actionBar.setText("榜单");

        searchTextView.setOnClickListener(this);

        listView.setAdapter(new TopListAdapter());
        // Only a listener stored before this point reaches the list view; the activity sets it
        // before the view exists.
        if (null != refreshListener) {
            listView.setOnRefreshListener(refreshListener);
        }

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    public void setRefreshListener(UpdateListView.OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void refreshList() {
        // listView is null until onCreateView runs, so earlier calls from the host do nothing.
        if (listView != null)
            ((TopListAdapter) listView.getWrappedAdapter()).notifyDataSetChanged();
    }

    public void stopRefreshing() {
        if (listView != null)
            listView.showNoMoreData();
    }

    public void setLoading(boolean enabled) {
        if (listView != null)
            listView.onLoadComplete(enabled);
    }

    public void addBooks(List<Book.BookAttribute> bookList, int totalPage) {
        // The host can call these before onCreateView, so each accessor creates ListState on
        // demand.
        if (listState == null)
            listState = new ListState();
        listState.appendBooks(bookList, totalPage);
    }

    public boolean advancePage(){
        if (listState == null)
            listState = new ListState();
        return listState.advancePage();
    }

    public int getPage(){
        if (listState == null)
            listState = new ListState();
        return listState.page;
    }

    public String getQuery(){
        if (listState == null)
            listState = new ListState();
        return listState.query;
    }

    public void setQuery(String query) {
        if (listState == null)
            listState = new ListState();
        listState.reset(query);
    }

    public boolean canLoadMore() {
        if (listState == null)
            return true;
        return listState.canLoadMore();
    }

    public void setTitle(String title){
        if(actionBar != null)
            actionBar.setText( (title.length() <= 2 ? (title + "小说"): title) + "排行榜" );
    }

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
    public void onClick(View v) {

        int id = v.getId();
        switch (id) {

            case R.id.text_view_classify_search:
                // Passes an empty query and type 1; ClassifyActivity answers by showing its search
                // fragment.
                callListener.onSearch("", 1);
                break;
            default:
                break;
        }
    }


    /**
     * Paging state for one query: books holds every appended row, total the page count last
     * reported, page the page to request next, and count 10 per appended batch.
     */
    private class ListState{
        public List<Book.BookAttribute> books = null;
        public int total = 0;
        public int page = 1;
        public int count = 0;
        public String query = null;

        void reset(String query){
            books = null;
            total = 0;
            page = 1;
            count = 0;
            this.query = query;
            if (listView != null)
                listView.reset();
        }

        void appendBooks(List<Book.BookAttribute> bookList, final int pages){
            // A null list or a page count of 0 leaves the state unchanged; otherwise total takes
            // the latest page count.
            if (bookList != null && pages != 0) {
                total = pages;
                if (books == null) {
                    books = new ArrayList<Book.BookAttribute>(100);
                }
                books.addAll(bookList);
                // count grows by 10 per batch whatever the batch size, matching the page size the
                // activity requests.
                count += 10;
            }
        }

        boolean advancePage(){
            if(canLoadMore()){
                // page moves only while canLoadMore holds, so onRefresh stops requesting once it
                // turns false.
                page++;
                return true;
            }

            return false;
        }

        boolean canLoadMore(){
            // True for an empty state or while count is below total, and never once count reaches
            // 100; e.g. total 50 with count 20 gives true, while count 100 gives false.
            return ((count == 0 || count < total) && count < 100);
        }
    }

    /**
     * Adapter for topList.
     * 
     */
    public class TopListAdapter extends BaseAdapter {
        
        public TopListAdapter() {
            super();

        }

        private class ViewHolder {
            TextView nameView;
            TextView authorView;
            TextView descView;
            TextView scoreView;
            ImageView coverView;
            RatingBar ratingBar;
        }

        @Override
        public int getCount() {
            // A null books list, as right after reset, shows as an empty list.
            return listState.books == null ? 0 : listState.books.size();
        }

        @Override
        public Object getItem(int position) {
            return listState.books.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final Book.BookAttribute book = (Book.BookAttribute)getItem(position);
            
            View view = null;
            ViewHolder holder = null;
            // Rows are recycled with a ViewHolder kept in the view tag, so findViewById runs only
            // when a row is first inflated.
            if (convertView == null) {
                view = inflater.inflate(R.layout.listview_item_toplist_book, parent, false);

                holder = new ViewHolder();
                holder.nameView = (TextView) view.findViewById(R.id.textView_bookname);
                holder.authorView = (TextView) view.findViewById(R.id.textView_author);
                holder.descView = (TextView) view.findViewById(R.id.textView_desc);
                holder.scoreView = (TextView) view.findViewById(R.id.textView_score);
                holder.coverView = (ImageView) view.findViewById(R.id.imageView_book_cover);
                holder.ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }

            if (null != book) {
                holder.nameView.setText(book.name);
                holder.authorView.setText(book.author);
                holder.descView.setText(book.description);
                // The score shows as the double followed by "分", e.g. 8.5 becomes "8.5分", and the
                // same value, cast to float, sets the stars.
                holder.scoreView.setText(Double.toString(book.mark_score) + "分");
                holder.ratingBar.setStar((float)book.mark_score);

                ImageLoader.getInstance().displayImage(book.cover, holder.coverView, ImageOptions.coverOptions);
            }

            // The listener is replaced on every bind, so a recycled row opens the book at its
            // current position, looked up again at click time.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Book.BookAttribute attr = (Book.BookAttribute)getItem(position);
                    BookIntroPageV3.startWithAttribute(activity, attr, 1);
                }
            });
            
            return view;
        }
        
    }


    /**
     * Implemented by ClassifyActivity; onClick calls onSearch when the search text is tapped.
     */
    public interface ClassifyCallListener {

        public void onSearch(String query, int type);
    }

}

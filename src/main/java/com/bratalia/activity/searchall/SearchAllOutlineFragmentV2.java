/*
 * Shows the saved search history as a list, or an empty-state view when there is none. The history
 * is read off the UI thread by one AsyncTask, and the result lands in historyItems. HistoryAdapter
 * and the row-click handler both read historyItems. Tapping a row runs a search in the host
 * activity, and each row's add icon only fills in the keyword. The clear button asks for
 * confirmation, then cancels any pending load so its result cannot refill the list, empties the
 * store and redraws. The host must be a SearchAllActivityV2 for either kind of tap to work.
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
 * The host activity and the adapter are captured here rather than in onCreateView, because
 * onCreateView attaches historyAdapter to the list and needs it to exist already.
 */
public class SearchAllOutlineFragmentV2 extends Fragment {

    private final String tag = "SearchAllOutlineFragment";

    private FragmentActivity activity;

    private ListView historyList;
    private View emptyView;
    private View historyLayout;
    private MessageDialog clearDialog;

    private HistoryAdapter historyAdapter;

    /**
     * Null means nothing has been loaded yet, or the history was just cleared; the adapter and
     * updateEmptyState treat null the same as an empty array.
     */
    private SearchHistory.HistoryItem[] historyItems = null;

    private int loadState = 0;

    private static int PADDING_SMALL = 8;
    private static int PADDING_LARGE = 16;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        activity = getActivity();
        historyAdapter = new HistoryAdapter();
    }

    /**
     * Non-null only while a history load is in flight; loadHistory uses it to avoid starting a
     * second task.
     */
    private AsyncTask loadTask = null;

    /**
     * Kept from onCreateView so HistoryAdapter.getView can inflate rows with the same inflater.
     */
    private LayoutInflater inflater = null;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceStae){

        View rootView = inflater.inflate(
                R.layout.fragment_search_outline, container, false);

        bindClearButton(rootView);

        // Must be stored before loadHistory runs, since a finished load makes the adapter build
        // rows with this inflater.
        this.inflater = inflater;

        historyLayout = rootView.findViewById(R.id.layout_history);
        ((View)historyLayout.getParent()).setBackgroundColor(Color.WHITE);

        historyList = (ListView)rootView.findViewById(R.id.listview_history);
        historyList.setAdapter(historyAdapter);
        emptyView = rootView.findViewById(R.id.empty_view);

        // At this point historyItems is still null on a first creation, so the empty view shows
        // until the background load finishes.
        loadHistory();

        // Touches on the list and its container are forwarded to the host only when the host
        // implements OnTouchListener; otherwise no touch listener is set.
        if (activity instanceof View.OnTouchListener) {
            final View.OnTouchListener touchListener =
                    (View.OnTouchListener) activity;

            historyLayout.setOnTouchListener(touchListener);
            historyList.setOnTouchListener(touchListener);
        }

        // The position indexes historyItems directly, which is valid because
        // HistoryAdapter.getCount reports that same array's length.
        historyList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(
                            AdapterView<?> parent, View view, int position, long id) {

                        ((SearchAllActivityV2) activity).setKeywordAndSearch(
                                historyItems[position].keyword,
                                historyItems[position].type);
                    }
                });

        return rootView;
    }

    /**
     * The dialog is built lazily on the first tap and then reused for every later tap.
     */
    private void bindClearButton(View rootView){
        rootView.findViewById(R.id.button_clear)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if(clearDialog == null){
                            clearDialog = new MessageDialog(activity);
                            clearDialog.setTitle(R.string.alert_title);
                            clearDialog.setMessage(R.string.search_clear_history);
                            clearDialog.setPositiveButton(R.string.confirm,
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Cancelling with false lets doInBackground finish,
                                            // but AsyncTask then calls onCancelled instead of
                                            // onPostExecute, so a stale history array cannot
                                            // reappear after the clear.
                                            if(loadTask != null){
                                                loadTask.cancel(false);
                                            }
                                            SearchHistory.getAllInstance().clearHistory();
                                            // Setting the array to null and then redrawing drives
                                            // updateEmptyState and getCount to their empty
                                            // branches.
                                            historyItems = null;
                                            updateEmptyState();
                                            historyAdapter.notifyDataSetChanged();
                                        }
                                    });
                            clearDialog.setNegativeButton(R.string.cancel, null);
                        }

                        clearDialog.show();
                    }
                });
    }

    @Override
    public void onResume(){
        super.onResume();
        PageStatistics.onPageResume(activity);
    }

    @Override
    public void onPause(){
        super.onPause();
        PageStatistics.onPagePause(activity);
    }

    /**
     * Runs updateEmptyState first so the views match whatever is currently in historyItems, then
     * starts a load only if none is pending. A null result keeps the previous array and leaves the
     * empty state unchanged.
     */
    private void loadHistory(){
        updateEmptyState();
        if(loadTask == null){
            try {
                loadTask = new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] params) {
                        return SearchHistory.getAllInstance().getHistory();
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        if(result != null){
                            historyItems = (SearchHistory.HistoryItem[]) result;
                            historyAdapter.notifyDataSetChanged();
                        }
                        // Resetting the handle lets a later loadHistory call start a fresh load.
                        loadTask = null;
                        updateEmptyState();
                    }

                    @Override
                    protected void onCancelled() {
                        // The clear handler has already nulled historyItems, so this redraw shows
                        // an empty list.
                        loadTask = null;
                        historyAdapter.notifyDataSetChanged();
                    }
                };
                loadTask.execute();
            }
            catch (Exception e) {
                e.printStackTrace();
                loadTask = null;
            }
        }
    }

    private void updateEmptyState(){
        if(historyItems == null || historyItems.length == 0){
            historyLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
        else{
            historyLayout.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Rows come straight from historyItems with no copy, so every notifyDataSetChanged call
     * reflects the field's current array.
     */
    class HistoryAdapter extends BaseAdapter{

        @Override
        public Object getItem(int position) {
            return getHistoryItem(position);
        }

        @Override
        public int getCount() {
            return historyItems == null ? 0 : historyItems.length;
        }

        /**
         * There is no bounds check here; callers must pass a position below getCount.
         */
        public SearchHistory.HistoryItem getHistoryItem(int position){
            return historyItems[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            final SearchHistory.HistoryItem item = getHistoryItem(position);

            View itemView = convertView;

            if(itemView == null){
                itemView = inflater.inflate(
                        R.layout.listview_item_search_history, parent, false);
            }

            ((ImageView)itemView.findViewById(R.id.history_icon_left))
                    .setImageResource(SearchActivity.iconForType(item.type));

            ((TextView)itemView.findViewById(R.id.textview_history))
                    .setText(item.keyword);

            // The add icon only puts the keyword into the host's input without searching, while
            // tapping the row itself searches. The listener is rebound on every getView call, so a
            // recycled row never keeps a stale keyword.
            itemView.findViewById(R.id.imgview_add).setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((SearchAllActivityV2)activity).setKeyword(item.keyword);
                        }
                    });

            itemView.setTag(item.keyword);

            return itemView;
        }
    }
}

/*
 * Shows the idle state of the search screen: a paged grid of hot tags and a list of past searches.
 * Tags are gathered by a background task from the category config and shown one page at a time.
 * button_change moves pageStart through the pages, and pageStart survives instance-state saves.
 * History is read from SearchHistory by a separate background task each time the view is built or
 * the fragment is unhidden, and the history block stays hidden while no items are held. Tag and
 * history clicks pass the keyword to the host, which the handlers cast to SearchActivity, so the
 * fragment must be hosted there.
 */
package com.bratalia.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.control.SearchHistory;
import com.bratalia.dialog.MessageDialog;
import com.bratalia.net.PageStatistics;
import com.bratalia.net.ScreenUtils;
import com.bratalia.net.StringUtils;
import com.utils.AppUtils;
import com.utils.config.BookCategoryConfigManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import proto.ReaderConfig;

public class SearchOutlineFragment extends Fragment implements OnClickListener {

    /**
     * Taken once in onCreate; every listener and the history adapter reuse it rather than calling
     * getActivity() again.
     */
    private FragmentActivity activity;
    private final String logTag = "SearchOutlineFragment";
    /**
     * Each hot tag is a one-entry map under key "tag", the shape SimpleAdapter binds to
     * textview_tag. It is filled only on the UI thread in onPostExecute, and showTagPage shows a
     * window of it.
     */
    private ArrayList<Map<String, Object>> tagList;
    // ui
    private View hotQueryLayout;
    private GridView tagGrid;
    /**
     * Columns used in landscape and tags per page. They are static, so once a small screen lowers
     * them to 6 and 12, later instances in the same process keep those values.
     */
    private static int tagColumns = 8, tagPageSize = 16;
    private View historyLayout;
    private ListView historyListView;
    /**
     * Latest snapshot from SearchHistory. It is null until the first load delivers a result and
     * again after clearing, and HistoryAdapter reports null as zero rows.
     */
    private SearchHistory.HistoryItem[] historyItems = null;
    /**
     * Built on the first clear click and reused for later ones.
     */
    private MessageDialog clearHistoryDialog;
    private HistoryAdapter historyAdapter;
    // variables
    private int pageStart = 0;
    // async task
    private AsyncTask preloadTask = null, historyTask = null;
    // fragment members
    private LayoutInflater inflater = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        tagList = new ArrayList<Map<String, Object>>();
        activity = getActivity();

        // Created before any view exists, so onCreateView can attach it and a recreated view
        // shares the same adapter.
        historyAdapter = new HistoryAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for HistoryAdapter.getView, which inflates rows with this inflater.
        this.inflater = inflater;
        final View view = inflater.inflate(R.layout.fragment_search_outline, container, false);

        // 初始化搜索热词
        view.findViewById(R.id.button_change).setOnClickListener(this);
        view.findViewById(R.id.button_clear).setOnClickListener(this);
        hotQueryLayout = view.findViewById(R.id.layout_hot_query);
        tagGrid = (GridView) view.findViewById(R.id.grid_view_search_tag);
        tagGrid.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tag is read back from the cell's own TextView, so it is the text
                // SimpleAdapter bound from tagList.
                final String tag = ((TextView) view.findViewById(R.id.textview_tag)).getText()
                        .toString();
                // Type 2 is the index of SearchResultFragment's tag tab, which it stores as the
                // history type, and startSearch gets the same 2. History receives the normalized
                // tag, while the search receives the raw text.
                SearchHistory.getInstance().addHistory(StringUtils.normalize(tag), 2, true);
                ((SearchActivity) activity).startSearch(tag, 2);
                ((SearchActivity) activity).initMaskView();
            }
        });
        // A screen whose longer side is at most 800 gets 6 columns and 12 tags per page instead of
        // 8 and 16.
        if (ScreenUtils.getLongerSide() <= 800) {
            tagColumns = 6;
            tagPageSize = 12;
        }
        if (ScreenUtils.isLandscape()) {
            tagGrid.setNumColumns(tagColumns);
        } else {
            // Portrait always uses 4 columns, so a page of 16 tags fills four rows, or three rows
            // for 12.
            tagGrid.setNumColumns(4);
        }
        // The grid stays empty until the task's onPostExecute calls showTagPage.
        loadHotTags();

        // 初始化历史搜索
        historyLayout = view.findViewById(R.id.layout_history);
        historyListView = (ListView) view.findViewById(R.id.listview_history);
        historyListView.setAdapter(historyAdapter);
        // loadHistory first shows or hides historyLayout from the items already held, then
        // refreshes them in the background.
        loadHistory();

        // Touches go to the activity only when it implements OnTouchListener; otherwise they are
        // not passed up.
        if (activity instanceof OnTouchListener) {
            historyLayout.setOnTouchListener((OnTouchListener) activity);
            historyListView.setOnTouchListener((OnTouchListener) activity);
        }
        // position indexes historyItems directly, so the rows shown must come from that same
        // array. The stored type chooses which kind of search is run again.
        historyListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((SearchActivity) activity).startSearch(
                        historyItems[position].keyword, historyItems[position].type);
            }
        });
        return view;
    }

    /**
     * 重新显示时刷新历史记录
     */
    @Override
    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            loadHistory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The key must match the one read in onActivityCreated, spelling included.
        outState.putInt("CUREENT_START", pageStart);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            // Restored after onCreateView has started loadHotTags; the next showTagPage call uses
            // this offset.
            pageStart = savedInstanceState.getInt("CUREENT_START", 0);
        }
    }

    private void updateHistoryVisibility() {
        // null and an empty array are treated alike, so a history with no entries hides the whole
        // block.
        if (historyItems == null || historyItems.length == 0) {
            historyLayout.setVisibility(View.GONE);
        } else {
            historyLayout.setVisibility(View.VISIBLE);
        }
    }

    private void loadHistory() {
        // 加载历史记录
        updateHistoryVisibility();
        // A non-null historyTask means a read is already running, so overlapping calls are dropped
        // rather than queued. The callbacks set it back to null.
        if (historyTask == null) {
            try {
                historyTask = new AsyncTask<Object, Object, Object>() {

                    @Override
                    protected Object doInBackground(Object... params) {
                        return SearchHistory.getInstance().getHistory();
                    }

                    @Override
                    protected void onPostExecute(Object result) {
                        // A null result leaves the previous items and the adapter unchanged, but
                        // the task is still released and visibility is checked again.
                        if (result != null) {
                            historyItems = (SearchHistory.HistoryItem[]) result;
                            historyAdapter.notifyDataSetChanged();
                        }
                        historyTask = null;
                        updateHistoryVisibility();
                    };

                    @Override
                    protected void onCancelled() {
                        historyTask = null;
                        historyAdapter.notifyDataSetChanged();
                    };

                };
                historyTask.execute();
            } catch (Exception e) {
                e.printStackTrace();
                // If creating or starting the task throws, the field is cleared so a later call
                // can try again.
                historyTask = null;
            }
        }
    }

    /**
     * The hot tags are the filter tags of the category config (bc.config, kept current by config
     * sync), each once, in config order. The block shows once there are tags.
     */
    private void loadHotTags() {
        preloadTask = new AsyncTask<Object, Object, ArrayList<Map<String, Object>>>() {
            @Override
            protected ArrayList<Map<String, Object>> doInBackground(Object... params) {
                ArrayList<Map<String, Object>> tags = new ArrayList<Map<String, Object>>();
                // A null config gives an empty list, which hides the hot-tag block.
                ReaderConfig.BookCategoryConfig config = BookCategoryConfigManager.getInstance().getConfig();
                if (config == null) {
                    return tags;
                }
                // seen.add returns false for a name already met while walking category,
                // second-level category, item and tag, so a later duplicate is skipped.
                HashSet<String> seen = new HashSet<String>();
                for (ReaderConfig.BookCategory category : config.getCategoryconfigsList()) {
                    for (ReaderConfig.BookCategorySecond second : category.getSecondcategoryList()) {
                        for (ReaderConfig.CategoryItem item : second.getCategoryitemsList()) {
                            for (ReaderConfig.CategoryTag tag : item.getTagsList()) {
                                if (seen.add(tag.getTagname())) {
                                    Map<String, Object> cell = new HashMap<String, Object>();
                                    cell.put("tag", tag.getTagname());
                                    tags.add(cell);
                                }
                            }
                        }
                    }
                }
                return tags;
            }

            @Override
            protected void onPostExecute(ArrayList<Map<String, Object>> tags) {
                // tagList is replaced in place on the UI thread, then the page at pageStart is
                // shown.
                tagList.clear();
                tagList.addAll(tags);
                hotQueryLayout.setVisibility(tagList.isEmpty() ? View.GONE : View.VISIBLE);
                showTagPage();
            }
        };
        AppUtils.executeTask(preloadTask);
    }

    private void showTagPage() {
        // pageEnd is a count, not an index: the number of tags shown from pageStart.
        int pageEnd = 0;

        // With 40 tags and 16 per page: at pageStart 16, 40 >= 32 holds and 16 tags show; at
        // pageStart 32 it fails and 40 - 32 = 8 show.
        if (tagList.size() >= pageStart + tagPageSize) {
            pageEnd = tagPageSize;
        } else {
            pageEnd = tagList.size() - pageStart;
        }
        // A new SimpleAdapter is built on each call over the window from pageStart to pageStart +
        // pageEnd.
        final SimpleAdapter adapter = new SimpleAdapter(activity, tagList.subList(pageStart,
                pageStart + pageEnd), R.layout.gridview_item_search_tag,
                new String[] {
                    "tag"
                }, new int[] {
                    R.id.textview_tag
                });
        tagGrid.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with onPageEnd in onPause so page statistics cover the span this fragment is in
        // the foreground.
        PageStatistics.onPageStart(activity);
    }

    @Override
    public void onPause() {
        super.onPause();
        PageStatistics.onPageEnd(activity);
    }

    @Override
    public void onClick(View v) {
        if (R.id.button_change == v.getId()) {
            // Advances by one page and wraps to 0 once the next start would reach the end. With 40
            // tags and 16 per page, pageStart goes 0, 16, 32, 0, because 32 + 16 = 48 is at least
            // 40.
            pageStart = pageStart + tagPageSize >= tagList.size() ? 0 : pageStart + tagPageSize;
            showTagPage();
        } else if (R.id.button_clear == v.getId()) {
            if (clearHistoryDialog == null) {
                clearHistoryDialog = new MessageDialog(activity);
                clearHistoryDialog.setTitle(R.string.alert_title);
                clearHistoryDialog.setMessage(R.string.search_clear_history);
                clearHistoryDialog.setPositiveButton(R.string.confirm, new OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Clearing the stored history and then the local copy makes the adapter
                        // report zero rows and hides the block.
                        SearchHistory.getInstance().clearHistory();
                        historyItems = null;
                        updateHistoryVisibility();
                        historyAdapter.notifyDataSetChanged();
                    }
                });
                clearHistoryDialog.setNegativeButton(R.string.cancel, null);
            }
            clearHistoryDialog.show();
        }
    }

    @Override
    public void onDestroy() {
        // 取消未完成的异步任务
        if (!AppUtils.isTaskFinished(preloadTask)) {
            // After cancel, AsyncTask runs onCancelled instead of onPostExecute, so neither result
            // is applied to the views of a destroyed fragment.
            preloadTask.cancel(true);
        }
        if (!AppUtils.isTaskFinished(historyTask)) {
            historyTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Reads historyItems straight from the fragment field, so notifyDataSetChanged must follow
     * every change to that field.
     */
    class HistoryAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return getHistoryItem(position);
        }

        @Override
        public int getCount() {
            // A null array counts as no rows, so the list can be attached before the first history
            // load.
            return historyItems == null ? 0 : historyItems.length;
        }

        public SearchHistory.HistoryItem getHistoryItem(int position) {
            return historyItems[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final SearchHistory.HistoryItem item = getHistoryItem(position);
            // Recycled rows are reused; only new rows are inflated, with the inflater saved in
            // onCreateView.
            if (convertView == null) {
                convertView = inflater.inflate(
                        R.layout.listview_item_search_history, parent, false);
            }
            ((ImageView) convertView.findViewById(R.id.history_icon_left))
                    .setImageResource(SearchActivity.iconForType(item.type));
            ((TextView) convertView.findViewById(R.id.textview_history)).setText(item.keyword);
            // The listener is replaced on every bind, so a recycled row fills the search box with
            // the keyword it shows now.
            convertView.findViewById(R.id.imgview_add).setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ((SearchActivity) activity).setSearchText(item.keyword);
                }
            });
            convertView.setTag(item.keyword);
            return convertView;
        }

    }

}

/*
 * End-of-book panel offering a community page, a return to the bookshelf, and a list of other
 * sources for the current book. bindViews runs after inflation, and bindActions must come after
 * it, since it sets click listeners on those views and starts loadSources. loadSources fetches
 * through ContentCache, convert parses the JSON into BookSource items, and onSuccess stores them
 * and calls refreshSourceList, which builds the adapter once and afterwards only notifies it.
 * Picking a different source hands it to the listener, sometimes after a confirm dialog, hides the
 * panel and clears adapterCreated, so the next bindActions fetches again.
 */
package com.bratalia.activity.readview;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bratalia.AppGlobals;
import com.bratalia.R;
import com.bratalia.activity.MainActivity;
import com.bratalia.activity.WapContentActivity;
import com.bratalia.activity.WebViewActivity;
import com.bratalia.control.ContentCache;
import com.bratalia.control.ContentCache.LoadCallback;
import com.bratalia.dialog.MessageDialog;
import com.bratalia.modal.DBBookMeta;
import com.bratalia.modal.SuggestBooks;
import com.bratalia.view.SourceListDialog.BookSource;
import com.bratalia.view.SourceListDialog.SourceSelectListener;
import com.bratalia.widget.ExpandableListView;
import com.bratalia.widget.FixedListView;
import com.utils.AppUtils;
import com.utils.DebugUtils;
import com.utils.config.UrlConfigManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EndPage extends LinearLayout {
    private static final String TAG = EndPage.class.getSimpleName();
    /**
     * Created lazily in bindActions.
     */
    private SuggestBooks suggestBooks = null;
    private int unusedCount = 0;

    /**
     * Once true, loadSources skips the fetch and only refreshes the existing list; cleared after a
     * source switch.
     */
    private boolean adapterCreated = false;

    /**
     * Holds the task returned by asyncGet so cancelTasks can stop it.
     */
    @SuppressWarnings("rawtypes")
    private AsyncTask suggestTask = null;

    /** 换源相关 */
    private BaseAdapter otherSourceAdapter = null;
    private ArrayList<BookSource> sourceList = null;
    /**
     * Site id of the source being read; an empty string when there is no book metadata. Used to
     * highlight that row and to ignore taps on it.
     */
    private String currentSiteBookId = "";
    private boolean sourceLoading = false;
    
    @SuppressWarnings("rawtypes")
    private AsyncTask loadTask = null;

    private BaseAdapter placeholderAdapter = null;

    public EndPage(Context context) {
        super(context);
    }

    public EndPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EndPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Child views can be looked up only after inflation has finished.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    public void setOnChapterSourceChangedListener(SourceSelectListener listener) {
        sourceChangeListener = listener;
    }

    private SourceSelectListener sourceChangeListener;

    /**
     * Stops pending fetches, e.g. when the panel is leaving the screen.
     */
    public void cancelTasks() {
        AppUtils.cancelTask(loadTask);
        AppUtils.cancelTask(suggestTask);
    }

    private View bookshelfButton;
    private View communityButton;

    ExpandableListView otherSourceList;

    // 展开收起切换按钮
    TextView expandCollapseView;
    private View otherSourceLayout;

    /**
     * Every id looked up here must exist in the inflated layout, since the list gets a listener at
     * once and the other views are used later without checks.
     */
    void bindViews() {
        communityButton = findViewById(R.id.btn_community);
        bookshelfButton = findViewById(R.id.btn_bookshelf);
        otherSourceLayout = findViewById(R.id.layout_other_src);
        otherSourceList = (ExpandableListView) findViewById(R.id.listview_other_src);
        // 展开、收起切换按钮
        expandCollapseView = (TextView) findViewById(R.id.expand_collapse_view);

        // 监听展开收起状态
        otherSourceList.setOnStateChangeListener(new ExpandableListView.OnStateChangeListener() {
            // An expanded list shows the end_page_other_src_more text; a collapsed one shows
            // end_page_other_src_close.
            @Override
            public void onExpandStateChanged(boolean expandState) {
                if (expandState) {
                    expandCollapseView.setText(getContext().getString(
                            R.string.end_page_other_src_more));
                } else {
                    expandCollapseView.setText(getContext().getString(
                            R.string.end_page_other_src_close));
                }
            }

        });
    }

    /**
     * Needs bindViews to have run, since it dereferences the button fields directly.
     */
    public void bindActions(int currentChapterIndex) {
        if (suggestBooks == null) {
            suggestBooks = new SuggestBooks();
        }

        communityButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The community URL is built from the current book id, and it opens only when the
                // panel lives in an Activity.
                if (getContext() instanceof Activity) {
                    WebViewActivity.start((Activity) getContext(),
                            UrlConfigManager.getInstance().formatUrl("BOOKREVIEW_SORTTOP_URL",AppGlobals.userInfo.mCurBookId));
                }
            }
        });

        bookshelfButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the first main tab, then finishes the reading activity so back does not
                // return to it.
                MainActivity.openTab(getContext(), 0);
                if (getContext() instanceof Activity) {
                    ((Activity) getContext()).finish();
                }
            }
        });

        loadSources(currentChapterIndex);
        postInvalidate();
    }

    /**
     * A null or empty list changes nothing, so the panel keeps its earlier visibility. The first
     * non-empty list builds the adapter and click handling and shows the panel; later calls only
     * notify the adapter.
     */
    private void refreshSourceList() {
        if (AppGlobals.userInfo.getBookMeta() != null)
            currentSiteBookId = AppGlobals.userInfo.getBookMeta().getSiteBookId();
        else
            currentSiteBookId = "";

        if (sourceList != null && sourceList.size() != 0) {

            if (adapterCreated) {
                if (otherSourceAdapter != null) {
                    otherSourceAdapter.notifyDataSetChanged();
                }
            } else {
                adapterCreated = true;
                otherSourceAdapter = new BaseAdapter() {
                    @Override
                    public Object getItem(int position) {
                        return getSourceAt(position);
                    }

                    @Override
                    public int getCount() {
                        return sourceList == null ? 0 : sourceList.size();
                    }

                    public BookSource getSourceAt(int index) {
                        if (index >= 0 && index <= sourceList.size()) {
                            return sourceList.get(index);
                        }
                        return null;
                    }

                    @Override
                    public long getItemId(int position) {
                        return 0;
                    }

                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        BookSource info = getSourceAt(position);
                        ViewHolder holder = null;
                        // Standard holder pattern: a new row stores its holder as a tag, and a
                        // recycled row reads it back.
                        if (convertView == null) {
                            convertView = LayoutInflater.from(getContext()).inflate(
                                    R.layout.listview_item_endpage_other_src, parent, false);
                            holder = new ViewHolder();
                            holder.info = (TextView) convertView.findViewById(R.id.textview_info);
                            holder.title = (TextView) convertView
                                    .findViewById(R.id.textview_title);
                            convertView.setTag(holder);
                        }
                        if (holder == null) {
                            holder = (ViewHolder) convertView.getTag();
                        }
                        // When info is null, a recycled row keeps its old text and colours.
                        if (info != null) {
                            holder.title.setText(info.getLastChapter());
                            holder.info.setText(getContext().getString(
                                    R.string.end_page_sbook_update_time, info.displayName(),
                                    info.formatUpdateTime(getContext())));
                            // 把当前正在看的源高亮显示，以更加容易区分
                            if (currentSiteBookId.equals(info.getSid())) {
                                holder.title.setTextColor(getContext().getResources().getColor(
                                        R.color.orange));
                                holder.info.setTextColor(getContext().getResources().getColor(
                                        R.color.orange));
                            } else {
                                holder.title.setTextColor(getContext().getResources().getColor(
                                        R.color.text_brown));
                                holder.info.setTextColor(getContext().getResources().getColor(
                                        R.color.gray));
                            }
                        }
                        return convertView;
                    }

                    class ViewHolder {
                        TextView info, title;
                    }
                };

                otherSourceList.setAdapter(otherSourceAdapter);
                otherSourceList.setOnItemClickLinstener(new FixedListView.OnItemClickListener() {

                    @Override
                    public void onItemClick(View view, final int position) {
                        // Taps outside the list, or on the source already being read, are ignored.
                        if (position < sourceList.size()
                                && position >= 0
                                && (currentSiteBookId == null || !currentSiteBookId
                                        .equals(sourceList.get(position).getSid()))) {

                            // Read mode 0 asks for confirmation before switching; any other mode
                            // switches at once.
                            int readMode = AppGlobals.userInfo.getReadRecord().getReadMode();
                            // 需要用户确认后再换源
                            if (readMode == 0) {
                                showChangeSourceDialog(R.string.change_source_notice,
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                if (sourceChangeListener != null) {
                                                    sourceChangeListener
                                                            .onSourceSelected(sourceList
                                                                    .get(position));
                                                    // The panel is hidden and the activity notified only
                                                    // when the context is a BaseReadViewActivity.
                                                    if (getContext() instanceof BaseReadViewActivity) {
                                                        adapterCreated = false;
                                                        otherSourceLayout.setVisibility(View.GONE);
                                                        ((BaseReadViewActivity) getContext())
                                                                .onSourceChanged();
                                                    }
                                                }
                                            }
                                        });
                            } else {
                                sourceChangeListener.onSourceSelected(sourceList.get(position));
                                // In the direct path, only a WapContentActivity context gets the
                                // hide and the notification.
                                if (getContext() instanceof com.bratalia.activity.WapContentActivity) {
                                    adapterCreated = false;
                                    otherSourceLayout.setVisibility(View.GONE);
                                    ((com.bratalia.activity.WapContentActivity) getContext())
                                            .onSourceChanged();
                                }

                            }
                        }
                    }

                });
                otherSourceLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    private void loadSources(int currentChapterIndex) {
        // Once the adapter exists, the cached list is only redrawn, with no new request.
        if (adapterCreated) {
            refreshSourceList();
            return;
        }
        DBBookMeta bookMeta = AppGlobals.userInfo.getBookMeta();

        // With no book metadata, an empty site id is sent, and the current chapter index goes into
        // the request as well.
        String siteBookId = bookMeta != null ? bookMeta.getSiteBookId() : "";
        final String url = UrlConfigManager.getInstance().formatSignedUrl("CHANGE_SOURCE_URL",
                8, AppGlobals.userInfo.mCurBookId, "", "", "",
                siteBookId, currentChapterIndex, "", 1, 1);
        LoadCallback callback = new LoadCallback() {
            @Override
            @SuppressWarnings("unchecked")
            public void onSuccess(Object content) {
                sourceList = (ArrayList<BookSource>) content;
                refreshSourceList();
                suggestTask = null;
            }

            @Override
            public ArrayList<BookSource> convert(String src) {
                try {
                    JSONObject object = new JSONObject(src);
                    // A missing errno counts as failure, since the default is 1.
                    if (object.optInt("errno", 1) != 0) { // 请求失败
                        return null;
                    }
                    JSONArray array = object.optJSONArray("sources");
                    if (array == null || array.length() <= 1) {
                        return null; // 只有一个结果时不显示
                    }
                    int len = array.length();
                    ArrayList<BookSource> dataSet = new ArrayList<BookSource>(array.length());
                    JSONObject json;
                    // Null entries and items that fail isUsable are dropped, e.g. three sources
                    // with one unusable give a list of two.
                    for (int i = 0; i < len; i++) {
                        json = array.optJSONObject(i);
                        if (json != null) {
                            BookSource item = new BookSource(json.optString("site_name"),
                                    json.optString("sid"), json.optString("site"),
                                    json.optString("last_chapter_title"),
                                    json.optInt("chapter_count"), json.optInt("update_time"));
                            if (item.isUsable()) {
                                dataSet.add(item);
                            }
                        }
                    }
                    return dataSet;
                } catch (Exception e) {
                    DebugUtils.Logger.e(TAG, e);
                }
                return null;
            }

            @Override
            public void onError(String error) {
                sourceList = null;
                loadTask = null;
                // Drops any cached entry for this URL after a failed load.
                ContentCache.getInstance().remove(url);
            }
        };

        suggestTask = ContentCache.getInstance().asyncGet(url, callback, 300);
    }

    /**
     * The confirm button runs the given listener; the cancel button has no listener.
     */
    void showChangeSourceDialog(int id, OnClickListener listener) {
        MessageDialog confirmDialog = new MessageDialog(getContext());
        confirmDialog.setTitle(getContext().getString(R.string.alert_title));
        confirmDialog.setMessage(getContext().getString(id));
        confirmDialog.setPositiveButton(R.string.confirm, listener);
        confirmDialog.setNegativeButton(getContext().getString(R.string.cancel), null);
        confirmDialog.show();
    }
}

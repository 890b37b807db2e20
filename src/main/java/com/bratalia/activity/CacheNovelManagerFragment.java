/*
 * Shows the book-caching screen as one list with two sections: cache jobs taken from
 * CacheJobManager, and books already cached on the bookshelf. Each section, header row included,
 * appears only when it has items. reloadJobs fills the two backing lists, cacheJobs (each job
 * wrapped with its book metadata) and cachedBooks, and CacheAdapter maps list positions onto them
 * through the section counts. A DownloadReceiver is registered in onCreate and onResume and
 * unregistered in onStop; it feeds progress and finish broadcasts into the visible job rows,
 * either repainting one row in place or reloading both lists. Header buttons and row icons start,
 * pause, resume or clear jobs through CacheJobManager and BookGetter, and the header actions check
 * the network type first and ask for confirmation on a mobile connection.
 */
package com.bratalia.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bratalia.control.BookGetter;
import com.bratalia.control.BookshelfController;
import com.bratalia.control.CacheJobManager;
import com.bratalia.control.ConfigManager;
import com.bratalia.control.DisposableResStore;
import com.bratalia.control.DownloadReceiver;
import com.bratalia.dialog.CachePathDialog;
import com.bratalia.dialog.DialogHelper;
import com.bratalia.modal.CacheBookJob;
import com.bratalia.modal.CacheJob;
import com.bratalia.modal.DBBookMeta;
import com.bratalia.net.ImageOptions;
import com.bratalia.net.PageStatistics;
import com.bratalia.net.StringUtils;
import com.utils.AppUtils;
import com.utils.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 小说缓存界面的主体部分
 *
 */
public class CacheNovelManagerFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Inflated once and kept across onCreateView calls, so the list and its data survive view
     * recreation instead of being rebuilt.
     */
    private View rootView;

    /**
     * Host activity, cast in onCreate. It is used for toasts, the loading indicator, dialogs,
     * receiver registration and the storage bar.
     */
    private BaseActivity activity;

    private ListView listView;

    private CacheAdapter cacheAdapter;

    /**
     * Backing list for the caching section. Job i sits at list position i + 1 because the section
     * header takes position 0. reloadJobs refills it, and the receiver swaps item.job in place.
     */
    private List<CacheItem> cacheJobs;

    /**
     * Backing list for the cached section, replaced whole by reloadJobs. The book at list position
     * p is index p - getCachingSectionCount() - 1.
     */
    private List<BookshelfController.BookshelfItem> cachedBooks;

    /**
     * Non-null while registered: registerDownloadReceiver skips when it is set, and onStop clears
     * it after unregistering.
     */
    private DownloadReceiver downloadReceiver;

    /**
     * Shown by showEmptyView in place of the list when both backing lists are empty.
     */
    private View emptyView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cacheAdapter = new CacheAdapter();
        // getActivity() must be a BaseActivity, or this cast throws ClassCastException.
        activity = (BaseActivity) getActivity();
        registerDownloadReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A view can have only one parent. A kept rootView must therefore be detached from its
        // previous container before it is returned again; otherwise adding it throws
        // IllegalStateException.
        if (rootView == null) {
            rootView = inflater.inflate(com.bratalia.R.layout.fragment_cache_novel_manager,
                    container, false);
            emptyView = rootView.findViewById(com.bratalia.R.id.textview_empty);
            listView = (ListView) rootView.findViewById(com.bratalia.R.id.listview_cache_jobs);
            listView.setAdapter(cacheAdapter);
            listView.setOnItemClickListener(this);
            // Data is loaded only on first inflation. After that, broadcasts and user actions keep
            // the lists current.
            reloadJobs();
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers again after onStop has unregistered and cleared the receiver.
        registerDownloadReceiver();
        if (cacheAdapter != null) {
            // Rebinds the rows so they show job states that changed while no receiver was
            // listening.
            cacheAdapter.notifyDataSetChanged();
        }
        // The path dialog opens on every call of onResume() for as long as the store reports this flag
        // available.
        if (DisposableResStore.getInstance().isAvailable(DisposableResStore.flagBit9)) {
            showDownloadDialog(false);
        }
        // Paired with PageStatistics.onPagePause in onPause.
        PageStatistics.onPageResume(activity);
    }

    /**
     * Opens the cache path chooser. Picking a path pauses every running or waiting job through
     * pauseActiveJobs.
     */
    public void showDownloadDialog(boolean isSave) {
        // Does nothing before the activity is attached in onCreate.
        if (activity != null) {
            CachePathDialog cachePathDialog = new CachePathDialog(activity);
            cachePathDialog.setPathListener(new CachePathDialog.PathSelectListener() {
                @Override
                public void onPathSelected(String path) {
                    pauseActiveJobs();
                }
            });
            cachePathDialog.show();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (downloadReceiver != null) {
            // Paired with the registration in registerDownloadReceiver. Setting the field to null
            // lets the next onResume create and register a new receiver.
            activity.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        PageStatistics.onPagePause(activity);
    }

    /**
     * Asks for confirmation, resets the local copy of bookId on a background task, then drops
     * index position from cachedBooks on the UI thread. position is an index into cachedBooks, not
     * a list row: getView passes row - getCachingSectionCount() - 1. For example, row 5 with three
     * jobs (section count 4) gives index 0.
     */
    public void clearBookCache(final int position, final String bookId) {
        DialogHelper.showConfirmRes(activity, com.bratalia.R.string.cache_manager_clear, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading indicator covers the background reset and is hidden again in
                // onPostExecute.
                CacheNovelManagerFragment.this.activity.showLoading();
                AppUtils.executeTask(new AsyncTask<Object, Object, Object>() {
                    @Override
                    protected Object doInBackground(Object[] objects) {
                        // Runs off the UI thread, so storage work does not block the list.
                        BookGetter.getInstance().resetLocalBook(bookId);
                        return null;
                    }

                    @Override
                    public void onPostExecute(Object o) {
                        CacheNovelManagerFragment.this.activity.hideLoading();
                        // Removes by the index captured when the row was bound. The list is not
                        // reloaded from storage, so only this entry changes.
                        CacheNovelManagerFragment.this.cachedBooks.remove(position);
                        CacheNovelManagerFragment.this.cacheAdapter.notifyDataSetChanged();
                        // Lets the host redraw its storage bar after the book's cache is reset.
                        updateStorageBar();
                        // The empty view is shown only when both sections are now empty.
                        if (CacheNovelManagerFragment.this.cachedBooks.size() == 0 && CacheNovelManagerFragment.this.cacheJobs.size() == 0) {
                            showEmptyView();
                        }
                    }

                });
            }
        });
    }

    /**
     * 暂停所有当前正在缓存的作业
     */
    private void pauseActiveJobs() {
        // With no jobs there is nothing to pause and no repaint.
        if (cacheJobs == null || cacheJobs.size() == 0) return;

        boolean needRefresh = false;
        for (CacheItem item : cacheJobs) {
            // Only RUNNING and WAITING jobs are paused; PAUSE and REFRESH jobs are left as they
            // are.
            if (item.job.getStatus() == CacheJob.Status.RUNNING ||
                    item.job.getStatus() == CacheJob.Status.WAITING) {
                CacheJobManager.getInstance().pauseJob(item.job);
                needRefresh = true;
            }
        }

        // Repaints only if at least one job was paused.
        if (needRefresh) {
            cacheAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Action for the start icon on paused and refresh rows. With no network it only shows a toast.
     * Otherwise CacheJobManager runs its own network check, and only a positive result moves the
     * row to the waiting state.
     */
    public void startJob(final CachingHolder holder, final CacheBookJob job) {
        if (CacheJobManager.getInstance().getNetType() == CacheJob.NetType.NONE) {
            activity.showToastRes(com.bratalia.R.string.network_error_and_refresh);
        } else {
            CacheJobManager.getInstance().downloadWithNetCheck(activity, job, new CacheJobManager.JobResultListener() {
                @Override
                public void onResult(boolean isOk) {
                    if (isOk) {
                        // The row shows waiting rather than downloading. The receiver switches it
                        // to downloading once a progress broadcast finds the job RUNNING.
                        showWaitingState(holder, job);
                    }
                }
            });
        }
    }

    /**
     * Header action of the caching section. No network shows a toast. Mobile asks for
     * confirmation, then resumes with ignoreNet true. Any other type resumes at once with
     * ignoreNet false.
     */
    public void cacheAllBooks() {
        final CacheJob.NetType type = CacheJobManager.getInstance().getNetType();
        if (type == CacheJob.NetType.NONE) {
            activity.showToastRes(com.bratalia.R.string.network_error_and_refresh);
        } else if (type == CacheJob.NetType.MOBILE) {
            DialogHelper.showConfirmRes(activity, com.bratalia.R.string.cache_manager_wifi_notify,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            resumeCachingJobs(true);
                        }
                    });
        } else {
            resumeCachingJobs(false);
        }
    }

    /**
     * Restarts every job in PAUSE or REFRESH; RUNNING and WAITING jobs are skipped. When ignoreNet
     * is true, the flag is set on each job before restartJob so the manager sees it on restart.
     */
    private void resumeCachingJobs(boolean ignoreNet) {
        if (cacheJobs == null || cacheJobs.size() == 0) return;
        boolean needRefresh = false;
        for (CacheItem item : cacheJobs) {
            if (item.job.getStatus() == CacheJob.Status.PAUSE ||
                    item.job.getStatus() == CacheJob.Status.REFRESH) {
                if (ignoreNet) {
                    item.job.setIsIgnoreNet(true);
                }
                CacheJobManager.getInstance().restartJob(item.job);
                needRefresh = true;
            }
        }

        if (needRefresh) {
            cacheAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Header action of the cached section, with the same network branching as cacheAllBooks but
     * leading to updateCachedBooks.
     */
    public void updateAllCached() {
        final CacheJob.NetType type = CacheJobManager.getInstance().getNetType();
        if (type == CacheJob.NetType.NONE) {
            activity.showToastRes(com.bratalia.R.string.network_error_and_refresh);
        } else if (type == CacheJob.NetType.MOBILE) {
            DialogHelper.showConfirmRes(activity, com.bratalia.R.string.cache_manager_wifi_notify,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            updateCachedBooks(true);
                        }
                    });
        } else {
            updateCachedBooks(false);
        }
    }

    /**
     * Queues a book job through addOrUpdateBookJob for each cached book that qualifies, using a
     * start chapter and read mode derived per book. It then reloads the lists. If no book
     * qualified, it shows the no-refresh-needed toast instead.
     */
    private void updateCachedBooks(boolean ignoreNet) {
        if (cachedBooks == null || cachedBooks.size() == 0) return;
        boolean needRefresh = false;
        int start = 1;
        int readMode = 1;

        for (BookshelfController.BookshelfItem item : cachedBooks) {
            // Only books whose hasNewChapter() returns false are queued.
            if (!item.hasNewChapter()) {
                if (item.getUnreadCount() > 0) {
                    // Start chapter is the site chapter count minus the unread count. For example,
                    // getSiteChn() 120 with 5 unread gives start 115. With no unread chapters, the
                    // start is 1.
                    start = item.meta.getSiteChn() - item.getUnreadCount();
                } else {
                    start = 1;
                }

                // A record read mode of 1 maps to job read mode 3. Any other mode, or no record,
                // maps to 1.
                if (item.record == null) {
                    readMode = 1;
                } else {
                    if (item.record.getReadMode() == 1) {
                        readMode = 3;
                    } else {
                        readMode = 1;
                    }
                }
                // The job is keyed by the record id and gets 0 and the site chapter count as its
                // next two arguments, followed by the derived start, ignoreNet and readMode.
                CacheJobManager.getInstance().addOrUpdateBookJob(item.record.getId(), 0, item.meta.getSiteChn(),
                        start, ignoreNet, readMode);
                needRefresh = true;
            }
        }

        if (needRefresh) {
            // Rebuilds both lists so the new or updated jobs show in the caching section.
            reloadJobs();
            cacheAdapter.notifyDataSetChanged();
        } else {
            activity.showToastRes(com.bratalia.R.string.cache_manager_no_need_refresh);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Guards against an empty adapter and out-of-range positions before the type lookup.
        if (cacheAdapter == null || cacheAdapter.getCount() == 0) return;
        if (position < 0 || position >= cacheAdapter.getCount()) return;
        int type = cacheAdapter.getItemViewType(position);
        // Header rows (types 0 and 1) ignore clicks.
        if (type == CacheAdapter.ITEM_TYPE_CACHING) {
            CacheItem item = (CacheItem) cacheAdapter.getItem(position);
            // A job row opens the reader with the metadata id and an empty site string. A job
            // without metadata is ignored.
            if (item != null && item.bookMeta != null) {
                WapContentActivity.startReader(activity, item.bookMeta.getId(), "", false);
            }
        } else if (type == CacheAdapter.ITEM_TYPE_CACHED) {
            BookshelfController.BookshelfItem item = (BookshelfController.BookshelfItem) cacheAdapter.getItem(position);
            // A cached row opens the reader with the record's id and site.
            WapContentActivity.startReader(activity, item.record.getId(), item.record.getSite(), false);
        }
    }

    /**
     * Pairs a cache job with the book metadata that reloadJobs looks up by the job's key. bookMeta
     * may be null, so both getters fall back to an empty string.
     */
    private class CacheItem {
        public CacheBookJob job;

        public DBBookMeta bookMeta;

        public String getName() {
            String name = "";
            if (bookMeta != null && !StringUtils.isEmpty(bookMeta.getName())) {
                name = bookMeta.getName();
            }
            return name;
        }

        public String getCover() {
            String cover = "";
            if (bookMeta != null && !StringUtils.isEmpty(bookMeta.getCover())) {
                cover = bookMeta.getCover();
            }
            return cover;
        }
    }

    /**
     * Flattens both sections into one list: caching header, jobs, cached header, books. Each
     * section, header included, is present only when its list is non-empty. For example, 2 jobs
     * and 3 books give position 0 header, 1-2 jobs, 3 header, 4-6 books, for a count of 7.
     */
    private class CacheAdapter extends BaseAdapter {

        /**
         * These values match the literal case labels 2 and 3 in getView. Headers use types 0 and
         * 1, returned directly by getItemViewType.
         */
        private static final int ITEM_TYPE_CACHING = 2;

        private static final int ITEM_TYPE_CACHED = 3;

        @Override
        public int getCount() {
            // Each non-empty section adds its rows plus one header.
            return getCachingSectionCount() + getCachedSectionCount();
        }

        @Override
        public Object getItem(int position) {
            Object object = null;
            // Position 0 is always a header, and the other header has type 1, so headers fall
            // through to null.
            if (position > 0 && position < getCount()) {
                int type = getItemViewType(position);
                if (type == ITEM_TYPE_CACHED) {
                    // Skips the caching section and the cached header. For example, position 5
                    // with 2 jobs gives 5 - 3 - 1 = index 1.
                    object = cachedBooks.get(position - getCachingSectionCount() - 1);
                } else if (type == ITEM_TYPE_CACHING) {
                    // Skips the caching header at position 0.
                    object = cacheJobs.get(position - 1);
                }
            }
            return object;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            int type = getItemViewType(position);
            switch (type) {
                // Both headers share one layout and holder; the type picks the title and the
                // button action.
                case 0:
                case 1: {
                    if (convertView == null) {
                        convertView = LayoutInflater.from(activity).inflate(
                                com.bratalia.R.layout.listview_item_cache_manager_header, parent, false);
                        HeadHolder holder = new HeadHolder();
                        holder.titleView = (TextView) convertView.findViewById(
                                com.bratalia.R.id.textview_cache_manager_header);
                        holder.cacheAllView = (TextView) convertView.findViewById(
                                com.bratalia.R.id.textview_cache_manager_cache_all);
                        convertView.setTag(holder);
                    }
                    HeadHolder holder = (HeadHolder) convertView.getTag();
                    if (type == 0) {
                        // Caching header: its button resumes paused or refresh jobs through
                        // cacheAllBooks.
                        holder.titleView.setText(com.bratalia.R.string.cache_manager_caching);
                        holder.cacheAllView.setText("全部缓存");
                        holder.cacheAllView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                cacheAllBooks();
                            }
                        });
                    } else {
                        // Cached header: its button queues chapter updates through
                        // updateAllCached.
                        holder.titleView.setText(com.bratalia.R.string.cache_manager_cached);
                        holder.cacheAllView.setText("下载更新");
                        holder.cacheAllView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                updateAllCached();
                            }
                        });
                    }
                    view = convertView;
                    break;
                }
                case 2: {
                    if (convertView == null) {
                        convertView = LayoutInflater.from(activity).inflate(
                                com.bratalia.R.layout.listview_item_cache_manager_caching_job, parent, false);
                        CachingHolder cachingHolder = new CachingHolder();
                        cachingHolder.nameView = (TextView) convertView.findViewById(
                                com.bratalia.R.id.text_view_book_name);
                        cachingHolder.statusView = (TextView) convertView.findViewById(
                                com.bratalia.R.id.text_view_status);
                        cachingHolder.chapterView = (TextView) convertView.findViewById(
                                com.bratalia.R.id.text_view_chapter_progress);
                        cachingHolder.coverView = (ImageView) convertView.findViewById(
                                com.bratalia.R.id.image_view_book_cover);
                        cachingHolder.actionView = (ImageView) convertView.findViewById(
                                com.bratalia.R.id.image_view_cache_op);
                        cachingHolder.progressBar = (ProgressBar) convertView.findViewById(
                                com.bratalia.R.id.progress_bar);
                        cachingHolder.dividerView = convertView.findViewById(
                                com.bratalia.R.id.divier);
                        convertView.setTag(cachingHolder);
                    }
                    final CachingHolder holder = (CachingHolder) convertView.getTag();
                    // The divider is hidden only on the last row of the whole list. A job row
                    // hides it only when there is no cached section.
                    if (position == getCount() - 1) {
                        holder.dividerView.setVisibility(View.INVISIBLE);
                    } else {
                        holder.dividerView.setVisibility(View.VISIBLE);
                    }
                    // Never null here: type 2 positions are above 0 and inside the caching
                    // section.
                    final CacheItem cacheItem = (CacheItem) getItem(position);
                    final CacheBookJob job = cacheItem.job;
                    holder.nameView.setText(cacheItem.getName());
                    // Each listed status sets the status text, action icon and click behaviour
                    // through its show method.
                    switch (job.getStatus()) {
                        case RUNNING:
                            showDownloadingState(holder, job);
                            break;
                        case PAUSE:
                            showPausedState(holder, job);
                            break;
                        case WAITING:
                            showWaitingState(holder, job);
                            break;
                        case REFRESH:
                            showRefreshState(holder, job);
                            break;
                    }

                    // The bar is set for every status, so paused and waiting rows also show how
                    // far the job got.
                    holder.progressBar.setProgress(job.getProgress());

                    ImageLoader.getInstance().display(cacheItem.getCover(),
                            holder.coverView,
                            ImageOptions.coverOptions);

                    view = convertView;
                    break;
                }
                case 3: {
                    if (convertView == null) {
                        convertView = LayoutInflater.from(activity).inflate(
                                com.bratalia.R.layout.listview_item_cache_manager_cached_job, parent, false);
                        CachedHolder cachedHolder = new CachedHolder();
                        cachedHolder.nameView = (TextView) convertView.findViewById(
                                com.bratalia.R.id.text_view_book_name);
                        cachedHolder.authorView = (TextView) convertView.findViewById(
                                com.bratalia.R.id.text_view_book_author);
                        cachedHolder.sizeView = (TextView) convertView.findViewById(
                                com.bratalia.R.id.text_view_book_size);
                        cachedHolder.updateView = (TextView) convertView.findViewById(
                                com.bratalia.R.id.text_view_update_chn);
                        cachedHolder.coverView = (ImageView) convertView.findViewById(
                                com.bratalia.R.id.image_view_book_cover);
                        cachedHolder.deleteView = (ImageView) convertView.findViewById(
                                com.bratalia.R.id.image_view_cache_delete);
                        cachedHolder.dividerView = convertView.findViewById(
                                com.bratalia.R.id.divier);
                        convertView.setTag(cachedHolder);
                    }
                    CachedHolder dataHolder = (CachedHolder) convertView.getTag();
                    if (position == getCount() - 1) {
                        // 最后一个Cached Tag
                        dataHolder.dividerView.setVisibility(View.INVISIBLE);
                    } else {
                        dataHolder.dividerView.setVisibility(View.VISIBLE);
                    }
                    BookshelfController.BookshelfItem bookshelfItem = (BookshelfController.BookshelfItem) getItem(position);
                    dataHolder.nameView.setText(bookshelfItem.meta.getName());
                    dataHolder.sizeView.setText(bookshelfItem.record.getCacheSizeStr());
                    String clazz = bookshelfItem.meta.getClassify();
                    // A classification that is empty or the literal text "null" shows the author
                    // alone. Otherwise author and classification are formatted together.
                    if (StringUtils.isEmpty(clazz) || clazz.equals("null")) {
                        dataHolder.authorView.setText(bookshelfItem.meta.getAuthor());
                    } else {
                        dataHolder.authorView.setText(getString(
                                com.bratalia.R.string.cache_manager_author_clazz,
                                new Object[]{bookshelfItem.meta.getAuthor(),
                                        bookshelfItem.meta.getClassify()}));
                    }
                    ImageLoader.getInstance().display(bookshelfItem.meta.getCover(),
                            dataHolder.coverView,
                            ImageOptions.coverOptions);

                    final String bookId = bookshelfItem.record.getId();
                    // Index into cachedBooks captured at bind time for clearBookCache. For
                    // example, position 4 with a caching section count of 3 gives 0.
                    final int deletePosition = position - getCachingSectionCount() - 1;
                    dataHolder.deleteView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clearBookCache(deletePosition, bookId);
                        }
                    });

                    // A non-zero unread count is shown as the number of chapters that can be
                    // updated; zero hides the label with GONE.
                    if (bookshelfItem.getUnreadCount() != 0) {
                        dataHolder.updateView.setVisibility(View.VISIBLE);
                        dataHolder.updateView.setText(getString(
                                com.bratalia.R.string.cache_manager_can_update_num,
                                new Object[]{bookshelfItem.getUnreadCount()}));
                    } else {
                        dataHolder.updateView.setVisibility(View.GONE);
                    }

                    view = convertView;
                    break;
                }
            }
            return view;
        }

        @Override
        public int getItemViewType(int position) {
            // Positions below the caching section count belong to caching: 0 is its header (type
            // 0) and the rest are jobs (type 2). At the count itself comes the cached header (type
            // 1), and books follow (type 3). With no jobs the count is 0, so position 0 is the
            // cached header.
            int cachingCount = getCachingSectionCount();
            if (position < cachingCount) {
                if (position == 0) {
                    return 0;
                } else {
                    return 2;
                }
            } else {
                if (position == cachingCount) {
                    return 1;
                } else {
                    return 3;
                }
            }
        }

        @Override
        public int getViewTypeCount() {
            // Four types let ListView recycle header, job and book views separately.
            // getItemViewType must return only 0 to 3.
            return 4;
        }

        private int getCachingSectionCount() {
            // One header plus one row per job, or 0 with no jobs so that no empty header is shown.
            return (cacheJobs == null || cacheJobs.size() == 0) ? 0 : cacheJobs.size() + 1;
        }

        private int getCachedSectionCount() {
            return (cachedBooks == null || cachedBooks.size() == 0) ? 0 : cachedBooks.size() + 1;
        }
    }

    /**
     * View holders are stored as row tags so a recycled view skips its findViewById lookups.
     */
    public class HeadHolder {
        public TextView titleView;
        public TextView cacheAllView;
    }

    /**
     * The receiver callbacks find this holder through a visible row's tag to repaint the row in
     * place.
     */
    public class CachingHolder {
        public TextView nameView;
        public TextView statusView;
        public TextView chapterView;
        public ProgressBar progressBar;
        public ImageView coverView;
        public ImageView actionView;
        public View dividerView;
    }

    /**
     * Holder for cached-book rows, bound in getView case 3.
     */
    public class CachedHolder {
        public TextView nameView;
        public TextView authorView;
        public TextView sizeView;
        public TextView updateView;
        public ImageView coverView;
        public ImageView deleteView;
        public View dividerView;
    }

    /**
     * Shows downloaded and total chapters, the pausing label and the start icon. Tapping the icon
     * calls startJob.
     */
    private void showPausedState(final CachingHolder holder, final CacheBookJob job) {
        holder.chapterView.setText(getString(
                com.bratalia.R.string.cache_manager_downloaded_chapter_count,
                new Object[]{job.getDownloaded(), job.getTotal()}));
        holder.statusView.setText(getString(
                com.bratalia.R.string.cache_manager_pausing));
        holder.actionView.setImageResource(com.bratalia.R.drawable.ic_cache_start);
        holder.actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startJob(holder, job);
            }
        });
    }

    /**
     * Same text as the paused state, but with the refresh icon; tapping also calls startJob.
     */
    private void showRefreshState(final CachingHolder holder, final CacheBookJob job) {
        holder.chapterView.setText(getString(
                com.bratalia.R.string.cache_manager_downloaded_chapter_count,
                new Object[]{job.getDownloaded(), job.getTotal()}));
        holder.statusView.setText(getString(
                com.bratalia.R.string.cache_manager_pausing));
        holder.actionView.setImageResource(com.bratalia.R.drawable.ic_cache_refresh);
        holder.actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startJob(holder, job);
            }
        });
    }

    /**
     * Shows the no-Wi-Fi waiting label when the connection is mobile and the job rejects it;
     * otherwise it shows the plain waiting label. The icon pauses the job.
     */
    private void showWaitingState(final CachingHolder holder, final CacheBookJob job) {
        holder.chapterView.setText(getString(
                com.bratalia.R.string.cache_manager_downloaded_chapter_count,
                new Object[]{job.getDownloaded(), job.getTotal()}));
        // Thanks to && short-circuiting, checkValidAndSetNetType runs only when the current
        // network is mobile.
        if (CacheJobManager.getInstance().getNetType() == CacheJob.NetType.MOBILE &&
                !job.checkValidAndSetNetType(CacheJob.NetType.MOBILE)) {
            holder.statusView.setText(getString(
                    com.bratalia.R.string.cache_manager_waiting_no_wifi));
        } else {
            holder.statusView.setText(getString(
                    com.bratalia.R.string.cache_manager_waiting));
        }
        holder.actionView.setImageResource(com.bratalia.R.drawable.ic_cache_wait);
        holder.actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Repaints as paused at once instead of waiting for a finish broadcast.
                CacheJobManager.getInstance().pauseJob(job);
                showPausedState(holder, job);
            }
        });
    }

    /**
     * Shows chapter progress plus a megabyte readout, with a pause icon that pauses the job and
     * repaints the row.
     */
    private void showDownloadingState(final CachingHolder holder, final CacheBookJob job) {
        holder.chapterView.setText(getString(
                com.bratalia.R.string.cache_manager_downloaded_chapter_count,
                new Object[]{job.getDownloaded(), job.getTotal()}));

        // A size of 0 shows an error string instead of the readout, which also avoids a zero
        // total.
        if (job.getSize() == 0) {
            holder.statusView.setText(getString(
                    com.bratalia.R.string.err_download_in_downloading));
        } else {
            // Treats getProgress() as a percentage of a size in bytes: done MB = progress * size /
            // (100 * 1024 * 1024). For example, progress 50 with size 10485760 gives "5.00 / 10.00
            // MB". The cast makes the arithmetic float.
            holder.statusView.setText(AppUtils.format("%.2f / %.2f MB",
                    new Object[]{(float) job.getProgress() * job.getSize() / (100 * 1024 * 1024),
                            job.getSize() / (1024 * 1024f)}));
        }
        holder.actionView.setImageResource(com.bratalia.R.drawable.ic_cache_pause);
        holder.actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CacheJobManager.getInstance().pauseJob(job);
                showPausedState(holder, job);
            }
        });
    }

    /**
     * Rebuilds cacheJobs from every job the manager holds, each paired with metadata looked up by
     * its key. It replaces cachedBooks from the bookshelf, passing ConfigManager.isSecretHidden(),
     * then refreshes the storage bar. Callers notify the adapter themselves.
     */
    private void reloadJobs() {
        if (cacheJobs == null) {
            cacheJobs = new ArrayList<CacheItem>();
        }
        // Clearing first drops jobs that finished or were deleted since the last load.
        cacheJobs.clear();
        List<CacheBookJob> jobs = CacheJobManager.getInstance().getAllJobs();
        if (jobs != null && jobs.size() != 0) {
            for (CacheBookJob job : jobs) {
                CacheItem item = new CacheItem();
                item.job = job;
                item.bookMeta = BookGetter.getInstance().getBookMeta(job.getKey());
                cacheJobs.add(item);
            }
        }
        cachedBooks = BookshelfController.getInstance().getBookshelfItems(ConfigManager.isSecretHidden());
        updateStorageBar();
        // cachedBooks is read without a null check, so getBookshelfItems must return a list.
        if (cacheJobs.size() == 0 && cachedBooks.size() == 0) {
            showEmptyView();
        }
    }

    /**
     * Both cache manager screens host this fragment and draw the storage bar in initMaskView.
     */
    private void updateStorageBar() {
        if (activity instanceof CacheManagerActivity) {
            ((CacheManagerActivity) activity).initMaskView();
        } else if (activity instanceof CacheManagerActivityV2) {
            ((CacheManagerActivityV2) activity).initMaskView();
        }
    }

    /**
     * Both views come from rootView, so onCreateView must have run before this is called.
     */
    private void showEmptyView() {
        emptyView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
    }

    private void registerDownloadReceiver() {
        if (downloadReceiver == null) {
            // Created only when absent. Its callbacks touch only job rows that are on screen.
            downloadReceiver = new DownloadReceiver() {
                @Override
                public void onProgress(final String key, int progress) {
                    // Progress broadcasts are ignored unless isAdded() is true and the list exists.
                    if (!CacheNovelManagerFragment.this.isAdded() || listView == null) return;
                    // 列表第0行是标题，作业下标与列表位置相差1
                    for (int i=0; i<cacheJobs.size(); i++) {
                        // Job i is on screen when firstVisible - 1 <= i <= lastVisible - 1. For
                        // example, first visible 3 and last visible 8 check jobs 2 to 7.
                        if (i >= listView.getFirstVisiblePosition() -1 && i <= listView.getLastVisiblePosition() - 1) {
                            if (cacheJobs.get(i).job.getKey().equals(key)) {
                                // Swaps in the manager's current instance when it has one, so
                                // later binds show its fresh status.
                                final CacheBookJob job = (CacheBookJob) CacheJobManager.getInstance().getJob(key);
                                if (job != null) {
                                    cacheJobs.get(i).job = job;
                                }
                                // getChildAt indexes visible children: list position i + 1 minus
                                // the first visible position. For example, job 2 with first
                                // visible 1 is child 2.
                                View itemView = listView.getChildAt(i - listView.getFirstVisiblePosition() + 1);
                                // The tag check makes sure the child really is a job row before
                                // casting.
                                if (itemView != null && itemView.getTag() instanceof CachingHolder) {
                                    final CachingHolder holder = (CachingHolder) itemView.getTag();
                                    // Status text is repainted only for RUNNING jobs; the progress
                                    // bar is updated for any matching job.
                                    if (job != null && job.getStatus() == CacheJob.Status.RUNNING) {
                                        showDownloadingState(holder, job);
                                    }
                                    holder.progressBar.setProgress(progress);
                                }
                                // Stops at the first job with this key.
                                break;
                            }
                        }
                    }
                }

                @Override
                public void onFinish(final String key, boolean isSucess, CacheJob.Status status) {
                    if (!CacheNovelManagerFragment.this.isAdded() || listView == null) return;
                    // Success or deletion changes which jobs and cached books exist, so both lists
                    // are reloaded. Any other outcome only repaints the matching visible row.
                    if (isSucess || status == CacheJob.Status.DELETED) {
                        reloadJobs();
                        cacheAdapter.notifyDataSetChanged();
                    } else {
                        for (int i=0; i<cacheJobs.size(); i++) {
                            if (i >= listView.getFirstVisiblePosition() - 1 && i <= listView.getLastVisiblePosition() - 1) {
                                if (cacheJobs.get(i).job.getKey().equals(key)) {
                                    CacheBookJob updateJob = (CacheBookJob) CacheJobManager.getInstance().getJob(key);
                                    // Takes the manager's current job when it still has one;
                                    // otherwise it only records the reported status on the stored
                                    // job.
                                    if (updateJob != null) {
                                        cacheJobs.get(i).job = (CacheBookJob) CacheJobManager.getInstance().getJob(key);
                                    } else {
                                        cacheJobs.get(i).job.setStatus(status);
                                    }
                                    View itemView = listView.getChildAt(i - listView.getFirstVisiblePosition() + 1);
                                    if (itemView != null && itemView.getTag() instanceof CachingHolder) {
                                        final CachingHolder holder = (CachingHolder) itemView.getTag();

                                        // The row is drawn from the reported status rather than
                                        // from the job's own status.
                                        if (status == CacheJob.Status.PAUSE) {
                                            showPausedState(holder, cacheJobs.get(i).job);
                                        } else if (status == CacheJob.Status.RUNNING) {
                                            showDownloadingState(holder, cacheJobs.get(i).job);
                                        } else if (status == CacheJob.Status.WAITING) {
                                            showWaitingState(holder, cacheJobs.get(i).job);
                                        } else if (status == CacheJob.Status.REFRESH) {
                                            showRefreshState(holder, cacheJobs.get(i).job);
                                        }
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
            };
            // Registered while none is, guarded by the null check. It is unregistered in onStop().
            activity.registerReceiver(downloadReceiver, DownloadReceiver.getIntentFilter());
        }
    }
}

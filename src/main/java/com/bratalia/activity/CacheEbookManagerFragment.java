/*
 * Shows the files in the public download directory as a list with two sections: files still tied
 * to a paused, running, pending or failed DownloadManager record, and every other file, which
 * counts as cached. reloadFiles lists the directory, and loadFiles matches each file to a download
 * record by absolute path, filling downloadRecords and orphanFiles. The anonymous adapter maps
 * list positions onto those two lists plus one header row per non-empty section. A reload happens
 * on resume, on any change under DOWNLOADS_URI, on a download-complete broadcast and after
 * deletions. Tapping a row retries a failed download, opens plain text in the local reader,
 * imports ebook or archive files, or hands other types to a system viewer. The observer and
 * receiver are registered in onResume and must be unregistered in onPause.
 */
package com.bratalia.activity;

import android.app.DownloadManager;
import android.app.DownloadManager.Request;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.control.DisposableResStore;
import com.bratalia.dialog.DialogHelper;
import com.bratalia.localreader.LocalBookDao;
import com.bratalia.localreader.LocalBookLoader;
import com.bratalia.localreader.LocalBookLoader.ImportCallback;
import com.bratalia.localreader.LocalBookLoader.OnFilesExtractedListener;
import com.bratalia.localreader.LocalBookReaderActivity;
import com.bratalia.localreader.modal.LocalBook;
import com.bratalia.modal.EBookInfo;
import com.bratalia.net.PageStatistics;
import com.bratalia.net.StringUtils;
import com.bratalia.widget.MultiSelectDialog;
import com.utils.AppUtils;
import com.utils.config.ReaderSettings;
import com.utils.Logger;
import com.utils.storage.CloseUtils;
import com.utils.storage.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map.Entry;

public class CacheEbookManagerFragment extends Fragment implements OnItemClickListener {

    /**
     * Content URI of the download provider's own records; onResume registers the observer on it
     * with descendants included, so a change to any single download row also triggers a reload.
     */
    public static final Uri DOWNLOADS_URI = Uri.parse("content://downloads/my_downloads");

    /**
     * Created once in onCreate and registered only between onResume and onPause, so neither one
     * reloads the list while the fragment is paused.
     */
    CacheChangeObserver downloadObserver;
    DownloadCompleteReceiver downloadReceiver;

    BaseActivity activity;
    private DownloadManager downloadManager;
    private String addedText;
    private String failText;
    private String runningText;
    private File downloadDir;
    private ListView listView;
    private View emptyView;
    private BaseAdapter adapter;
    /**
     * Files in the download directory with no matching active or failed DownloadManager record,
     * shown under the cached header; null when the directory is missing or empty.
     */
    private ArrayList<CacheFile> orphanFiles;
    /**
     * Files matched to a paused, running, pending or failed DownloadManager record, shown under
     * the downloading header; loadFiles replaces this list together with orphanFiles.
     */
    private ArrayList<CacheFile> downloadRecords;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (BaseActivity)this.getActivity();
        downloadManager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        addedText = getString(R.string.discover_txt_added);
        failText = getString(R.string.discover_download_status_fail);
        runningText = getString(R.string.discover_download_status_running);
        // The same public directory is the destination of a retried download and is checked by
        // isDownloadDirEmpty; loadFiles can only match records to files if these paths agree.
        downloadDir = Environment.getExternalStoragePublicDirectory("/hsreader-download");
        // The null checks keep one observer and one receiver per fragment instance, so the objects
        // registered in onResume are the ones that onPause unregisters.
        if (downloadObserver == null) {
            downloadObserver = new CacheChangeObserver(new Handler());
        }
        if (downloadReceiver == null) {
            downloadReceiver = new DownloadCompleteReceiver();
        }
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        // The view tree and adapter are built only on the first call; later calls return the same
        // view, so the adapter and list survive a recreation of the fragment's view.
        if (rootView == null) {
            View view = paramLayoutInflater.inflate(R.layout.fragment_cache_ebook_manager, paramViewGroup, false);
            rootView = view;
            emptyView = view.findViewById(R.id.textview_empty);
            listView = (ListView)rootView.findViewById(R.id.listview_cache_jobs);
            listView.setOnItemClickListener(this);
            adapter = new BaseAdapter() {

                public Object getItem(int position) {
                    return getCacheFile(position);
                }

                public long getItemId(int position) {
                    return 0L;
                }

                // Four types let ListView recycle header rows and item rows separately, so the tag
                // cast in getView finds the holder class it expects.
                public int getViewTypeCount() {
                    return 4;
                }

                // 0: downloading header, 1: cached header, 2: downloading item, 3: cached item
                public int getItemViewType(int position) {
                    // Example: with 2 download records and 3 orphans, positions 0 to 2 are the
                    // downloading header and its two rows, position 3 is the cached header, and
                    // positions 4 to 6 are cached items. With no download records the section size
                    // is 0, so position 0 becomes the cached header.
                    int downloadSectionSize = downloadSectionSize();
                    if (position < downloadSectionSize) {
                        if (position == 0) {
                            return 0;
                        } else {
                            return 2;
                        }
                    } else {
                        if (position == downloadSectionSize) {
                            return 1;
                        }
                        return 3;
                    }
                }

                public int getCount() {
                    int downloadSectionSize = downloadSectionSize();
                    // Each non-empty section adds one header row; when both lists are empty the
                    // count is 0, which makes updateVisibility show the empty view.
                    return downloadSectionSize + orphanSectionSize();
                }

                // Returns null for header rows and for position 0; item rows are mapped back into
                // their list by subtracting the header offsets. Example: with downloadSectionSize
                // 3, position 5 is type 3 and reads orphanFiles index 5 - 3 - 1 = 1, while
                // position 2 is type 2 and reads downloadRecords index 1.
                public CacheFile getCacheFile(int paramInt) {
                    CacheFile cacheFile = null;
                    if (paramInt > 0 && paramInt < getCount()) {
                        int i = getItemViewType(paramInt);
                        if (i == 3) {
                            cacheFile = CacheEbookManagerFragment.this.orphanFiles.get(paramInt - this.downloadSectionSize() - 1);
                        } else if (i == 2) {
                            cacheFile = CacheEbookManagerFragment.this.downloadRecords.get(paramInt - 1);
                        }
                    }
                    return cacheFile;
                }

                public View getView(final int paramInt, View view, ViewGroup viewGroup) {
                    View list_view = view;
                    switch (getItemViewType(paramInt)) {
                        case 0:
                        case 1: {
                            if (list_view == null) {
                                list_view = LayoutInflater.from(CacheEbookManagerFragment.this.activity).inflate(R.layout.listview_item_cache_manager_header, viewGroup, false);
                                HeadHolder holder = new HeadHolder();
                                holder.headerText = (TextView)list_view.findViewById(R.id.textview_cache_manager_header);
                                holder.clearAllButton = (TextView)list_view.findViewById(R.id.textview_cache_manager_cache_all);
                                list_view.setTag(holder);
                            }
                            // Both headers share one layout; the clear button is hidden (8 is
                            // View.GONE) on the downloading header, and only the cached header
                            // sets its text and click listener.
                            HeadHolder holder = (HeadHolder)list_view.getTag();
                            if (getItemViewType(paramInt) == 0) {
                                holder.headerText.setText(R.string.cache_manager_caching);
                                holder.clearAllButton.setVisibility(8);
                            } else {
                                holder.headerText.setText(R.string.cache_manager_cached);
                                holder.clearAllButton.setText(R.string.discover_download_clear);
                                holder.clearAllButton.setOnClickListener(new OnClickListener() {
                                    @Override 
                                    public void onClick(View view) {
                                        // Clearing first asks for confirmation, then deletes only
                                        // the entries of orphanFiles, so in-progress and failed
                                        // downloads are left in place.
                                        activity.showAlertRes(R.string.discover_download_clear_notify, new OnClickListener() {
                                            @Override 
                                            public void onClick(View view) {
                                                if (orphanFiles == null || orphanFiles.size() == 0) {
                                                    return;
                                                }
                                                activity.showLoading();
                                                // Deletion runs off the UI thread because it removes
                                                // files and directories; onPostExecute runs on the
                                                // UI thread, hides the loading indicator and reloads
                                                // so the adapter reads fresh lists.
                                                AppUtils.executeTask(new AsyncTask<Object, Object, Object>() {
                                                    @Override 
                                                    protected Object doInBackground(Object[] params) {
                                                        for (CacheFile cacheFile : orphanFiles) {
                                                            deleteCacheItem(cacheFile);
                                                        }
                                                        return null;
                                                    }
                                                    @Override 
                                                    public void onPostExecute(Object result) {
                                                        activity.hideLoading();
                                                        reloadFiles();
                                                    }
                                                });
                                            }
                                        });
                                    }
                                });
                            }
                            break;
                        }
                        case 2:
                        case 3: {
                            final CacheFile file = getCacheFile(paramInt);
                            if (file == null) {
                                list_view = null;
                            } else {
                                // The type name picks the icon and the subtitle text, while the
                                // raw mime type decides whether the title goes through
                                // EBookInfo.getReadableName.
                                String str = FileUtils.getTypeName(file.mimeType);
                                if (list_view == null) {
                                    list_view = LayoutInflater.from(CacheEbookManagerFragment.this.activity).inflate(R.layout.listview_item_discover, viewGroup, false);
                                    ItemViewHolder holder = new ItemViewHolder();
                                    holder.icon = (ImageView)list_view.findViewById(R.id.icon);
                                    holder.title = (TextView)list_view.findViewById(R.id.title);
                                    holder.subtitle = (TextView)list_view.findViewById(R.id.subtitle);
                                    holder.deleteButton = list_view.findViewById(R.id.delete);
                                    holder.localLabel = (TextView)list_view.findViewById(R.id.local);
                                    list_view.setTag(holder);
                                }
                                ItemViewHolder holder = (ItemViewHolder)list_view.getTag();
                                holder.subtitle.setText(str + " / " + AppUtils.formatFileSize(file.file.length()));
                                // The label is hidden first because rows are recycled, so a label
                                // from the item shown earlier in this row cannot remain. Shelf
                                // status wins, then DownloadManager's paused, pending and running
                                // values (4, 1, 2) show the progress formatted into runningText,
                                // then failed (16) shows failText. Example: progress 25 formats
                                // runningText with 25 in the display locale.
                                holder.localLabel.setVisibility(8);

                                if (file.onShelf) {
                                    holder.localLabel.setText(addedText);
                                    holder.localLabel.setVisibility(0);
                                } else if (file.status == 4 || file.status == 1 || file.status == 2) {
                                    holder.localLabel.setText(String.format(ReaderSettings.displayLocale, runningText, file.progress));
                                    holder.localLabel.setVisibility(0);
                                } else if (file.status == 16) {
                                    holder.localLabel.setText(failText);
                                    holder.localLabel.setVisibility(0);
                                }
                                if (str.equals("text")) {
                                    holder.icon.setImageResource(R.drawable.ic_file_txt);
                                    holder.title.setText(file.file.getName());
                                } else if (file.mimeType.equals("ebook")) {
                                    holder.icon.setImageResource(R.drawable.ic_file_other);
                                    holder.title.setText(EBookInfo.getReadableName(file.file.getName()));
                                } else {
                                    holder.icon.setImageResource(R.drawable.ic_file_other);
                                    holder.title.setText(file.file.getName());
                                }
                                // The listener is set again on every bind so that it captures the
                                // CacheFile now shown in this recycled row.
                                holder.deleteButton.setOnClickListener(new OnClickListener() {
                                    @Override 
                                    public void onClick(View view) {
                                        View.OnClickListener l = new View.OnClickListener() {
                                            @Override 
                                            public void onClick(View view) {
                                                deleteCacheItem(file);
                                                reloadFiles();
                                            }
                                        };
                                        // Both confirmations insert the file name, and only the
                                        // on-shelf wording differs; confirming deletes the item
                                        // and then reloads both lists.
                                        if (!file.onShelf) {
                                            activity.showAlertText(String.format(getString(R.string.discover_download_delete_notify), file.file.getName()), l);
                                        } else {
                                            activity.showAlertText(String.format(getString(R.string.discover_download_delete_notify_onbookshelf), file.file.getName()), l);
                                        }
                                    }
                                });
                            }
                            break;
                        }
                    }
                    return list_view;
                }

                // The size includes the header row, so n records take n + 1 positions; a null list
                // and an empty list both give 0 and drop the header.
                private int downloadSectionSize() {
                    int size;
                    if (downloadRecords == null || downloadRecords.size() == 0)
                        size = 0;
                    else
                        size = downloadRecords.size() + 1;
                    return size;
                }

                private int orphanSectionSize() {
                    int size;
                    if (orphanFiles == null || orphanFiles.size() == 0)
                        size = 0;
                    else
                        size = orphanFiles.size() + 1;
                    return size;
                }
            };
            listView.setAdapter(adapter);
        } else {
            // A View can have only one parent, so a reused rootView is detached from its previous
            // container before it is returned for the new one.
            ViewParent rootViewParent = rootView.getParent();
            if (rootViewParent != null) {
                ((ViewGroup)rootViewParent).removeView(rootView);
            }
        }
        // Runs on every call, whether the view was just built or reused.
        DisposableResStore.getInstance().markShown(DisposableResStore.flagBit5);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The reload runs before registration, so the list reflects the directory at resume and
        // later changes arrive through the observer and receiver.
        reloadFiles();

        if (downloadObserver != null) {
            activity.getContentResolver().registerContentObserver(DOWNLOADS_URI, true, downloadObserver);
        }
        if (downloadReceiver != null) {
            // A broadcast for a finished download triggers a reload, and the file then moves to
            // the cached section because loadFiles's query leaves out successful records.
            activity.registerReceiver(downloadReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        }
        PageStatistics.onResume(activity);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The calls are wrapped because unregisterReceiver throws IllegalArgumentException for a
        // receiver that is not registered; the error is logged and pausing goes on.
        try {
            if (downloadObserver != null) {
                activity.getContentResolver().unregisterContentObserver(downloadObserver);
            }
            if (downloadReceiver != null) {
                activity.unregisterReceiver(downloadReceiver);
            }
        } catch (Exception e) {
            Logger.logMessage("cache", e.getMessage());
        }
        PageStatistics.onPause(activity);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Rejects clicks outside the adapter's range; header rows pass this check and are filtered
        // out by type below.
        if (adapter == null || adapter.getCount() == 0 || position < 0 || position >= adapter.getCount()) {
            return;
        }
        int item_type = adapter.getItemViewType(position);
        if (item_type == 3|| item_type == 2) {
            final CacheFile cacheFile = (CacheFile)adapter.getItem(position);
            // Only failed downloads with a known source URI offer a retry; a failed entry without
            // a URI and rows still downloading do nothing on click.
            if (cacheFile.status == DownloadManager.STATUS_FAILED && !StringUtils.isEmpty(cacheFile.uri)) {
                DialogHelper.showConfirmRes(activity, R.string.discover_download_retry, new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        // The failed record is removed first; the new request reuses the same file
                        // name in the same public directory, so loadFiles can match it by path
                        // again.
                        downloadManager.remove(cacheFile.downloadId);
                        try {
                            Request newRequest = new Request(Uri.parse(cacheFile.uri));
                            newRequest.setAllowedNetworkTypes(Request.NETWORK_WIFI | Request.NETWORK_MOBILE);
                            newRequest.setAllowedOverRoaming(false);
                            newRequest.setMimeType(cacheFile.mimeType);
                            newRequest.setDestinationInExternalPublicDir("/hsreader-download", cacheFile.file.getName());
                            newRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                            newRequest.setVisibleInDownloadsUi(true);
                            newRequest.setTitle(cacheFile.file.getName());
                            downloadManager.enqueue(newRequest);
                            activity.showToastRes(R.string.discover_download_toast);
                            // Local state is marked pending with no id until the next reload picks up
                            // the newly queued record.
                            cacheFile.status = DownloadManager.STATUS_PENDING;
                            cacheFile.downloadId = 0;
                        } catch (Exception e) {
                            Logger.logException("download manager", e);
                            activity.showToastText(failText);
                            // Clearing the id keeps a later deleteCacheItem from calling remove on
                            // the record that was already removed above.
                            cacheFile.downloadId = 0;
                            reloadFiles();
                        }
                    }
                });
            }
            else if (cacheFile.status == DownloadManager.STATUS_SUCCESSFUL) {
                // Successful rows are opened by mime type: plain text goes to the local reader,
                // ebook, zip and rar files go through the local library, and any other type goes
                // to a system viewer.
                if ("text/plain".equals(cacheFile.mimeType)) {
                    Intent intent = new Intent(activity, LocalBookReaderActivity.class);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(cacheFile.file), cacheFile.mimeType);
                    activity.openIntent(intent);
                    if (!cacheFile.onShelf) {
                        activity.showToastRes(R.string.discover_txt_added);
                    }
                } else if ("ebook".equals(cacheFile.mimeType) || "application/zip".equals(cacheFile.mimeType) ||
                        "application/x-rar-compressed".equals(cacheFile.mimeType)) {
                    if (cacheFile.onShelf) {
                        // The lookup uses the file name as the source key, the same value passed
                        // to importFileBatch below; only the first book found is opened, and no
                        // match opens nothing.
                        List<LocalBook> bookList = LocalBookDao.getInstance().findBooksBySource(cacheFile.file.getName());
                        if (bookList != null && bookList.size() > 0) {
                            LocalBookReaderActivity.startReader(activity, bookList.get(0).getId());
                        }
                    } else {
                        // The loading indicator stays up until one of the three callbacks below
                        // hides it; each of them returns early when the fragment is detached.
                        activity.showLoadingWithMessage("\u5bfc\u5165\u4e2d\uff0c\u8bf7\u7a0d\u540e");
                        ImportCallback callback = new ImportCallback() {
                            @Override
                            public void onSuccess() {
                                // Returns before touching the activity when isAdded() is false or the
                                // activity is marked destroyed.
                                if (!isAdded() || activity.destroyed) {
                                    return;
                                }
                                activity.hideLoading();
                                List<LocalBook> bookList = LocalBookDao.getInstance().findBooksBySource(cacheFile.file.getName());
                                if (bookList != null && bookList.size() > 0) {
                                    LocalBookReaderActivity.startReader(activity, bookList.get(0).getId());
                                }
                            }

                            @Override
                            public void onFailure(String message) {
                                if (!isAdded() || activity.destroyed) {
                                    return;
                                }
                                activity.hideLoading();
                                activity.showToastText(message);
                            }
                        };
                        OnFilesExtractedListener filesExtractedListener = new OnFilesExtractedListener(){
                            @Override
                            public void onFilesExtracted(final File[] files) {
                                if (!isAdded() || activity.destroyed) {
                                    return;
                                }
                                activity.hideLoading();
                                // The names are listed in the same order as files, so each index
                                // the dialog returns points straight back into files.
                                String[] fileNames = new String[files.length];
                                for (int i = 0; i < files.length; i++) {
                                    fileNames[i] = files[i].getName();
                                }

                                MultiSelectDialog dialog = new MultiSelectDialog(activity);
                                dialog.setTitle(EBookInfo.getReadableName(cacheFile.file.getName()));
                                dialog.setItems(fileNames);
                                dialog.setConfirmText(R.string.discover_ebook_import);
                                dialog.setSelectionListener(new MultiSelectDialog.SelectionCallback(){
                                    @Override
                                    public void onSelectionConfirmed(List<Integer> selections) {
                                        // An empty or null selection imports nothing and opens
                                        // nothing.
                                        if (selections == null || selections.size() == 0) {
                                            return;
                                        }
                                        List<File> realSelections = new ArrayList<File>();
                                        for (Integer idx : selections) {
                                            realSelections.add(files[idx]);
                                        }
                                        LocalBookLoader mBookLoader = new LocalBookLoader();
                                        // The chosen files are imported with the archive's file
                                        // name as their source, and the first book found under
                                        // that source is then opened.
                                        mBookLoader.importFileBatch(realSelections, cacheFile.file.getName());
                                        List<LocalBook> bookList = LocalBookDao.getInstance().findBooksBySource(cacheFile.file.getName());
                                        if (bookList != null && bookList.size() > 0) {
                                            LocalBookReaderActivity.startReader(activity, bookList.get(0).getId());
                                        }
                                    }
                                });
                                dialog.show();
                            }
                        };
                        LocalBookLoader mBookLoader = new LocalBookLoader();
                        // Both listeners are handed to importFile, and each of them hides the
                        // loading indicator when it runs.
                        mBookLoader.importFile(cacheFile.file, callback, filesExtractedListener);
                    }
                } else {
                    Intent intent = new Intent();
                    // The catch below only logs when no installed app handles this mime type, so
                    // the click then has no visible effect.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(cacheFile.file), cacheFile.mimeType);
                    try {
                        this.startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        Logger.logException("cache", e);
                    }
                }
            }
        }
    }

    private void updateVisibility() {
        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
        if (adapter == null || adapter.getCount() == 0) {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    private void reloadFiles() {
        // Only plain files are listed and subdirectories are skipped; a missing or unreadable
        // directory gives null, which loadFiles turns into two null lists.
        File[] listFiles = this.downloadDir.listFiles(new FileFilter(){
            @Override
            public boolean accept(File pathname) {
                return !pathname.isDirectory();
            }
        });
        loadFiles(listFiles);
        updateVisibility();
    }

    private void loadFiles(File[] files) {
        // Null or empty input clears both lists, so the adapter count drops to zero and
        // updateVisibility shows the empty view.
        if (files == null || files.length == 0) {
            this.orphanFiles = null;
            this.downloadRecords = null;
            return;
        }

        this.orphanFiles = new ArrayList<CacheFile>();
        this.downloadRecords = new ArrayList<CacheFile>();
        // The map is keyed by absolute path for comparison with COLUMN_LOCAL_FILENAME; a file is
        // taken out once matched, so a second record with the same path leaves it unchanged.
        HashMap<String, CacheFile> allFiles = new HashMap<String, CacheFile>();

        for (int i = 0; i < files.length; i++) {
            allFiles.put(files[i].getAbsolutePath(), new CacheFile(files[i]));
        }

        DownloadManager.Query query = new DownloadManager.Query();
        // Successful downloads are not queried, so finished files keep the default SUCCESSFUL
        // status from CacheFile and end up in orphanFiles, the cached section.
        query.setFilterByStatus(DownloadManager.STATUS_PAUSED | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PENDING
                | DownloadManager.STATUS_FAILED);
        Cursor cursor = downloadManager.query(query);
        if (cursor != null && cursor.moveToFirst()) {
            do {
                String filePath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                if (allFiles.containsKey(filePath)) {
                    CacheFile cacheFile = allFiles.get(filePath);
                    cacheFile.status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    cacheFile.downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                    cacheFile.uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                    if (cacheFile.status == DownloadManager.STATUS_RUNNING || cacheFile.status == DownloadManager.STATUS_PAUSED || cacheFile.status == DownloadManager.STATUS_PENDING) {
                        long totalSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        long downloadedSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        // Example: 500,000 of 2,000,000 bytes gives 500,000 * 100 / 2,000,000 =
                        // 25. Multiplying before dividing keeps integer precision, and the product
                        // stays in long.
                        if (totalSize > 0) {
                            cacheFile.progress = (int)(downloadedSize * 100 / totalSize);
                        } else {
                            // total size unknown: estimate against a 4 MB reference size
                            if (downloadedSize > 4194304L) {
                                cacheFile.progress = 98;
                            } else {
                                cacheFile.progress = (int)(downloadedSize * 100 / 4194304L);
                            }
                        }
                    }
                    downloadRecords.add(cacheFile);
                    // Taking the entry out marks the file as claimed by a record; every entry
                    // still left after the cursor loop becomes an orphan.
                    allFiles.remove(filePath);
                }
            } while (cursor.moveToNext());
        }
        // The cursor is closed whether or not any row matched.
        CloseUtils.closeQuietly(cursor);
        // HashMap iteration order is unspecified, so the cached section follows neither file name
        // nor date order.
        for (Entry<String, CacheFile> entry : allFiles.entrySet()) {
            CacheFile cacheFile = entry.getValue();
            orphanFiles.add(cacheFile);
        }
    }

    private void deleteCacheItem(CacheFile cacheItem) {
        // For ebook files whose path ends in .ebook, the directory with the same path minus that
        // suffix is removed too. Example: /dl/novel.ebook also deletes /dl/novel. Other types
        // delete only the file itself.
        FileUtils.deleteFile(cacheItem.file);
        if ("ebook".equals(cacheItem.mimeType)) {
            String filePath = cacheItem.file.getAbsolutePath();
            if (filePath.endsWith(".ebook")) {
                filePath = filePath.substring(0, filePath.length() - ".ebook".length());
                FileUtils.deleteDirectory(new File(filePath));
            }
        }
        // An id of zero means no DownloadManager record is known, as for orphans or a retried
        // item, so no remove call is made.
        if (cacheItem.downloadId != 0) {
            downloadManager.remove(cacheItem.downloadId);
        }
    }

    /**
     * Static so that it can be called without a fragment instance; a missing directory counts as
     * empty, and only plain files count.
     */
    public static boolean isDownloadDirEmpty() {
        File downloadDir = Environment.getExternalStoragePublicDirectory("/hsreader-download");
        if (!downloadDir.isDirectory()) {
            return true;
        }
        File[] files = downloadDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return !file.isDirectory();
            }
        });
        return files.length == 0;
    }

    /**
     * Pairs a file in the download directory with its DownloadManager state; the defaults describe
     * a completed file with no record until loadFiles overwrites them.
     */
    private class CacheFile {
        long downloadId;
        File file;
        String mimeType;
        int status;
        int progress;
        boolean onShelf;
        String uri;

        public CacheFile(File file) {
            downloadId = 0;
            status = DownloadManager.STATUS_SUCCESSFUL;
            onShelf = false;
            uri = null;
            progress = 0;
            this.file = file;
            mimeType = FileUtils.getMimeType(file);
            // Shelf status is looked up by path for plain text and by file name as source for
            // ebook, rar and zip types; other types stay off the shelf. The lookup runs once per
            // file on every reload.
            if (mimeType.equals("text/plain")) {
                onShelf = LocalBookDao.getInstance().findBookByPath(file) != null;
            } else if (mimeType.equals("ebook") || mimeType.equals("application/x-rar-compressed") ||
                    mimeType.equals("application/zip")) {
                onShelf = LocalBookDao.getInstance().hasBookFromSource(file.getName());
            }
        }
    }

    /**
     * Reacts to changes under DOWNLOADS_URI; the Handler created in onCreate delivers onChange on
     * the main thread, where reloadFiles touches the adapter.
     */
    class CacheChangeObserver extends ContentObserver {
        public CacheChangeObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Reloads are skipped when isAdded() is false or the activity is marked destroyed.
            if (!isAdded() || activity.destroyed) {
                return;
            }
            reloadFiles();
        }
    }

    /**
     * Handles ACTION_DOWNLOAD_COMPLETE while registered and reloads under the same guard as the
     * observer.
     */
    class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isAdded() || activity.destroyed) {
                return;
            }
            reloadFiles();
        }
    }

    /**
     * View lookups for an item row, kept as the row's tag so recycled rows skip findViewById.
     */
    class ItemViewHolder {
        ImageView icon;
        TextView title;
        TextView subtitle;
        View deleteButton;
        TextView localLabel;
    }

    /**
     * View lookups for a header row, kept as the row's tag; clearAllButton is used only by the
     * cached header.
     */
    public class HeadHolder {
        public TextView headerText;
        public TextView clearAllButton;
    }
}

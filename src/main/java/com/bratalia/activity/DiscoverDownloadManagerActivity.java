/*
 * Lists every file in a public download folder and lets the user open, import, retry or delete it.
 * refreshList scans the folder, and buildItems wraps each file in a DownloadItem that defaults to
 * finished. It then overlays status, id and source url from DownloadManager jobs that are pending,
 * running, paused or failed, and the adapter renders those items with a status label. A tap
 * retries a failed job, opens plain text in the local reader, imports or opens an ebook, or hands
 * other files to the system viewer. Single deletes and clear-all remove the file and any tracked
 * job, then rebuild the list.
 */
package com.bratalia.activity;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bratalia.R;
import com.bratalia.control.DisposableResStore;
import com.bratalia.localreader.LocalBookDao;
import com.bratalia.localreader.LocalBookLoader;
import com.bratalia.localreader.LocalBookReaderActivity;
import com.bratalia.localreader.modal.LocalBook;
import com.bratalia.modal.EBookInfo;
import com.bratalia.net.StringUtils;
import com.bratalia.widget.MultiSelectDialog;
import com.bratalia.widget.SimpleActionBar;
import com.utils.AppUtils;
import com.utils.Logger;
import com.utils.storage.CloseUtils;
import com.utils.storage.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class DiscoverDownloadManagerActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    @AutoFind(viewId = R.id.listview)
    private ListView listView;
    @AutoFind(viewId = R.id.textview_empty)
    private View emptyView;
    @AutoFind(viewId = R.id.actionbar_head)
    private SimpleActionBar actionBar;
    private DownloadManager downloadManager;
    private File downloadDir;
    /**
     * Holds one entry per file in downloadDir from the last refresh, or null when the folder is
     * empty or cannot be listed. The adapter and the click handler index into it by list position.
     */
    private DownloadItem[] downloadItems;
    /**
     * The label texts are loaded once in onCreate and reused for every row bind.
     */
    private String addedText;
    private String failText;
    private String runningText;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discover_download_manager);

        downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        addedText = getString(R.string.discover_txt_added);
        failText = getString(R.string.discover_download_status_fail);
        runningText = getString(R.string.discover_download_status_running);
        actionBar.setRightButton(getString(R.string.discover_download_clear), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertRes(R.string.discover_download_clear_notify, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Nothing happens when the list is empty, so no loading dialog appears for
                        // an empty folder.
                        if(downloadItems!=null && downloadItems.length!=0){
                            showLoading();
                            // The deletions run on a background task. onPostExecute runs on the
                            // main thread, where the loading dialog is closed and the folder is
                            // rescanned so the list and empty view match what remains.
                            AppUtils.executeTask(new AsyncTask<Object, Object, Object>() {
                                @Override
                                protected Object doInBackground(Object... params) {
                                    for(DownloadItem item:downloadItems){
                                        deleteItem(item);
                                    }
                                    return null;
                                }

                                @Override
                                public void onPostExecute(Object obj){
                                    hideLoading();
                                    refreshList();
                                }
                            });
                        }
                    }
                });
            }
        });

        // A retried download is saved back into this same folder, so re-enqueued files reappear in
        // this list.
        downloadDir = Environment.getExternalStoragePublicDirectory("/hsreader-download");
        listView.setOnItemClickListener(this);
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return downloadItems == null ? 0 : downloadItems.length;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if(position<0 || position>=downloadItems.length){
                    return null;
                }

                final DownloadItem item = downloadItems[position];
                String fileType = FileUtils.getTypeName(item.mimeType);

                if (convertView==null){
                    convertView = LayoutInflater.from(DiscoverDownloadManagerActivity.this).
                            inflate(R.layout.listview_item_discover, parent, false);

                    ItemViewHolder holder = new ItemViewHolder();
                    holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                    holder.titleView = (TextView) convertView.findViewById(R.id.title);
                    holder.subtitleView = (TextView) convertView.findViewById(R.id.subtitle);
                    holder.deleteView = convertView.findViewById(R.id.delete);
                    holder.localLabel = (TextView) convertView.findViewById(R.id.local);
                    convertView.setTag(holder);
                }

                final ItemViewHolder holder = (ItemViewHolder) convertView.getTag();
                holder.subtitleView.setText(fileType+" / "+ AppUtils.formatFileSize(item.file.length()));
                // The label is hidden first because the row may be recycled from an item that
                // showed one.
                holder.localLabel.setVisibility(View.GONE);
                // At most one label is shown, checked in this order: a file already on the
                // bookshelf shows the added text, a pending, paused or running job shows the
                // running text, and a failed job shows the failure text. A finished file not on
                // the shelf shows none.
                if (item.onShelf){
                    holder.localLabel.setText(addedText);
                    holder.localLabel.setVisibility(View.VISIBLE);
                }else if(item.status==DownloadManager.STATUS_PENDING ||
                        item.status==DownloadManager.STATUS_PAUSED ||
                        item.status==DownloadManager.STATUS_RUNNING){
                    holder.localLabel.setText(runningText);
                    holder.localLabel.setVisibility(View.VISIBLE);
                }else if(item.status==DownloadManager.STATUS_FAILED){
                    holder.localLabel.setText(failText);
                    holder.localLabel.setVisibility(View.VISIBLE);
                }


                // The icon test uses the type name for text files but the raw mime type for
                // ebooks. An ebook's title is made readable by EBookInfo instead of showing the
                // raw file name.
                if (fileType.equals("text")) {
                    holder.icon.setImageResource(R.drawable.ic_file_txt);
                    holder.titleView.setText(item.file.getName());
                }
                else if(item.mimeType.equals("ebook")){
                    holder.icon.setImageResource(R.drawable.ic_file_other);
                    holder.titleView.setText(EBookInfo.getReadableName(item.file.getName()));
                }
                else {
                    holder.icon.setImageResource(R.drawable.ic_file_other);
                    holder.titleView.setText(item.file.getName());
                }

                holder.deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both prompts share the same confirm action and differ only in their
                        // message, with a separate warning when the file is already on the
                        // bookshelf.
                        View.OnClickListener confirmCallback = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteItem(item);
                                refreshList();
                            }
                        };

                        if (!item.onShelf){
                            showAlertText(String.format(getString(R.string.discover_download_delete_notify),
                                    item.file.getName()), confirmCallback);
                        }else{
                            showAlertText(String.format(getString(R.string.discover_download_delete_notify_onbookshelf),
                                    item.file.getName()), confirmCallback);
                        }
                    }
                });

                return convertView;
            }
        });

        DisposableResStore.getInstance().markShown(DisposableResStore.flagBit5);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Rescanning on every resume picks up downloads that finished or failed while the screen
        // was away.
        refreshList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long cid) {
        if (downloadItems==null || position<0 || position>downloadItems.length){
            return;
        }
        final DownloadItem item = downloadItems[position];

        // A failed item is retryable only when the query supplied its source url. Items that kept
        // the finished default never reach this branch.
        if (item.status==DownloadManager.STATUS_FAILED
                && !StringUtils.isEmpty(item.uri)){//下载失败,可重试
            showAlertRes(R.string.discover_download_retry, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The failed job is removed before a new one is queued for the same url, file
                    // name and folder, so DownloadManager does not keep both entries.
                    downloadManager.remove(item.downloadId);
                    try {
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(item.uri));
                        // The retry may use mobile data or Wi-Fi but not roaming, and it shows a
                        // notification and an entry in the system downloads UI.
                        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE
                                | DownloadManager.Request.NETWORK_WIFI);
                        request.setAllowedOverRoaming(false);
                        request.setMimeType(item.mimeType);
                        request.setDestinationInExternalPublicDir("/hsreader-download",
                                item.file.getName());
                        request.setNotificationVisibility(DownloadManager.Request.
                                VISIBILITY_VISIBLE);
                        request.setVisibleInDownloadsUi(true);
                        request.setTitle(item.file.getName());
                        downloadManager.enqueue(request);
                    } catch (Exception e) {
                        Logger.error("download manager", e);
                        showToastRes(R.string.discover_download_status_fail);
                        return;
                    }
                    showToastRes(R.string.discover_download_toast);
                    // The in-memory item is marked pending so its row no longer offers a retry.
                    // Until refreshList runs again it has no job id.
                    item.status = DownloadManager.STATUS_PENDING;
                    item.downloadId = 0;
                }
            });
        }
        else if(item.status==DownloadManager.STATUS_SUCCESSFUL){//打开或导入
            // Plain text opens directly in the local reader. The added text is toasted only when
            // the item was not marked on the shelf; the onShelf flag itself changes only on the
            // next refresh.
            if ("text/plain".equals(item.mimeType)){
                Intent intent= new Intent(DiscoverDownloadManagerActivity.this, LocalBookReaderActivity.class);
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(item.file), item.mimeType);
                openIntent(intent);
                if (!item.onShelf){
                    showToastRes(R.string.discover_txt_added);
                }
            }else if("ebook".equals(item.mimeType)){
                // An ebook that is already imported is looked up by its source file name, and the
                // first matching book is opened. Nothing happens if the lookup finds none.
                if(item.onShelf){
                    List<LocalBook> bookList = LocalBookDao.getInstance().findBooksBySource(item.file.getName());
                    if (bookList!=null && bookList.size()>0){
                        LocalBookReaderActivity.startReader(DiscoverDownloadManagerActivity.this, bookList.get(0).getId());
                    }
                }else {
                    // importFile is given both callbacks: cb reports success or failure, and
                    // listener receives extracted files for the user to pick from.
                    showLoadingWithMessage("导入中，请稍后");
                    LocalBookLoader.ImportCallback cb = new LocalBookLoader.ImportCallback() {
                        @Override
                        public void onSuccess() {
                            hideLoading();
                            List<LocalBook> bookList = LocalBookDao.getInstance().findBooksBySource(item.file.getName());
                            if (bookList != null && bookList.size() > 0) {
                                LocalBookReaderActivity.startReader(DiscoverDownloadManagerActivity.this, bookList.get(0).getId());
                            }
                        }

                        @Override
                        public void onFailure(String message) {
                            hideLoading();
                            showToastText(message);
                        }
                    };

                    LocalBookLoader.OnFilesExtractedListener listener = new LocalBookLoader.OnFilesExtractedListener() {
                        @Override
                        public void onFilesExtracted(final File[] files) {
                            // Extraction can finish after the user has left, so the dialog is
                            // built only while the activity is still alive.
                            if (isFinishing() || destroyed) {
                                return;
                            }
                            hideLoading();
                            String[] filenames = new String[files.length];
                            for (int i=0; i<files.length; i++) {
                                filenames[i] = files[i].getName();
                            }
                            MultiSelectDialog multiSelectDialog = new MultiSelectDialog(DiscoverDownloadManagerActivity.this);
                            multiSelectDialog.setTitle(EBookInfo.getReadableName(item.file.getName()));
                            multiSelectDialog.setItems(filenames);
                            multiSelectDialog.setConfirmText(R.string.discover_ebook_import);
                            multiSelectDialog.setSelectionListener(new MultiSelectDialog.SelectionCallback() {
                                @Override
                                public void onSelectionConfirmed(List<Integer> selectedItems) {
                                    if (selectedItems == null || selectedItems.size() == 0) {
                                        return;
                                    }
                                    List<File> fileList = new ArrayList<File>();
                                    // Selected indexes refer to positions in filenames, which was
                                    // built in the same order as files, so files[index] is the
                                    // chosen file.
                                    for (int index : selectedItems) {
                                        fileList.add(files[index]);
                                    }
                                    // The batch is imported with the ebook's file name as its
                                    // source. That is the key findBooksBySource uses right after
                                    // to open the first imported book.
                                    new LocalBookLoader().importFileBatch(fileList, item.file.getName());
                                    List<LocalBook> bookList = LocalBookDao.getInstance().findBooksBySource(item.file.getName());
                                    if (bookList != null && bookList.size() > 0) {
                                        LocalBookReaderActivity.startReader(DiscoverDownloadManagerActivity.this, bookList.get(0).getId());
                                    }
                                }
                            });
                            multiSelectDialog.show();
                        }
                    };

                    new LocalBookLoader().importFile(item.file, cb, listener);
                }
            }
            else{
                Intent intent = new Intent();
                // Other types go to whichever app handles ACTION_VIEW for the mime type. If none
                // exists, the error is only logged and the user sees nothing.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setAction(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(item.file), item.mimeType);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Logger.error("download manager", e);
                }
            }
        }
    }


    /**
     * The adapter is notified first, then the list or the empty view is shown depending on whether
     * downloadItems has entries.
     */
    private void initMaskView(){
        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
        if (downloadItems == null || downloadItems.length == 0){
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }else{
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    private void refreshList() {
        // Only plain files are kept. listFiles returns null when the folder does not exist, which
        // buildItems treats as empty.
        File[] downloads = downloadDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return !file.isDirectory();
            }
        });
        buildItems(downloads);
        initMaskView();
    }

    /**
     * 初始化items
     */
    private void buildItems(File[] files){
        // A null or empty scan sets downloadItems to null and skips the DownloadManager query
        // entirely.
        if (files!=null && files.length!=0){
            downloadItems = new DownloadItem[files.length];
            for(int i=0; i<files.length; i++){
                downloadItems[i] = new DownloadItem(files[i]);
            }
        }else{
            downloadItems = null;
            return;
        }

        DownloadManager.Query query = new DownloadManager.Query();
        // Unfinished and failed jobs update an item. Every other file keeps the finished default
        // from DownloadItem.
        query.setFilterByStatus(DownloadManager.STATUS_PENDING |
                DownloadManager.STATUS_RUNNING |
                DownloadManager.STATUS_PAUSED |
                DownloadManager.STATUS_FAILED);
        Cursor cursor = downloadManager.query(query);
        if(cursor!=null && cursor.moveToFirst()){
            String localPath;
            do{
                // Jobs are matched to files by absolute path. The first item with that path takes
                // the job's status, id and url, and jobs with no matching file are ignored.
                localPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
                for(DownloadItem item: downloadItems){
                    if (item.file.getAbsolutePath().equals(localPath)){
                        item.status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        item.downloadId = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
                        item.uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                        break;
                    }
                }
            }while (cursor.moveToNext());
        }

        // The cursor is closed after the loop, including when moveToFirst finds no rows.
        CloseUtils.closeQuietly(cursor);
    }

    /**
     * 删除某个下载项及其文件
     */
    private void deleteItem(DownloadItem item){
        FileUtils.deleteFile(item.file);
        if("ebook".equals(item.mimeType)){
            String absPath = item.file.getAbsolutePath();
            // For an ebook, a sibling directory named like the file without its extension is
            // removed too. ".ebook" is 6 characters, so deleting /dir/book.ebook also removes
            // /dir/book.
            if (absPath.endsWith(".ebook")){
                FileUtils.deleteDirectory(new File(absPath.
                        substring(0, absPath.length()-6)));
            }
        }
        // A zero id means buildItems matched no job to this file, so only unfinished or failed
        // downloads are removed from DownloadManager.
        if(item.downloadId!=0){
            downloadManager.remove(item.downloadId);
        }
    }

    /**
     * Holds each row's views, found once at inflation, so rebinding a recycled row skips
     * findViewById.
     */
    class ItemViewHolder{
        ImageView icon;
        TextView titleView;
        TextView subtitleView;
        View deleteView;
        TextView localLabel;
    }

    /**
     * Pairs a downloaded file with its job state. Status, id and url stay at their finished
     * defaults unless buildItems finds a pending, running, paused or failed job for the file's
     * path.
     */
    private class DownloadItem{
        long downloadId;
        int status;
        boolean onShelf;
        String uri;
        File file;
        String mimeType;

        public DownloadItem(File file){
            downloadId = 0;
            status = DownloadManager.STATUS_SUCCESSFUL;
            onShelf = false;
            uri = null;

            this.file = file;
            mimeType = FileUtils.getMimeType(this.file);
            // Bookshelf membership is checked per type: plain text by the file's path, and ebooks
            // by whether any book was imported with this file name as its source. Other types are
            // never on the shelf.
            if(mimeType.equals("text/plain")){
                LocalBook book = LocalBookDao.getInstance().findBookByPath(this.file);
                onShelf = book!=null;
            }else if(mimeType.equals("ebook")){
                onShelf = LocalBookDao.getInstance().hasBookFromSource(
                        this.file.getName());
            }
        }
    }
}
